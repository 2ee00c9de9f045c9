/*
 * Keeps app-wide activity state in FunTypeApp's shared fields as activities move through their
 * lifecycle. Every create, start and resume attaches the recording overlay to the activity.
 * Separate counters track started and resumed activities, and the most recently resumed activity
 * is kept as the top reference. When the started count leaves zero, the app notes a foreground
 * session and refreshes the equity engine. On destroy, overlay and listener entries for the
 * activity, and entries whose activity is already collected, are pruned, and LoginCoordinator
 * drops its main activity reference and retries main entry.
 */
package com.velriria.funaudio.cosyvoice

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.velriria.funaudio.cosyvoice.selretra.RecordingOverlayHost
import com.velriria.funaudio.cosyvoice.equity.EquityEngine
import com.velriria.funaudio.cosyvoice.ui.MainActivity
import highlight.HighlightText
import java.lang.ref.WeakReference

class ActivityLifecycleTracker(private val app: FunTypeApp) : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            val weakRef = WeakReference(activity)
            FunTypeApp.foregroundListeners.add(weakRef)
            RecordingOverlayHost.attachToActivity(activity)
            // While the login flow is cancelled, each activity other than MainActivity is recorded
            // in backgroundListeners and finished at once.
            if (LoginCoordinator.flowState.isCancelled() && activity !is MainActivity) {
                FunTypeApp.backgroundListeners.add(activity)
                activity.finish()
            }
            HighlightText.applyResources(activity.resources)
        }

        override fun onActivityStarted(activity: Activity) {
            RecordingOverlayHost.attachToActivity(activity)
            val count = FunTypeApp.startedActivityCount
            FunTypeApp.startedActivityCount = count + 1
            // count is read before the increment, so this runs only on the step from 0 to 1
            // started activities, not from 1 to 2.
            if (count == 0) {
                val ctx = app.applicationContext
                CoCreationManager.noteForegroundSession(ctx)
                EquityEngine.refreshOnEntry()
            }
            VoiceStateController.updateForegroundState()
        }

        override fun onActivityResumed(activity: Activity) {
            RecordingOverlayHost.attachToActivity(activity)
            val count = FunTypeApp.resumedActivityCount
            FunTypeApp.resumedActivityCount = count + 1
            val weakRef = WeakReference(activity)
            // The top reference is replaced on each resume and is not cleared on pause.
            FunTypeApp.topActivityRef = weakRef
            LoginCoordinator.retryMainEntry()
        }

        override fun onActivityPaused(activity: Activity) {
            val count = FunTypeApp.resumedActivityCount - 1
            // Clamps at zero: a pause with the count already 0 leaves it at 0 instead of -1.
            if (count < 0) {
                FunTypeApp.resumedActivityCount = 0
            } else {
                FunTypeApp.resumedActivityCount = count
            }
        }

        override fun onActivityStopped(activity: Activity) {
            val count = FunTypeApp.startedActivityCount - 1
            if (count < 0) {
                FunTypeApp.startedActivityCount = 0
            } else {
                FunTypeApp.startedActivityCount = count
            }
            VoiceStateController.updateForegroundState()
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityDestroyed(activity: Activity) {
            // Also drops overlays whose activity has already been garbage-collected.
            RecordingOverlayHost.overlays.removeAll { ref -> ref.activityRef.get().let { it == null || it === activity } }
            // Kind 0 removes weak references that are cleared or point to this activity, and kind
            // 1 removes the activity itself by identity.
            FunTypeApp.foregroundListeners.removeAll(ActivityFilter(activity, 0))
            FunTypeApp.backgroundListeners.removeAll(ActivityFilter(activity, 1))
            val singleton = LoginCoordinator
            val currentActRef = LoginCoordinator.mainActivityRef
            val currentAct = currentActRef?.get() as MainActivity?
            if (currentAct === activity) {
                // The cast holds because currentAct is a MainActivity and the same object;
                // suppressed records whether this destroy comes from a configuration change.
                val isConfigChanging = (activity as MainActivity).isChangingConfigurations
                LoginCoordinator.suppressed = isConfigChanging
                LoginCoordinator.mainActivityRef = null
            }
            // Runs on every destroy, after the main reference may have been cleared.
            singleton.retryMainEntry()
        }
    }
