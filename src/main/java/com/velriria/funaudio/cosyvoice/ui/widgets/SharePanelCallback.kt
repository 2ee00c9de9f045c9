/*
 * Records the share panel's report that its image went out, as one ShareSheet info log line
 * carrying the scene.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import com.velriria.funaudio.cosyvoice.tools.Logger

/** Told by the share panel when its image was handed to the system share sheet. */
class SharePanelCallback {
    fun onShared(scene: String) {
        Logger.i("ShareSheet", "share image sent scene=$scene")
    }
}
