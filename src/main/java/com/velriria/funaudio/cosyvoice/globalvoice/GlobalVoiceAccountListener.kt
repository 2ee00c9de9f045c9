/*
 * Reacts to account changes: when the state becomes ANONYMOUS, it posts a kind-0 GlobalVoiceTask
 * to the service's main handler, which cancels the session, hides the window and sets the state to
 * HIDDEN.
 */
package com.velriria.funaudio.cosyvoice.globalvoice

import com.velriria.funaudio.cosyvoice.AccountManager
import org.json.JSONObject

internal class GlobalVoiceAccountListener(
    private val service: GlobalVoiceAccessibilityService,
) : AccountManager.OnStateChangeListener {
    override fun onStateChanged(
        accountState: AccountManager.AccountState,
        code: Int,
        message: String?,
        data: JSONObject?
    ) {
        if (accountState != AccountManager.AccountState.ANONYMOUS) return
        service.mainHandler.post(GlobalVoiceTask(0, service))
    }
}
