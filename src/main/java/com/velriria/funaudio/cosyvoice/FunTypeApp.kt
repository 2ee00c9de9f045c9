/*
 * Application class that prepares process-wide state before any screen runs. It applies the saved
 * locale to the base context, restores the haptic setting, and registers the resource,
 * configuration and activity lifecycle callbacks. It also sets night mode to follow the system,
 * attaches the recording-overlay listener once, bootstraps CoCreationManager, and defers SDK setup
 * until privacy consent. onTerminate undoes the overlay wiring and the lifecycle registration. The
 * companion holds shared counters, foreground state and listener lists as static fields.
 */
package com.velriria.funaudio.cosyvoice

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import com.velriria.funaudio.cosyvoice.selretra.SelreTraHolder
import com.velriria.funaudio.cosyvoice.selretra.RecordingOverlayHost
import com.velriria.funaudio.cosyvoice.ui.ResourceConfigCallbacks
import haptics.HapticState
import highlight.HighlightText
import java.lang.ref.WeakReference

/**
 * 应用入口
 */
class FunTypeApp : Application() {

    /**
     * Built during field initialization with this application, then registered in onCreate and
     * unregistered in onTerminate.
     */
    @JvmField
    val lifecycleCallbacks = ActivityLifecycleTracker(this)

    override fun attachBaseContext(base: Context) {
        // The locale is applied before super, so the base context the application uses already
        // carries it.
        super.attachBaseContext(LocaleManager.applyLocale(base))
    }

    override fun onCreate() {
        super.onCreate()

        // The keys vibrate as the user last set it (the key effects screen stores the switch).
        HapticState.isHapticEnabled = getSharedPreferences("keyboard_settings", MODE_PRIVATE).getBoolean("haptic_feedback_enabled", true)

        // 注册 Resources 供 HighlightText 使用
        HighlightText.initResources(resources)

        // 监听配置变化
        registerComponentCallbacks(ResourceConfigCallbacks(this))

        // 夜间模式跟随系统
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

        registerActivityLifecycleCallbacks(lifecycleCallbacks)

        // The refresh flag keeps the memo listener from being added twice when onCreate runs again
        // in the same process state.
        if (!RecordingOverlayHost.refreshScheduled) {
            // The flag is set before the listener is added and cleared again in onTerminate, which
            // lets this block run once more after termination.
            RecordingOverlayHost.refreshScheduled = true
            SelreTraHolder.addListener(RecordingOverlayHost.stateListener)
            RecordingOverlayHost.scheduleRefresh()
        }

        CoCreationManager.bootstrap(this)

        // 用户同意隐私政策后才做 SDK 初始化，未同意则跳过
        if (AppPreferences.isPrivacyPolicyAgreed(this)) {
            AppLauncher.ensureInitialized(this)
        } else {
            Log.i("FunTypeApp", "onCreate: privacy not agreed, skip base sdk init")
        }
    }

    /**
     * 进程终止时注销监听、取消待执行的刷新并重置所有监听者。
     */
    override fun onTerminate() {
        // Android calls onTerminate only in emulated process environments, so on devices this
        // cleanup does not run.
        if (RecordingOverlayHost.refreshScheduled) {
            RecordingOverlayHost.refreshScheduled = false
            SelreTraHolder.removeListener(RecordingOverlayHost.stateListener)
            RecordingOverlayHost.mainHandler.removeCallbacks(RecordingOverlayHost.refreshTask)
            val listeners = RecordingOverlayHost.overlays
            for (listener in listeners) {
                listener.setKeepScreenOn(false)
            }
            listeners.clear()
        }
        unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        super.onTerminate()
    }

    companion object {
        @JvmField
        var startedActivityCount = 0

        @JvmField
        var resumedActivityCount = 0

        @JvmField
        var isInForeground = false

        @JvmField
        var lastForegroundState: Boolean? = null

        /**
         * Held weakly so the companion does not keep a finished Activity from being collected.
         */
        @JvmField
        var topActivityRef: WeakReference<Activity>? = null

        @JvmField
        val foregroundListeners = ArrayList<Any>()

        @JvmField
        val backgroundListeners = ArrayList<Any>()
    }

}
