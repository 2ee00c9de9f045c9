/*
 * Runs one of three deferred UI actions chosen by kind. It can forward an update-check result to a
 * two-argument callback, open the inline editor on an attention-list row, or log a click and start
 * downloading a history record's audio. Each branch casts target, value and extra to the types it
 * needs. A task built with mismatched arguments therefore fails with ClassCastException when
 * invoked, not when created. Any other kind does nothing, and invoke returns Unit in every case.
 */
package app.tasks

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.ui.lists.DictationRecord
import com.velriria.funaudio.cosyvoice.AttentionRow
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.RecordAudioDownloader
import com.velriria.funaudio.cosyvoice.ui.AttentionListActivity
import com.velriria.funaudio.cosyvoice.ui.fragments.InputMethodHistoryFragment
import com.velriria.funaudio.cosyvoice.ui.fragments.ToastResultHandler
import com.velriria.funaudio.cosyvoice.ui.widgets.SwipeRevealLayout
import com.velriria.funaudio.cosyvoice.update.UpdatePolicy
import com.velriria.funaudio.cosyvoice.update.UpdateType
import java.io.File

/**
 * kind picks the action; target, value and extra are cast differently in each branch.
 * (Build copy: only kinds 0, the update-check result, 2, the attention list's inline edit, and 3,
 * a history row's audio download; the other kinds stay in the full file in src/pending.)
 */
class UpdateResultTask(
    val kind: Int,
    val target: Any,
    val value: Any,
    val extra: Any?
) : callbacks.ActionCallback {

    override fun invoke(): Any {
        when (kind) {
            // value and extra are passed through unchanged: the UpdateType is required, the policy
            // may be null.
            0 -> {
                (target as callbacks.BiCallback).invoke(
                    value as UpdateType,
                    extra as UpdatePolicy?
                )
            }
            2 -> {
                val activity = target as AttentionListActivity
                // Any row already being edited is closed before a new row is opened, so only one
                // inline editor is active at a time.
                activity.editingItem?.let { editor ->
                    activity.closeEditor(editor, true)
                }
                // The row's swipe layout is closed before its display container is swapped for the
                // editor.
                SwipeRevealLayout.closeIfOpen(extra as SwipeRevealLayout)
                val editor = value as bindings.HistoryDetailBinding
                // Recorded before the views switch, so the next task of this kind finds this
                // editor and closes it first.
                activity.editingItem = editor
                (editor.displayContainer as View).visibility = android.view.View.GONE
                (editor.editContainer as View).visibility = android.view.View.VISIBLE
                val item = editor.row as AttentionRow
                val content = item.content
                val editText = editor.editText as EditText
                editText.setText(content)
                (editor.counterText as TextView).text = "${content.length}/100"
                editText.requestFocus()
                // The cursor goes to the end of the loaded text, so typing continues after it.
                editText.setSelection(editText.text.length)
                // Safe cast: if the service is missing or of another type, no keyboard is
                // requested but the editor still opens.
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
                Logger.i(
                    "AttentionListActivity",
                    "enter inline edit id=${item.id} sourceType=${item.sourceType} length=${content.length}"
                )
            }
            3 -> {
                // Tracked before the context check, so the click is counted even when no download
                // starts.
                Stat.track(
                    "click",
                    110,
                    mapOf("position" to "home_history_download"),
                    Stat.Priority.LOW
                )
                val fragment = target as InputMethodHistoryFragment
                // A detached fragment has no context, and then nothing is downloaded. Otherwise
                // the download gets a scope tied to the fragment's view lifecycle, so work
                // launched in it is cancelled when the view is destroyed. viewLifecycleOwner also
                // needs the view to exist when this runs.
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
        }
        return Unit
    }
}
