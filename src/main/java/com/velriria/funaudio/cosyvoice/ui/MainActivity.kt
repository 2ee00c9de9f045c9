package com.velriria.funaudio.cosyvoice.ui

import com.velriria.funaudio.cosyvoice.AppLauncher
import com.velriria.funaudio.cosyvoice.LoginCoordinator

/** The main screen. */
class MainActivity : BaseActivity2() {

    /** Set while the startup waits for the privacy consent or for a login flow to end. */
    @JvmField
    var startupDeferred = false

    /** Continues the startup that was deferred: SDK initialisation, then the login gate. */
    fun proceedWithStartup() {
        startupDeferred = false
        AppLauncher.ensureInitialized(this)
        LoginCoordinator.requestLogin(this)
    }

    /** The selected bottom tab (0 home, 1 history, 2 hot words). */
    var selectedTab = 0

    /** Selects a bottom tab; the full tab bar switches its fragment here. */
    fun selectTab(index: Int) {
        selectedTab = index
    }
}
