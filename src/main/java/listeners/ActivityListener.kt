package listeners

import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyboardHost

/** The self-drawn keyboard's host: the input-method service that owns it. */
class ActivityListener(@JvmField val service: Any) : KeyboardHost {

    /** The keyboard's delete key shows its capsule on a long press. */
    fun isDeleteSwipeEnabled(): Boolean = true

    /** The keyboard's delete key: the composition first, else the field. */
    fun pressDeleteKey() = (service as FunAudioInputMethodService).inputSession.handleDelete()
}
