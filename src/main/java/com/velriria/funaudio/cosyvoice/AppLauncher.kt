package com.velriria.funaudio.cosyvoice

import android.app.Application
import android.content.IntentFilter
import android.os.Build
import com.velriria.funaudio.cosyvoice.selretra.SelreTraSetup
import com.velriria.funaudio.cosyvoice.tools.Logger
import compat.ReceiverRegistration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import receiver.SystemEventReceiver

object AppLauncher {
    private const val TAG = "AppLauncher"

    fun mainLaunch(application: Application, scope: CoroutineScope) {
        // The nested launch puts init in a child coroutine of this job.
        scope.launch {
            launch {
                SelreTraSetup.init(application)
            }
        }

        scope.launch {
            // Waits 10 s after launch before crash reporting and receiver registration, keeping
            // that work off startup.
            delay(10000L)
            // Report a crash from the previous session, if any.
            val crashApi = CrashReporter.crashApi
            if (crashApi != null) {
                val lastExitType = crashApi.lastExitType
                // Only exit types 2, 3, 4 and 5 trigger an immediate log upload. Other values, or
                // a null crashApi, skip it.
                if (listOf(2, 5, 3, 4).contains(lastExitType)) {
                    Logger.i(TAG, "Previous session crashed (exitType=$lastExitType)")
                    Logger.uploadNow()
                }
            }
            val receiver = SystemEventReceiver(3)
            val filter = IntentFilter()
            filter.addAction("android.intent.action.USER_PRESENT")
            filter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED")
            // From API 33 registration goes through ReceiverRegistration, since that platform
            // version requires an exported or not-exported flag for runtime receivers.
            if (Build.VERSION.SDK_INT >= 33) {
                ReceiverRegistration.register(application, receiver, filter)
            } else {
                application.registerReceiver(receiver, filter)
            }
        }

        scope.launch {
            // SelreTraSetup.init is also launched above, so init can run twice concurrently.
            SelreTraSetup.init(application)
            Stat.track("app_launch", 10, mapOf("event_name" to "app_launch"), Stat.Priority.HIGH)
            StatsManager.pingUsageAsync()
        }
    }
}
