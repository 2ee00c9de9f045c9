/*
 * Pairs an integer kind with three untyped argument slots, so several unrelated jobs can be posted
 * as one Runnable type. The run method picks a branch by kind and casts first, second and third to
 * the types that branch needs. Each creator must therefore fill the slots in that branch's order,
 * or the cast throws ClassCastException. The two secondary constructors fix kinds 5 and 8 and
 * store their parameters in an order that differs from their declaration. A kind with no branch
 * does nothing, and nothing is kept between runs except the three references.
 */
package app.tasks

import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import com.velriria.funaudio.cosyvoice.AutoHotwordResultHandler
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService
import com.velriria.funaudio.cosyvoice.HotwordManager
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ResultSwitchController
import com.velriria.funaudio.cosyvoice.SegmentClickListener
import com.velriria.funaudio.cosyvoice.VoiceInputManager
import com.velriria.funaudio.cosyvoice.globalvoice.PermissionRequest
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.activities.GlobalVoiceInputActivity
import com.velriria.funaudio.cosyvoice.ui.activities.VoiceSession
import com.velriria.funaudio.cosyvoice.ui.fragments.AnimationHolder
import com.velriria.funaudio.cosyvoice.ui.fragments.LayoutChangeListener
import com.velriria.funaudio.cosyvoice.ui.fragments.RecordReviewCardController
import com.velriria.funaudio.cosyvoice.ui.widgets.KeyboardHeightManager
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView

/**
 * Runnable that performs one of several small tasks, selected by [kind],
 * on the three arguments it was created with.
 * Build copy: the result switch's history update (8) and follow outcome (9), the global voice
 * permission deadline (11), the review card's generating animation (13) and the height adjust's
 * geometry check (16) and the toast of the automatic hot words (5) are joined; the full file is in src/pending.
 */
