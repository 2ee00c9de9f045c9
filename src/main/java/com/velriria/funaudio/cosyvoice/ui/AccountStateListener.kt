/*
 * Routes account state changes to the activity that registered for them, with callbackId choosing
 * the handler. Ids 0, 1 and 2 expect a MainActivity target and react only to AUTHENTICATED,
 * posting a MainActivityTask with codes 2, 0 and 1 respectively to the UI thread. Any other id
 * expects an AccountSettingsActivity and posts a DelayedFinishTask for every state. Ids 0 and 2
 * then unregister the listener held in homeLoginListener or inviteLoginListener and clear that
 * field; id 1 leaves registration alone.
 */
package com.velriria.funaudio.cosyvoice.ui

import com.velriria.funaudio.cosyvoice.AccountManager
import com.velriria.funaudio.cosyvoice.KeyboardEngine
import com.velriria.funaudio.cosyvoice.tools.Logger
import org.json.JSONObject

class AccountStateListener(val target: BaseActivity, val callbackId: Int) :
    AccountManager.OnStateChangeListener {
    override fun onStateChanged(
        state: AccountManager.AccountState,
        errorCode: Int,
        message: String?,
        data: JSONObject?
    ) {
        // Casting target to the wrong activity class for its id throws ClassCastException inside
        // the callback.
        if (callbackId != 0) {
            if (callbackId != 1) {
                // This branch ignores state, so a change to any state, not only AUTHENTICATED,
                // triggers the finish task.
                if (callbackId != 2) {
                    (target as AccountSettingsActivity).runOnUiThread(
                        DelayedFinishTask(
                            target, 0
                        )
                    )
                } else {
                    if (state == AccountManager.AccountState.AUTHENTICATED) {
                        Logger.i("MainActivity", "invite login done, resume consume")
                        val mainActivity = target as MainActivity
                        mainActivity.runOnUiThread(MainActivityTask(mainActivity, 1))
                        val listener = mainActivity.inviteLoginListener
                        if (listener != null) {
                            // After this listener is unregistered and the field is nulled, a later
                            // AUTHENTICATED event no longer reaches this branch through it.
                            AccountManager.removeStateChangeListener(listener)
                        }
                        mainActivity.inviteLoginListener = null
                    }
                }
            } else {
                if (state == AccountManager.AccountState.AUTHENTICATED) {
                    val mainActivity = target as MainActivity
                    mainActivity.runOnUiThread(MainActivityTask(mainActivity, 0))
                }
            }
        } else {
            if (state == AccountManager.AccountState.AUTHENTICATED) {
                Logger.i("MainActivity", "listenForClaimCompletion: claim done, posting refresh to main thread")
                val mainActivity = target as MainActivity
                mainActivity.runOnUiThread(MainActivityTask(mainActivity, 2))
                // The hotword sync runs on the calling thread right after the refresh is queued,
                // not inside the posted task.
                KeyboardEngine.syncHotwordsFromManager()
                val listener = mainActivity.homeLoginListener
                if (listener != null) {
                    AccountManager.removeStateChangeListener(listener)
                }
                mainActivity.homeLoginListener = null
            }
        }
    }
}
