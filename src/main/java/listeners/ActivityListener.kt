package listeners

import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyboardHost

/** The self-drawn keyboard's host: the input-method service that owns it. */
class ActivityListener(@JvmField val service: Any) : KeyboardHost