class DispatchTask(
    val kind: Int,
    val first: Any?,
    val second: Any?,
    val third: Any?,
) : Runnable {

    /**
     * Stores kind 5 with the signal in second and the entries in third, the reverse of the
     * parameter order; branch 5 reads them back in that slot order.
     */
    constructor(
        handler: AutoHotwordResultHandler,
        entries: Array<HotwordManager.AutoHotwordEntry>,
        signal: String,
    ) : this(5, handler, signal, entries)

    /**
     * Stores kind 8 with taskId in first and type in second, swapping the first two parameters,
     * and the status string in third.
     */
    constructor(type: String, taskId: String, status: String) : this(8, taskId, type, status)

    override fun run() {
        when (kind) {
            // The preview shows at most two words, joined by '、'. The formatted 'more' text with
            // the full count is appended only when there are more than two. For entries A, B and C
            // the preview is A、B followed by the more text formatted with 3.
            5 -> {
                val result = first as AutoHotwordResultHandler
                val service = result.service
                val sb = StringBuilder()
                val items = third as Array<HotwordManager.AutoHotwordEntry>
                val previewCount = minOf(items.size, 2)
                for (i in 0 until previewCount) {
                    if (i > 0) sb.append("、")
                    sb.append(items[i].word)
                }
                if (items.size > 2) {
                    sb.append(service.getString(R.string.settings_hotword_auto_add_toast_more, items.size))
                }
                val message = service.getString(R.string.settings_hotword_auto_add_toast_message, sb.toString())
                // Every entry's id is collected, not only the two previewed ones, and the whole
                // array goes to the toast's click listener.
                val allIds = arrayOfNulls<String>(items.size)
                for (i in items.indices) {
                    allIds[i] = items[i].id
                }
                // The last argument is a diagnostic string built from the signal and the number of
                // added entries.
                service.showAutoHotwordToast(
                        message,
                        service.getString(R.string.settings_hotword_auto_add_toast_action),
                        SegmentClickListener(service, allIds, 1),
                        "signal=" + (second as String) + ", addedCount=" + items.size
                    )
            }
            11 -> {
                val activity = first as GlobalVoiceInputActivity
                val session1 = second as VoiceSession
                val request = third as PermissionRequest
                // Both checks use reference identity. The deadline ends the session only when the
                // activity still holds this very session and that session still holds this very
                // request, so a deadline posted for an earlier session or request is a no-op.
                if (activity.session === session1 && session1.session === request) {
                    activity.finishSession("deadline")
                }
            }
            8 -> {
                val taskId = first as String
                val type = second as String
                // Only the translation type passes the third slot as text to updateTypedResult,
                // together with true. For any other type the third slot is ignored and the
                // displayed result is just selected.
                val rc = if ("translation" == type) {
                    VoiceInputManager.updateTypedResult(taskId, type, third as String, true)
                } else { 
                    VoiceInputManager.selectDisplayedResult(taskId, type)
                }
                // A nonzero code is only logged; the task is not retried.
                if (rc != 0) {
                    Logger.e("FunAudioIME", "result switch: history update failed taskId=" + taskId + " type=" + type + " rc=" + rc)
                }
            }
            9 -> {
                val controller = first as ResultSwitchController
                val now = SystemClock.elapsedRealtime()
                val nowMs = now
                // Age since the last switch, measured on the elapsed-realtime clock, which keeps
                // counting during deep sleep and ignores wall-clock changes. It is used only in
                // log messages.
                val ageMs = nowMs - controller.lastSwitchTime
                // The lock is released for this task id before the stale check, so it is cleared
                // even when the outcome is then dropped.
                if (second as String == controller.lockedTaskId) controller.lockedTaskId = null
                val completedTaskId = controller.displayState.session.note
                // An outcome whose task id differs from the session's current one is stale: it is
                // logged and leaves the selection, the event report and the UI untouched.
                if (second as String != completedTaskId) {
                    val message = "result switch focus: drop stale result taskId=" + (second as String) + " current=" + completedTaskId + " outcome=" + (third as String) + " ageMs=" + ageMs
                    Logger.w("FunAudioIME", message)
                } else {
                    val oldTaskId = controller.selectedTaskId
                    // added and already select this task, removed clears the selection, and any
                    // other outcome keeps the old one. So after removed, becameFollowed is false,
                    // and an unknown outcome for an unselected task also logs unfollowed.
                    val newTaskId = if ("added" == third as String || "already" == third as String) second as String else if ("removed" == third as String) null else oldTaskId
                    controller.selectedTaskId = newTaskId
                    val becameFollowed = second as String == controller.selectedTaskId
                    val message = "result switch focus: from=pending to=" + (if (becameFollowed) "followed" else "unfollowed") + " reason=" + (third as String) + " taskId=" + (second as String) + " ageMs=" + ageMs + " pageOpen=" + (controller.organizeView != null)
                    Logger.i("FunAudioIME", message)
                    val keyboardController = controller.controller
                    val params = HashMap<String, String>()
                    params.put("result", third as String)
                    // Reported for every non-stale outcome, whether or not organizeView is set.
                    FunAudioInputMethodService.reportEvent("keyboard_result_switch_focus_todo", params)
                    if (controller.organizeView != null) {
                        controller.updateOptionsButtons()
                        val context = keyboardController.service.applicationContext
                        // The persisted counter is read only for added; other outcomes use 0, so
                        // only added can reach the quota.
                        val shown = if ("added" == third as String) context.getSharedPreferences("app_setting_prefs", 0).getInt("result_switch_focus_added_toast_shown", 0) else 0
                        // removed never shows a toast, and added toasts until the counter reaches
                        // 3. Stored values 0, 1 and 2 show the toast and store 1, 2 and 3; from 3
                        // on, the toast is skipped. The counter lives in shared preferences, so
                        // the quota holds across restarts.
                        if ("removed" == third as String || ("added" == third as String && shown >= 3)) {
                            val reason = if ("removed" == third as String) "unfollow_silent" else "added_toast_quota_used"
                            Logger.w("FunAudioIME", "result switch focus: toast skipped, reason=" + reason + " shown=" + shown + " taskId=" + (second as String))
                        } else {
                            if ("added" == third as String) {
                                // Counted before the toast is shown; apply writes the preference
                                // asynchronously.
                                context.getSharedPreferences("app_setting_prefs", 0).edit().putInt("result_switch_focus_added_toast_shown", shown + 1).apply()
                            }
                            // Any outcome reaching here other than added or already gets the
                            // paused text.
                            var toastRes = 0
                            if ("added" == third as String) {
                                toastRes = R.string.ime_toast_result_follow_started
                            } else if ("already" == third as String) {
                                toastRes = R.string.ime_toast_result_already_following
                            } else {
                                toastRes = R.string.ime_toast_result_follow_paused
                            }
                            controller.organizeView!!.showToast(toastRes)
                        }
                    }
                }
            }
            16 -> {
                val view = first as VoiceInputPanelView
                if (view.navCompensationCached) {
                    val keyboardHeightManager = second as KeyboardHeightManager
                    // The expected height adds keyboard height, bottom gap, content height and nav
                    // compensation, e.g. 700 + 16 + 120 + 48 = 884 px. The check runs only once
                    // compensation is cached and the container has a nonzero height, and a
                    // mismatch is only logged.
                    val expectedHeight = keyboardHeightManager.currentHeight + keyboardHeightManager.bottomGapPx + view.keyboardContentHeight + view.navBottomCompensation
                    val container = third as ViewGroup
                    if (container.height > 0 && container.height != expectedHeight) {
                        val message = "heightAdjust: window geometry drift containerH=" + container.height + " expectedW=" + expectedHeight
                        Logger.e("FunAudioIME", message)
                    }
                }
            }
            13 -> {
                val view = first as View
                // A detached view gets nothing. A view not yet laid out (width 0 or less) gets a
                // LayoutChangeListener built from the holder and controller, which is kept in
                // holder.state and registered on the view. Otherwise the slide starts at once with
                // the current width.
                if (view.isAttachedToWindow) {
                    val holder = second as AnimationHolder
                    val controller = third as RecordReviewCardController
                    if (view.width <= 0) {
                        val listener = LayoutChangeListener(1, holder, controller)
                        holder.state = listener
                        view.addOnLayoutChangeListener(listener)
                    } else {
                        RecordReviewCardController.startSlideAnimation(holder, view.width)
                    }
                }
            }
        }
    }
}
