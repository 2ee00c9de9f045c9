/*
 * Routes one fragment result to one of three activities, chosen by kind. Kind 1 finishes a
 * permission explanation step in GlobalVoiceInputActivity. Kind 2 resets the T9 sidebar symbols of
 * the activity's type. Any other kind starts a regenerate in WeeklyDayDetailActivity. host is cast
 * to the activity of the chosen branch, so a mismatched kind and host throws ClassCastException
 * when the first result arrives. The listener keeps no state of its own; every branch works only
 * on the bundle and on fields and calls of the host.
 */
package app.result

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.os.Looper
import androidx.fragment.app.FragmentResultListener
import com.velriria.funaudio.cosyvoice.DailyReviewApi
import com.velriria.funaudio.cosyvoice.T9SidebarSymbols
import com.velriria.funaudio.cosyvoice.TaskRunnable
import com.velriria.funaudio.cosyvoice.TextSymbols
import com.velriria.funaudio.cosyvoice.globalvoice.Permission
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.activities.AppOpsProvider
import com.velriria.funaudio.cosyvoice.ui.activities.GlobalVoiceInputActivity
import com.velriria.funaudio.cosyvoice.ui.activities.T9SidebarSymbolsActivity
import com.velriria.funaudio.cosyvoice.ui.activities.WeeklyDayDetailActivity
import com.velriria.funaudio.cosyvoice.ui.activities.WeeklyRegenerateCallback
import runnable.DelayedRunnable

/**
 * Multiplexes fragment results for several hosts; kind selects the branch and host must be the
 * matching activity type, or the cast throws.
 * (Build copy: commitContent is not in the build; the full file is in src/pending. The voice tutorial only keeps one as its reporter,
 * holding itself as host.)
 */
class ResultListener(val kind: Int, val host: Any) :
    FragmentResultListener {
    override fun onFragmentResult(requestKey: String, bundle: Bundle) {
        when (kind) {
            1 -> {
                val nextFlowId = GlobalVoiceInputActivity.nextFlowId
                val activity = host as GlobalVoiceInputActivity
                val session = activity.session
                // A result arriving when there is no session, or when the session is not waiting
                // on a permission explanation, is ignored without a log entry.
                if (session != null) {
                    val permission: Permission? = session.permission
                    if (permission != null) {
                        val flowId = bundle.getLong("flow_id")
                        val sessionId = session.sessionId
                        // The result is accepted only if it belongs to this session and to the
                        // permission being explained. getLong returns 0 when flow_id is absent, so
                        // such a bundle can match only a session whose id is 0.
                        if (flowId == sessionId && bundle.getString("permission") == permission.name) {
                            // The pending permission is cleared before any action, so a second
                            // delivery of the same result finds null at the check above and is
                            // ignored.
                            session.permission = null
                            // getBoolean returns false for a missing key, so a bundle without
                            // confirmed is handled like a closed dialog.
                            if (!bundle.getBoolean("confirmed")) {
                                activity.finishSession("explanation_closed")
                            } else if (activity.resumed && !activity.destroyed) {
                                // The flags are tested in a fixed order: fallback, then manage,
                                // then the current grant state. Fallback opens the system details
                                // screen for this app, built from the package name.
                                if (bundle.getBoolean("fallback")) {
                                    activity.launchSettings(
                                        session, permission,
                                        Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", activity.packageName, null)),
                                        AppOpsProvider(activity, 1)
                                    )
                                } else if (bundle.getBoolean("manage")) {
                                    activity.resolveSettings(session, permission)
                                } else if (activity.currentRules().isGranted(permission)) {
                                    activity.handleGranted(session, permission, activity.currentRules(), "granted_before_confirm")
                                } else {
                                    activity.resolveSettings(session, permission)
                                }
                            } else {
                                // A confirm that arrives while the activity is not resumed, or is
                                // already destroyed, ends the session instead of launching
                                // settings.
                                activity.finishSession("explanation_not_foreground")
                            }
                        } else {
                            // An id or permission name that does not match means the result
                            // belongs to an earlier session, so it is only logged.
                            Log.w("GlobalVoiceInput", "drop stale explanation result sessionId=$sessionId")
                        }
                    }
                }
                return
            }
            2 -> {
                // Only the confirm action resets the list. A missing or different result_action
                // does nothing.
                if (bundle.getString("result_action") == "confirm") {
                    val activity = host as T9SidebarSymbolsActivity
                    val sidebarSymbols = T9SidebarSymbols
                    val type = activity.symbolType
                    // The pref write, the cache update and the change task all run while holding
                    // the lock on T9SidebarSymbols. Other code that locks the same object
                    // therefore sees all three steps or none of them.
                    synchronized(sidebarSymbols) {
                        sidebarSymbols.saveSymbolsPref(activity, type, null)
                        val list = TextSymbols.getSymbolsForType(type)
                        sidebarSymbols.cache[type] = list
                        Logger.i("T9SidebarSymbols", "save: type=" + type.label + " op=reset count=" + list.size + " deduped=false")
                        val task = TaskRunnable(8, type, list)
                        // The change task runs inline on the main thread and is posted to
                        // mainHandler from any other thread, so it always runs on the main thread.
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            task.run()
                        } else {
                            sidebarSymbols.mainHandler.post(task)
                        }
                    }
                    // The list is read again through getSymbols, so the adapter shows the default
                    // list just written to the cache.
                    activity.symbols = sidebarSymbols.getSymbols(activity, activity.symbolType)
                    // A reset always leaves delete mode, and this is logged with reason=reset.
                    if (activity.isDeleteMode) {
                        Logger.i("T9SidebarSymbols", "mode from=delete to=normal reason=reset")
                        activity.isDeleteMode = false
                    }
                    activity.adapter.refresh()
                }
                return
            }
            else -> {
                if (bundle.getString("result_action") == "confirm") {
                    val activity = host as WeeklyDayDetailActivity
                    // Each confirm takes the next generation number. For example, destroyCount 4
                    // becomes 5, and both the timeout and the callback are built with 5.
                    val generation = activity.destroyCount + 1
                    activity.destroyCount = generation
                    // generating is set and the button refreshed before the request starts, so the
                    // screen shows the regenerate as running at once.
                    activity.generating = true
                    activity.updateRegenerateButton()
                    val date = activity.date
                    Logger.i("WeeklyDayDetail", "regenerate start date=" + date)
                    val timeout = DelayedRunnable(generation, activity, 7)
                    activity.pendingRunnable = timeout
                    // The timeout is kept in pendingRunnable and posted for 60000 ms, which is 60
                    // seconds. It is posted before generate is called, so the clock is already
                    // running when the request starts.
                    activity.handler.postDelayed(timeout, 60000L)
                    val pendingListeners = DailyReviewApi.listeners
                    DailyReviewApi.generate(activity.date, WeeklyRegenerateCallback(generation, activity))
                }
                return
            }
        }
    }
}
