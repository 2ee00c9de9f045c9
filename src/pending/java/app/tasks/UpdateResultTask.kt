/*
 * Runs one of five unrelated UI or service actions when invoked, and kind picks which. 0 forwards
 * an update type and policy to a callback. 1 completes a latency-tracker action. 2 opens an inline
 * editor on an attention row. 3 starts an audio download from the history list. Any other value
 * rewires the keyboard's language pager listeners. The caller must pair kind with objects of the
 * types that branch casts to, or invoke throws ClassCastException.
 */
package app.tasks

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.lifecycleScope
import app.ui.lists.DictationRecord
import com.velriria.funaudio.cosyvoice.AttentionRow
import com.velriria.funaudio.cosyvoice.KeyboardStateAdapter
import com.velriria.funaudio.cosyvoice.ServerLatencyTracker
import com.velriria.funaudio.cosyvoice.ServiceTaskAction
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.RecordAudioDownloader
import com.velriria.funaudio.cosyvoice.ui.AttentionListActivity
import com.velriria.funaudio.cosyvoice.ui.fragments.InputMethodHistoryFragment
import com.velriria.funaudio.cosyvoice.ui.fragments.ToastResultHandler
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyboardView2
import com.velriria.funaudio.cosyvoice.ui.widgets.SwipeRevealLayout
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView
import com.velriria.funaudio.cosyvoice.update.UpdatePolicy
import com.velriria.funaudio.cosyvoice.update.UpdateType
import java.io.File

/**
 * kind picks the action; target, value and extra are cast differently in each branch.
 */
class UpdateResultTask(
    val kind: Int,
    val target: Any,
    val value: Any,
    val extra: Any
) : callbacks.ActionCallback {

    override fun invoke(): Any {
        when (kind) {
            // target must be the BiCallback, value the UpdateType and extra the UpdatePolicy, in
            // that order.
            0 -> {
                (target as callbacks.BiCallback).handleUpdate(
                    value as UpdateType,
                    extra as UpdatePolicy
                )
            }
            // value goes through uncast here; only target and extra are cast to typed parameters.
            1 -> {
                // The false argument is passed through to completeIfCurrent, which acts only if
                // the given action is still the current one.
                ServerLatencyTracker.completeIfCurrent(
                    extra as ServiceTaskAction,
                    target as ServerLatencyTracker,
                    value,
                    false
                )
            }
            2 -> {
                // In this branch value must be the row's HistoryDetailBinding and extra its
                // SwipeRevealLayout.
                val activity = target as AttentionListActivity
                // Any row already being edited is closed before a new row is opened, so only one
                // inline editor is active at a time.
                activity.editingItem?.let { editor ->
                    activity.closeEditor(editor, true)
                }
                SwipeRevealLayout.closeIfOpen(extra as SwipeRevealLayout)
                val editor = value as bindings.HistoryDetailBinding
                // editingItem is set before the containers are swapped, so the next entry into
                // this branch finds this editor and closes it first.
                activity.editingItem = editor
                (editor.displayContainer as View).visibility = android.view.View.GONE
                (editor.editContainer as View).visibility = android.view.View.VISIBLE
                val item = editor.row as AttentionRow
                val content = item.content
                val editText = editor.editText as EditText
                editText.setText(content)
                (editor.counterText as TextView).text = "${content.length}/100"
                // Focus is requested before showSoftInput because the implicit show request
                // targets the focused view.
                editText.requestFocus()
                // The cursor is placed at the end of the existing text.
                editText.setSelection(editText.text.length)
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                // The soft keyboard request is skipped when no input method service is returned.
                imm?.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
                Logger.i(
                    "AttentionListActivity",
                    "enter inline edit id=${item.id} sourceType=${item.sourceType} length=${content.length}"
                )
            }
            3 -> {
                // The click is tracked before the context check, so it is recorded even when the
                // fragment is detached and nothing downloads.
                Stat.track(
                    "click",
                    110,
                    mapOf("position" to "home_history_download"),
                    Stat.Priority.LOW
                )
                // value must be the DictationRecord whose createdAtMs is passed on, and extra the
                // File to download to or from.
                val fragment = target as InputMethodHistoryFragment
                // A fragment that is detached has no context, so the download is skipped.
                fragment.context?.let { ctx ->
                    RecordAudioDownloader.download(
                        ctx,
                        fragment.viewLifecycleOwner.lifecycleScope,
                        extra as File,
                        (value as DictationRecord).createdAtMs,
                        ToastResultHandler(ctx, fragment, 1)
                    )
                }
            }
            else -> {
                // Every kind other than 0 to 3 lands here, so target must then be a KeyboardView2.
                val keyboardView = target as KeyboardView2
                keyboardView.setOnLanguagePagerOffsetChange(value as callbacks.ActionCallback)
                val panelView = extra as VoiceInputPanelView
                // The pager state is reset after the offset listener is installed. The end and
                // commit callbacks are then cleared so that stale handlers do not fire.
                panelView.keyboardContainer.resetPagerState()
                keyboardView.setOnLanguagePagerEnd(null)
                keyboardView.setOnLanguagePagerCommit(null)
                // The candidate reset runs only when a mode swipe listener is set, and that
                // listener must be a KeyboardStateAdapter.
                panelView.modeSwipeListener?.let { (it as KeyboardStateAdapter).resetCandidateState() }
            }
        }
        // Unit is returned whichever branch ran, so callers get no result from the action.
        return Unit
    }
}
