package com.velriria.funaudio.cosyvoice.ui

import com.velriria.funaudio.cosyvoice.AccountManager
import com.velriria.funaudio.cosyvoice.tools.Logger
import org.json.JSONObject

/**
 * callbackId picks the behaviour: 1 handles login, 2 handles invite login, 3 refreshes account
 * settings. (The build holds these; claim completion stays with its screen in src/pending.)
 */
class AccountStateListener(val target: BaseActivity2, val callbackId: Int) :
    AccountManager.OnStateChangeListener {
    override fun onStateChanged(
        state: AccountManager.AccountState,
        errorCode: Int,
        message: String?,
        data: JSONObject?
    ) {
        when (callbackId) {
            3 -> target.runOnUiThread(DelayedFinishTask(target, 0))
            2 -> {
                    if (state == AccountManager.AccountState.AUTHENTICATED) {
                        Logger.i("MainActivity", "invite login done, resume consume")
                        val mainActivity = target as MainActivity
                        mainActivity.runOnUiThread(MainActivityTask(mainActivity, 1))
                        // One-shot listener: it removes itself after success, so later logins do
                        // not resume the invite again.
                        val listener = mainActivity.inviteLoginListener
                        if (listener != null) {
                            AccountManager.removeStateChangeListener(listener)
                        }
                        mainActivity.inviteLoginListener = null
                    }
            }
            1 -> {
                if (state == AccountManager.AccountState.AUTHENTICATED) {
                    val mainActivity = target as MainActivity
                    mainActivity.runOnUiThread(MainActivityTask(mainActivity, 0))
                }
            }
        }
    }
}
