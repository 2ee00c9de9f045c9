/*
 * Deletes every record of one source type while an overlay covers the activity. run puts a dimmed,
 * touch-absorbing layer with a spinner on the decor view, then launches a coroutine. That
 * coroutine lists the ids, deletes them through deletePooled and removes the overlay. It then
 * clears isRunning and reports the success and failure counts. overlayLayout and isRunning are
 * shared across calls, and isRunning makes a second run ignored until the first one finishes.
 */
package com.velriria.funaudio.cosyvoice.selretra

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.FragmentActivity
import com.velriria.funaudio.cosyvoice.tools.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Bulk-deletes SelreTra records behind a progress overlay.
 */
object SelreTraBulkDeleteHelper {

    /**
     * The Main dispatcher lets the coroutine remove the overlay and call onFinished on the main
     * thread. SupervisorJob keeps the scope usable for later runs if one run fails.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var overlayLayout: FrameLayout? = null
    /**
     * Set before the overlay is added and cleared only at the end of the launched coroutine, so it
     * covers the whole listing and delete pass.
     */
    @Volatile
    private var isRunning = false

    /**
     * Runs at most 8 deletes at once and returns (success, fail). A failing delete (an error code
     * or an exception) is counted and does not cancel the others. Empty input returns (0, 0)
     * without launching anything.
     */
    suspend fun deletePooled(records: List<String>): Pair<Int, Int> {
        if (records.isEmpty()) return 0 to 0
        val success = AtomicInteger(0)
        val fail = AtomicInteger(0)
        // Bounds concurrency: with 20 ids, 20 coroutines are launched, but no more than 8 are
        // inside deleteRecord at the same moment.
        val semaphore = Semaphore(8)
        // coroutineScope returns only after every child launch completes, so the counts read at
        // the end are final.
        coroutineScope {
            records.map { id ->
                launch {
                    semaphore.withPermit {
                        // An exception is turned into -1, so it lands in the fail count like any
                        // other nonzero return code.
                        val rc = try {
                            SelreTraEngine.deleteRecord(id)
                        } catch (e: Exception) {
                            Logger.w("SelreTraBulkDelete", "deleteRecord failed cause=exception id=$id ${e.message}")
                            -1
                        }
                        // Atomic counters keep increments from children that run at the same time
                        // from being lost.
                        if (rc == 0) success.incrementAndGet() else fail.incrementAndGet()
                    }
                }
            }
        }
        return success.get() to fail.get()
    }

    fun run(
        sourceType: Int,
        activity: FragmentActivity,
        onFinished: (successCount: Int, failCount: Int) -> Unit
    ) {
        if (isRunning) {
            Logger.d("SelreTraBulkDelete", "run ignored: already running")
            return
        }
        isRunning = true
        // With no decor view, no overlay is shown, but the deletion still runs.
        val root = activity.window?.decorView as? ViewGroup ?: run {
            Logger.w("SelreTraBulkDelete", "showOverlay skipped cause=no_decor_view")
            null
        }
        if (root != null) {
            val layout = FrameLayout(activity).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // ARGB translucent black, with alpha 0x26 out of 0xFF, dims the screen behind the
                // spinner.
                setBackgroundColor(0x26000000)
                // Clickable and focusable, so touches stop at the overlay instead of reaching the
                // views beneath it.
                isClickable = true
                isFocusable = true
                addView(
                    ProgressBar(activity).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER
                        )
                    }
                )
            }
            root.addView(layout)
            overlayLayout = layout
        }
        scope.launch {
            // A listing that throws counts as nothing listed, as a failed listing does, so the
            // overlay and flag below are still cleared and onFinished runs.
            val ids = try {
                SelreTraEngine.listRecordIds(sourceType)
            } catch (e: Exception) {
                Logger.w("SelreTraBulkDelete", "listRecordIds failed cause=exception ${e.message}")
                emptyList()
            }
            Logger.i("SelreTraBulkDelete", "bulk delete enumerated ${ids.size} ids sourceType=$sourceType")
            val (successCount, failCount) = deletePooled(ids)
            Logger.i("SelreTraBulkDelete", "bulk delete done success=$successCount fail=$failCount")
            // Detaches through whatever parent holds the overlay; when no overlay was added, this
            // step is skipped.
            overlayLayout?.let { (it.parent as? ViewGroup)?.removeView(it) }
            overlayLayout = null
            // The flag is cleared before onFinished, so the callback can start another run.
            isRunning = false
            onFinished(successCount, failCount)
        }
    }
}
