package fallback

import com.velriria.funaudio.cosyvoice.globalvoice.PermissionRequest
import com.velriria.funaudio.cosyvoice.ui.activities.GlobalVoiceInputActivity
import com.velriria.funaudio.cosyvoice.ui.activities.VoiceSession

/**
 * Checks, after a settings page was launched, that the page was really left for it; the check is
 * repeated [remaining] more times, 200 ms apart, then a page that never left ends the flow.
 */
class ResultFallbackRunnable(
    private val activity: GlobalVoiceInputActivity,
    private val session: VoiceSession,
    private val request: PermissionRequest,
    private val remaining: Int,
    private val left: Boolean,
) : Runnable {
    override fun run() {
        if (activity.session !== session || session.session !== request || request.completed) return
        if (left || request.requested) return
        if (remaining > 0) {
            activity.mainHandler.postDelayed(ResultFallbackRunnable(activity, session, request, remaining - 1, false), 200L)
        } else {
            activity.finishSession("settings_not_shown")
        }
    }
}
