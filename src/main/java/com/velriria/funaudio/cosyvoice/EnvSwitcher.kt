/*
 * Switches the backend environment by persisting an override and then killing every process of the
 * app, so the next launch starts under the new value. A request is checked against the allowed set
 * and the current env, moved to the main thread, and guarded so only one switch runs at a time.
 * The write uses commit plus a read-back check, with a rollback on failure. Only after the write
 * succeeds are the sibling processes terminated, and finally this one.
 */
package com.velriria.funaudio.cosyvoice

import android.app.ActivityManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Process
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import java.util.concurrent.atomic.AtomicBoolean

object EnvSwitcher {

    private const val TAG = "EnvSwitcher"

    /** 允许切换的环境白名单 */
    private val ALLOWED_ENVS = setOf("pre", "production")

    /** 防重入，切换进行中时再次调用只提示忙碌 */
    val switchInProgress = AtomicBoolean(false)

    fun switchEnvironment(context: Context, targetEnv: String) {
        if (targetEnv !in ALLOWED_ENVS) {
            Logger.e(TAG, "switchEnvironment rejected: invalid targetEnv=$targetEnv")
            return
        }
        val fromEnv = BuildInfo.env
        if (targetEnv == fromEnv) {
            Logger.i(TAG, "switchEnvironment skipped: target == current ($targetEnv)")
            return
        }

        // Only the application context is captured for the posted retry, so the handler keeps no
        // Activity alive.
        val appContext = context.applicationContext
        // 统一切到主线程执行
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { switchEnvironment(appContext, targetEnv) }
            return
        }
        // On success the flag is never cleared because the process dies; only the failure path
        // resets it.
        if (!switchInProgress.compareAndSet(false, true)) {
            ToastUtils.showResourceText(appContext, R.string.env_switch_busy)
            return
        }

        Logger.i(TAG, "from=$fromEnv to=$targetEnv reason=user_requested")

        // 同步 commit，确保 killProcess 之前写入已完成
        val oldEnv = AppPreferences.getEnvOverride(appContext)
        val committed = try {
            appContext.getSharedPreferences("app_setting_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString("env_override", targetEnv)
                .commit()
        } catch (e: Exception) {
            Logger.e(TAG, "env commit threw errorType=${e.javaClass.simpleName}")
            false
        }
        // Reading the value back catches a write that reported success yet left a different value
        // visible.
        val readBack = AppPreferences.getEnvOverride(appContext)
        if (!committed || readBack != targetEnv) {
            Logger.e(TAG, "env persist failed committed=$committed readBack=$readBack, abort switch")
            // 写入失败时回滚为原值
            try {
                val rollbackOk = appContext.getSharedPreferences("app_setting_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putString("env_override", oldEnv)
                    .commit()
                if (!rollbackOk) Logger.e(TAG, "env rollback commit failed")
            } catch (e: Exception) {
                Logger.e(TAG, "env rollback threw errorType=${e.javaClass.simpleName}")
            }
            switchInProgress.set(false)
            ToastUtils.showLong(appContext, appContext.getString(R.string.env_switch_failed_message), style = ToastUtils.Style.ERROR)
            return
        }

        Logger.i(TAG, "env_override persisted=$targetEnv, terminating processes")
        try {
            val am = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val pids = am.runningAppProcesses
                ?.filter {
                    // Matches the main process and named sub-processes (package:suffix) but
                    // excludes this one, so this process dies last.
                    it.pid != Process.myPid() && (it.processName == appContext.packageName || it.processName.startsWith("${appContext.packageName}:"))
                }
                ?.map { it.pid }
                .orEmpty()
            for (pid in pids) {
                Process.killProcess(pid)
            }
        } catch (e: Exception) {
            Logger.e(TAG, "terminate subprocesses failed errorType=${e.javaClass.simpleName}")
        }

        // A failure while listing processes is only logged; this kill still runs.
        Process.killProcess(Process.myPid())
    }

    /**
     * Initialized with the object, before any switchEnvironment call can post to it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
}
