/*
 * Runs the tutorial's one-time setup on the first page selection: it marks the activity started,
 * records the start time, logs a page view, then calls three activity setup methods in order.
 */
package app.tutorial.voiceinput

import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.ui.tutorial.VoiceInputTutorialActivity
import androidx.viewpager2.widget.ViewPager2

class PageChangeCallback(val activity: VoiceInputTutorialActivity) : ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        // Later selections return at once, so the view is logged and the demo reset only once per
        // activity.
        if (activity.tutorialStarted) return
        activity.tutorialStarted = true
        activity.pageStartTime = System.currentTimeMillis()

        // Track new page view
        Stat.track(
            "page_view", 100, mapOf(
                "page_name" to "onboarding_voice_to_text"
            )
        )

        activity.setSubmitEnabled(false)
        activity.syncFragmentHost()
        activity.resetDemoInput()

    }
}
