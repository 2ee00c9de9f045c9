/*
 * init stores the application and the current account state in LoginCoordinator, then adds two
 * listeners. The second listener posts every new state to the LiveData, which delivers it to
 * observers on the main thread. Each call to init adds both listeners again.
 */
package com.velriria.funaudio.cosyvoice

import android.app.Application

/**
 * Keeps LoginCoordinator's LiveData in step with AccountManager; its account state is kept by the
 * login flow's listener (AccountStateListener kind 0 → AuthCallbackTask), which also starts login
 * recovery when the account drops to anonymous for a reason.
 */
object AccountStateSync {
    @JvmStatic
    fun init(application: Application) {
        LoginCoordinator.appContext = application
        LoginCoordinator.accountState = AccountManager.getState()
        AccountManager.addStateChangeListener(AccountStateListener(0, application))
        AccountManager.addStateChangeListener { state, _, _, _ ->
            LoginCoordinator.accountChangeLiveData.postValue(state)
        }
    }
}
