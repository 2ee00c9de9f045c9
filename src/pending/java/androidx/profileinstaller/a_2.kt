/*
 * Runnable posted to carry one of several deferred callbacks, chosen by mode: result relays for
 * account logout, dictation style and recording recovery, a voice failure report that updates the
 * keyboard panel, a text replacement before the cursor, a memo detail refresh and a review-card
 * generation timeout. Each branch casts target and payload to the types it needs, so the
 * constructor arguments must match the mode or run throws ClassCastException. The secondary
 * constructor fixes mode 5's argument order.
 */
package androidx.profileinstaller

import android.text.TextUtils
import com.velriria.funaudio.cosyvoice.AccountManager
import com.velriria.funaudio.cosyvoice.AppSupportUtils
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.VoiceInputManager
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.SelreTraDetailActivity
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.fragments.RecordReviewCardController
import com.velriria.funaudio.cosyvoice.ui.tutorial.VoiceInputTutorialActivity
import app.input.TextEditor
import selretra.data.MeetingDetail
import databinding.CardBinding
import java.io.Serializable
import java.util.HashMap

/**
 * Runnable that carries several unrelated deferred tasks. mode picks the task, and target, code
 * and payload mean something different for each mode.
 */
class a_2(
    val target: Any?,
    val code: Int,
    val payload: Any?,
    val mode: Int
) : Runnable {

    /**
     * Builds mode 5. The retry count goes into code and the task id into payload, and run passes
     * them back as (callback, taskId, retryCount).
     */
    constructor(
        callback: VoiceInputManager.RecordingRecoveryCallback,
        taskId: String,
        retryCount: Int
    ) : this(callback, retryCount, taskId, 5)

    // Each mode is a separate deferred task sharing this runnable.
    override fun run() {
        when (mode) {
            0 -> (target as b_2).b.e(payload as Serializable?, code)
            // Mode 1 passes the string target, the code and the callback straight on.
            1 -> AccountManager.finishLogout(target as String, code, payload as AccountManager.LogoutCallback)
            2 -> {
                // Mode 2 reports a voice input failure: code is the error code and payload the id
                // of the failed task, which may be null.
                val ime = target as FunAudioInputMethodService
                val errorCode = code
                val currentTaskId = payload as String?
                val map = HashMap<String, String>()
                map["position"] = "keyboard_record_fail"
                map["error_code"] = errorCode.toString()
                // The stat carries the raw error code, before any anonymous remapping below.
                Stat.track("result", 114, map, Stat.Priority.LOW)

                val isAnonymous = AccountManager.getState() == AccountManager.AccountState.ANONYMOUS
                // An anonymous user's generic failure is treated as an auth failure.
                val effectiveErrorCode = if (errorCode == -1 && isAnonymous) {
                    // For example, an anonymous user's -1 becomes 401, while a signed-in user's -1
                    // stays -1 and is shown as a plain error code.
                    401
                } else {
                    errorCode
                }

                // True only for an auth failure raised while the editor in focus belongs to this
                // app's own package.
                val isInFunAudio = effectiveErrorCode == 401 && TextUtils.equals(ime.getEditorPackageName(), ime.packageName)
                // The log prints the raw code, so a remapped failure appears as code=-1 with
                // anonymous=true.
                if (effectiveErrorCode == 401) {
                    Logger.w("FunAudioIME", "onVoiceError: auth failure code=$errorCode anonymous=$isAnonymous inSelfApp=$isInFunAudio")
                }

                // The failure is tracked above even when no voice panel exists. Only the on-screen
                // hint depends on it.
                val panel = ime.voicePanel
                if (panel != null) {
                    // The failed task id is stored on the panel before either hint is shown, even
                    // when it is null.
                    panel.setLastFailedTaskId(currentTaskId)
                    if (effectiveErrorCode == 401) {
                        panel.showAuthErrorHint(isAnonymous, isInFunAudio)
                    } else {
                        panel.showErrorCode(effectiveErrorCode)
                    }
                }
                // Re-enables submit on the tutorial screen after a failure. The reporter's host
                // must be a VoiceInputTutorialActivity, or the cast throws.
                if (AppSupportUtils.isRunning) {
                    // Reached only while AppSupportUtils.isRunning; with no reporter the step is
                    // skipped silently.
                    val r = AppSupportUtils.reporter
                    if (r != null) {
                        (r.host as VoiceInputTutorialActivity).setSubmitEnabled(true)
                    }
                }
            }
            // Mode 3 replaces the code characters before the cursor with the payload text; a null
            // input connection ends the run with no edit.
            3 -> {
                val text = payload as String?
                val inputConnection = (target as TextEditor).getInputConnection() ?: return
                // Groups the delete and the commit into one batch. The finally block always closes
                // it, even if a call throws.
                inputConnection.beginBatchEdit()
                try {
                    val selectedText = inputConnection.getSelectedText(0)
                    val selectionLen = if (selectedText != null) selectedText.length else 0
                    // code is the number of characters before the cursor to replace. For example,
                    // code 3 with no selection deletes three characters, then inserts text. With a
                    // selection active, nothing is deleted.
                    if (selectionLen > 0) {
                        Logger.w("TextEditor", "replaceRange: skip delete, cause=selection_active selectionLen=$selectionLen length=$code")
                    } else {
                        // A code of zero or less deletes nothing, so the text is simply inserted
                        // at the cursor.
                        if (code > 0) {
                            inputConnection.deleteSurroundingText(code, 0)
                        }
                    }
                    // Cursor position 1 places the cursor just after the inserted text.
                    inputConnection.commitText(text, 1)
                } finally {
                    inputConnection.endBatchEdit()
                }
            }
            // Mode 4 relays a dictation style result, code first and then the payload string.
            4 -> VoiceInputManager.dispatchDictationStyleResult(target as VoiceInputManager.DictationStyleCallback, code, payload as String)
            // Mode 5 passes payload, the task id, before code, the retry count, which is the
            // reverse of how they are stored.
            5 -> VoiceInputManager.notifyPrepared(target as VoiceInputManager.RecordingRecoveryCallback, payload as String, code)
            6 -> {
                // Mode 6 applies a refreshed memo detail: code is the result and payload the
                // detail.
                val activity = target as SelreTraDetailActivity
                // Nothing is applied once the activity is finishing or destroyed.
                if (activity.isFinishing || activity.isDestroyed) return
                // Only code 0 with a non-null detail updates the screen. Other results are
                // dropped.
                if (code == 0) {
                    val detail = payload as MeetingDetail?
                    if (detail != null) {
                        activity.applyDetail(detail, false, false, false)
                        Logger.i("SelreTraDetailActivity", "triggerDeltaRefresh: status=" + detail.status + " transcripts=" + detail.transcripts.size)
                    }
                }
            }
            else -> {
                // Every mode other than 0 to 6 lands here as the generation timeout: target must
                // be the review-card controller, code a request id compared with the controller's
                // own, and payload the date.
                val c = target as RecordReviewCardController
                // The timeout acts only while code still equals generateRequestId. Any other value
                // makes this run a no-op.
                if (code == c.generateRequestId) {
                    // The stored timeout is cleared before the cards are reset.
                    c.generateTimeout = null
                    val date = payload as String?
                    Logger.e("RecordReviewModule", "generate timeout date=" + date + " elapsed=60000ms")
                    // Every card's animation is released, and each entry must be a CardBinding or
                    // the cast throws.
                    val cards = c.cardViews
                    val size = cards.size
                    var i = 0
                    while (i < size) {
                        val card = cards[i]
                        i++
                        c.releaseCardAnimation(card as CardBinding)
                    }
                    val ctx = c.fragment.requireContext()
                    ToastUtils.showResourceText(ctx, R.string.ease_memo_record_cards_failed, null, ToastUtils.Style.ERROR, 28)
                    // The same date, which may be null, is passed on together with the reason
                    // generate_timeout.
                    c.bindPromoCard(date, "generate_timeout")
                }
            }
        }
    }
}
