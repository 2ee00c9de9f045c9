/*
 * Refreshes the settings user card after any account state change.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.AccountManager
import org.json.JSONObject

class SettingsAccountStateListener(val fragment: SettingsFragment) : AccountManager.OnStateChangeListener {
    override fun onStateChanged(state: AccountManager.AccountState, loginType: Int, uuid: String?, json: JSONObject?) {
        // Posted to the view's UI queue; nothing is posted when the view is null.
        fragment.view?.post(SettingsTask(fragment, 2))
    }
}
