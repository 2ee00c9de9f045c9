package app.tasks

import androidx.lifecycle.lifecycleScope
import app.ui.lists.DictationRecord
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.tools.RecordAudioDownloader
import com.velriria.funaudio.cosyvoice.ui.fragments.InputMethodHistoryFragment
import com.velriria.funaudio.cosyvoice.ui.fragments.ToastResultHandler
import com.velriria.funaudio.cosyvoice.update.UpdatePolicy
import com.velriria.funaudio.cosyvoice.update.UpdateType
import java.io.File

/**
 * kind picks the action; target, value and extra are cast differently in each branch.
 * (Build copy: only kinds 0, the update-check result, and 3, a history row's audio download; the
 * other kinds stay in the full file in src/pending.)
 */
class UpdateResultTask(
    val kind: Int,
    val target: Any,
    val value: Any,
    val extra: Any?
) : callbacks.ActionCallback {

    override fun invoke(): Any {
        when (kind) {
            0 -> {
                (target as callbacks.AccountLogger).invoke(
                    value as UpdateType,
                    extra as UpdatePolicy?
                )
            }
            3 -> {
                Stat.track(
                    "click",
                    110,
                    mapOf("position" to "home_history_download"),
                    Stat.Priority.LOW
                )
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
        }
        return Unit
    }
}
