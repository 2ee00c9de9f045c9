/*
 * Handles two tutorial buttons chosen by mode: 0 is continue, which acts only while the submit
 * button is enabled, and any other value is skip. Each logs a click event and then calls
 * completeTutorial on the activity.
 */
package app.tutorial.voiceinput

import android.view.View
import android.widget.TextView
import com.velriria.funaudio.cosyvoice.AppLauncher
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.tutorial.VoiceInputTutorialActivity

class TutorialClickListener(val activity: VoiceInputTutorialActivity, val mode: Int) :
    View.OnClickListener {
    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                // A click on a disabled button logs nothing and does not finish the tutorial.
                if ((activity.binding.submitButton as TextView).isEnabled) {
                    // The duration is measured from AppLauncher.startTimeMillis, not the
                    // activity's pageStartTime, and is sent as a string.
                    Stat.track(
                        "click", 110, mapOf(
                            "position" to "onboarding_voice_to_text_continue",
                            "onboarding_duration_ms" to (System.currentTimeMillis() - AppLauncher.startTimeMillis).toString()
                        )
                    )
                    activity.completeTutorial()
                }
            }

            else -> {
                Logger.i("VoiceInputTutorialActivity", "skip clicked")
                Stat.track(
                    "click", 110, mapOf(
                        "position" to "onboarding_voice_to_text_skip",
                    )
                )
                // Skip finishes without checking the submit button's state.
                activity.completeTutorial()
            }
        }
    }
}
