package app.result

import android.os.Bundle
import androidx.fragment.app.FragmentResultListener
import com.velriria.funaudio.cosyvoice.DailyReviewApi
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.activities.WeeklyDayDetailActivity
import com.velriria.funaudio.cosyvoice.ui.activities.WeeklyRegenerateCallback
import runnable.DelayedRunnable

/**
 * Multiplexes fragment results for several hosts; kind selects the branch and host must be the
 * matching activity type, or the cast throws.
 * (Build copy: kinds 1 and 2, for the global voice and T9 sidebar screens, and commitContent are not
 * in the build; the full file is in src/pending. The voice tutorial only keeps one as its reporter,
 * holding itself as host.)
 */
class ResultListener(val kind: Int, val host: Any) :
    FragmentResultListener {
    override fun onFragmentResult(requestKey: String, bundle: Bundle) {
        when (kind) {
            else -> {
                val defaultIndex = WeeklyDayDetailActivity.DEFAULT_INDEX
                if (bundle.getString("result_action") == "confirm") {
                    val activity = host as WeeklyDayDetailActivity
                    // Each regenerate run gets a new generation number; the timeout and callback
                    // carry it so that results from an older run can be told apart.
                    val generation = activity.destroyCount + 1
                    activity.destroyCount = generation
                    activity.generating = true
                    activity.updateRegenerateButton()
                    val date = activity.date
                    Logger.i("WeeklyDayDetail", "regenerate start date=" + date)
                    val timeout = DelayedRunnable(generation, activity, 7)
                    activity.pendingRunnable = timeout
                    // Fires after 60 seconds if the generate call has not finished.
                    activity.handler.postDelayed(timeout, 60000L)
                    val pendingListeners = DailyReviewApi.listeners
                    DailyReviewApi.generate(activity.date, WeeklyRegenerateCallback(generation, activity))
                }
                return
            }
        }
    }
}
