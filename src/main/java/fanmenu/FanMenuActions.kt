package fanmenu

import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger

/**
 * What the fan menu's delete chip does outside the text: the hint when a pan is released short of
 * its capsule, and a pan the system cancelled.
 */
class FanMenuActions(val service: FunAudioInputMethodService) {

    /** A pan released short of the capsule: how to clear (up) or restore (down). */
    fun showDeleteHint(up: Boolean) {
        service.showToast(if (up) R.string.bubble_fan_delete_hint_up else R.string.bubble_fan_delete_hint_down)
    }

    /** A pan cancelled by the system: nothing is cleared or restored. */
    fun cancelPan(up: Boolean) {
        Logger.i("FanMenuDeleteGesture", "fanDelete: pan cancelled up=$up")
    }
}
