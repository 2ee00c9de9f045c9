package support

import com.velriria.funaudio.cosyvoice.ui.widgets.SearchCallback

/** The function panel's link to the keyboard service that shows it, and to the panel itself. */
class BridgeRegistry(@JvmField val service: Any, @JvmField val panel: Any) : SearchCallback
