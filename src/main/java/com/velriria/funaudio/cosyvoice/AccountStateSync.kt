package com.velriria.funaudio.cosyvoice

import android.app.Application

/** Keeps LoginCoordinator's account state and its LiveData in step with AccountManager. */
object AccountStateSync {
    @JvmStatic
    fun init(application: Application) {
        LoginCoordinator.appContext = application
        LoginCoordinator.accountState = AccountManager.getState()
        AccountManager.addStateChangeListener { state, _, _, _ ->
            LoginCoordinator.accountState = state
            LoginCoordinator.accountChangeLiveData.postValue(state)
        }
    }
}
