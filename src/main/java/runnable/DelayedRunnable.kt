/*
 * Deferred UI work dispatched on kind, with target and value cast per kind, so a mismatched pair
 * throws ClassCastException only when run. Kind 5 caps a measured view's height, and kind 7 times
 * out a regenerate run: it clears the activity's pending timeout and generating flag, refreshes
 * its button and shows an error toast.
 */
package runnable

import android.view.View
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.activities.WeeklyDayDetailActivity

/**
 * Work posted to run later; kind 5 caps a view's height at [value] pixels once it is measured, kind 7
 * ends the day detail's regenerate run number [target] that has not answered in time.
 */
class DelayedRunnable(private val target: Any, private val value: Any, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            5 -> {
                val view = target as View
                val maxHeight = value as Int
                // A view at or under the cap keeps its layout params untouched.
                if (view.height > maxHeight) {
                    view.layoutParams = view.layoutParams.apply { height = maxHeight }
                }
            }
            7 -> {
                val activity = value as WeeklyDayDetailActivity
                // A later run replaced this one: its own timeout covers it.
                if (target != activity.regenerateRequestId || !activity.generating) return
                activity.timeoutRunnable = null
                activity.generating = false
                activity.updateRegenerateButton()
                ToastUtils.showResourceText(activity, R.string.day_detail_regenerate_failed, style = ToastUtils.Style.ERROR)
            }
        }
    }
}
