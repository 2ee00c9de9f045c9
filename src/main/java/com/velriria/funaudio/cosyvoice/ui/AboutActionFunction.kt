/*
 * Handles taps on the about screen, with the integer kind picking the action for each instance.
 * Kinds 0, 6 and 7 start other activities, and kinds 2 through 5 open a web page with a title
 * string. Kind 1 counts taps toward a debug mode toggle, and any other value starts an update
 * check. The tap counter and the update guard are mutable fields on the AboutActivity, so all
 * instances built on one activity share them.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.TextView
import callbacks.ActionCallback
import com.velriria.funaudio.cosyvoice.AppConfigManager
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.VoiceInputManager
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ActionDispatcher
import kotlin.jvm.internal.Ref
import app.bridge.core.TaskRunnable
import app.tasks.UpdateCheckCallback

internal class AboutActionFunction(
    private val activity: AboutActivity,
    private val kind: Int
) : ActionCallback {
    override fun invoke() {
        when (kind) {
        0 -> {
            val intent =
                Intent().setClassName(activity, "com.velriria.funaudio.cosyvoice.ui.DebugSettingsActivity")
            activity.startActivity(intent)
        }
        1 -> {
            // 在时间窗口内连续点击达到阈值时切换调试模式
            val now = SystemClock.elapsedRealtime()
            // The window runs from the first tap of a run, because lastTapTime moves only here.
            // With a 2000 ms window, taps at 0, 500 and 1900 ms all count. A tap at 2100 ms resets
            // the count and becomes the first tap of a new run.
            if (now - activity.lastTapTime > activity.tapWindowMillis) {
                activity.tapCount = 0
                activity.lastTapTime = now
            }
            activity.tapCount++
            if (activity.tapCount >= activity.tapThreshold) {
                // The new value is the opposite of what AppPreferences reports now. It goes to
                // VoiceInputManager and is then stored under isDebugMode, and apply writes it
                // asynchronously.
                val enable = !AppPreferences.isDebugMode(activity)
                VoiceInputManager.setDebugMode(enable)
                activity.getSharedPreferences(
                    "app_setting_prefs",
                    Context.MODE_PRIVATE,
                )
                    ?.edit()
                    ?.putBoolean("isDebugMode", enable)
                    ?.apply()

                activity.binding.versionRow.root
                    .findViewById<TextView>(R.id.valueText)
                    .text = activity.getVersionLabel()
                activity.updateDebugRow()
                // Zeroing lastTapTime puts the next tap outside the window, so a fresh run must
                // reach the threshold before another toggle.
                activity.tapCount = 0
                activity.lastTapTime = 0L
            }
        }
        2 -> {
            activity.openWebPage(
                activity.getString(R.string.about_link_github),
                activity.getString(R.string.settings_title_github),
            )
        }
        3 -> {
            activity.openWebPage(
                activity.getString(R.string.about_link_hf),
                activity.getString(R.string.settings_title_huggingface),
            )
        }
        4 -> {
            activity.openWebPage(
                activity.getString(R.string.about_link_ms),
                activity.getString(R.string.settings_title_modelscope),
            )
        }
        5 -> {
            activity.openWebPage(
                activity.getString(R.string.about_link_agreement),
                activity.getString(R.string.label_user_agreement_short),
            )
        }
        6 -> {
            activity.startActivity(
                Intent(
                    activity,
                    AppPermissionsActivity::class.java,
                ),
            )
        }
        7 -> {
            activity.startActivity(
                Intent(
                    activity,
                    CoCreationActivity::class.java,
                ),
            )
        }
        else -> {
            // debugFlag stops a second check from starting, and nothing in this method clears it.
            if (activity.debugFlag) return
            activity.debugFlag = true
            val handler = Handler(Looper.getMainLooper())
            val ref = Ref.ObjectRef<Any?>()
            val onTimeout = TaskRunnable(10, activity, ref)
            // Both the delayed runnable and the handler go to ActionDispatcher, and ref is one
            // holder shared by the runnable and the dispatcher.
            handler.postDelayed(onTimeout, 500L)
            val onResult = ActionDispatcher(handler, onTimeout, activity, ref, 1)
            Logger.d("AppUpdateManager", "checkForUpdate: forceCheck=true")
            Logger.d("AppUpdateManager", "fetchUpdatePolicy: request appconfig (no cache)")
            // The config request is for "android", and UpdateCheckCallback gets true, matching the
            // forceCheck=true log.
            AppConfigManager.getAppConfigAsync("android", UpdateCheckCallback(activity, true, onResult))
        }
        }
    }
}
