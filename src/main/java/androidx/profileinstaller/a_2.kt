package androidx.profileinstaller

import android.text.TextUtils
import com.velriria.funaudio.cosyvoice.AccountManager
import com.velriria.funaudio.cosyvoice.AppSupportUtils
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.fragments.RecordReviewCardController
import com.velriria.funaudio.cosyvoice.ui.tutorial.VoiceInputTutorialActivity
import java.util.HashMap

/**
 * Runnable that carries several unrelated deferred tasks. mode picks the task, and target, code
 * and payload mean something different for each mode.
 * Build copy: only the keyboard's failed voice task (mode 2) and the review-generation watchdog
 * (mode 7) are joined; the full file is in src/pending.
 */
class a_2(
    val target: Any?,
    val code: Int,
    val payload: Any?,
    val mode: Int
) : Runnable {

    // Each mode is a separate deferred task sharing this runnable.
    override fun run() {
        when (mode) {
            2 -> {
                val ime = target as FunAudioInputMethodService
                val errorCode = code
                val currentTaskId = payload as String?
                val map = HashMap<String, String>()
                map["position"] = "keyboard_record_fail"
                map["error_code"] = errorCode.toString()
                Stat.track("result", 114, map, Stat.Priority.LOW)

                val isAnonymous = AccountManager.getState() == AccountManager.AccountState.ANONYMOUS
                // An anonymous user's generic failure is treated as an auth failure.
                val effectiveErrorCode = if (errorCode == -1 && isAnonymous) {
                    401
                } else {
                    errorCode
                }

                // True only for an auth failure raised while the editor in focus belongs to this
                // app's own package.
                val isInFunAudio = effectiveErrorCode == 401 && TextUtils.equals(ime.currentInputEditorInfo?.packageName, ime.packageName)
                if (effectiveErrorCode == 401) {
                    Logger.w("FunAudioIME", "onVoiceError: auth failure code=$errorCode anonymous=$isAnonymous inSelfApp=$isInFunAudio")
                }

                // The failure is tracked above even when no voice panel exists. Only the on-screen
                // hint depends on it.
                val panel = ime.voicePanel
                if (panel != null) {
                    panel.setLastFailedTaskId(currentTaskId)
                    if (effectiveErrorCode == 401) {
                        panel.showAuthErrorHint(isAnonymous, isInFunAudio)
                    } else {
                        panel.showErrorCode(effectiveErrorCode)
                    }
                }
                // Re-enables submit on the tutorial screen after a failure. The reporter's host
                // must be a VoiceInputTutorialActivity, or the cast throws.
                if (AppSupportUtils.running) {
                    val r = AppSupportUtils.reporter
                    if (r != null) {
                        (r.host as VoiceInputTutorialActivity).setSubmitEnabled(true)
                    }
                }
            }
            else -> {
                val c = target as RecordReviewCardController
                // The timeout acts only while code still equals generateRequestId. Any other value
                // makes this run a no-op.
                if (code == c.generateRequestId) {
                    c.generateTimeout = null
                    val date = payload as String
                    Logger.e("RecordReviewModule", "generate timeout date=" + date + " elapsed=60000ms")
                    val cards = c.cardViews
                    val size = cards.size
                    var i = 0
                    while (i < size) {
                        val card = cards[i]
                        i++
                        c.releaseCardAnimation(card)
                    }
                    val ctx = c.fragment.requireContext()
                    ToastUtils.showResourceText(ctx, R.string.ease_memo_record_cards_failed, null, ToastUtils.Style.ERROR, 28)
                    c.bindPromoCard(date, "generate_timeout")
                }
            }
        }
    }
}
