package com.velriria.funaudio.cosyvoice.ui

import android.content.ComponentCallbacks
import android.content.res.Configuration
import com.velriria.funaudio.cosyvoice.FunTypeApp
import highlight.HighlightText

/**
 * Registered against the application object, so it outlives any single activity.
 */
class ResourceConfigCallbacks(private val app: FunTypeApp) : ComponentCallbacks {
    /**
     * Runs after a change such as locale or font scale, so resources reflect the new
     * configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        // Pass the app's current resources on after a configuration change
        HighlightText.applyResources(app.resources)
    }

    override fun onLowMemory() {
        // 低内存回调，无需特殊处理
    }
}
