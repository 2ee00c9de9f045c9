package com.velriria.funaudio.cosyvoice

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.ViewGroup
import com.velriria.funaudio.cosyvoice.selretra.RecordingOverlayHost
import com.velriria.funaudio.cosyvoice.equity.EquityEngine
import com.velriria.funaudio.cosyvoice.ui.MainActivity
import com.ut.mini.exposure.b_2
import com.ut.mini.exposure.c_2
import text.HighlightText
import tracking.ExposureConfig
import java.lang.ref.WeakReference

class ActivityLifecycleTracker(private val app: FunTypeApp) : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            val weakRef = WeakReference(activity)
            // Held weakly so this list never keeps a destroyed activity alive; pruned in
            // onActivityDestroyed.
            FunTypeApp.startupTasks.add(weakRef)
            RecordingOverlayHost.attachToActivity(activity)
            // While a login flow is active, every activity except MainActivity is recorded and
            // finished at once.
            if (LoginCoordinator.flowState.isActive() && activity !is MainActivity) {
                FunTypeApp.shutdownTasks.add(activity)
                activity.finish()
            }
            HighlightText.applyTo(activity.resources)
        }

        override fun onActivityStarted(activity: Activity) {
            RecordingOverlayHost.attachToActivity(activity)
            val count = FunTypeApp.pendingCount
            FunTypeApp.pendingCount = count + 1
            // Only the transition from zero started activities counts as entering the foreground,
            // so the session note and equity refresh run once per entry.
            if (count == 0) {
                val ctx = app.applicationContext
                CoCreationManager.noteForegroundSession(ctx)
                EquityEngine.refreshOnEntry()
            }
            // Runs after the count changes so the foreground check sees the new value.
            VoiceStateController.updateForegroundState()
        }

        override fun onActivityResumed(activity: Activity) {
            RecordingOverlayHost.attachToActivity(activity)
            val count = FunTypeApp.sdkInitCount
            FunTypeApp.sdkInitCount = count + 1
            val weakRef = WeakReference(activity)
            // The latest resumed activity replaces the previous reference.
            FunTypeApp.appRef = weakRef
            LoginCoordinator.instance.retryMainEntry()
        }

        override fun onActivityPaused(activity: Activity) {
            val count = FunTypeApp.sdkInitCount - 1
            // Clamped at zero so an unmatched pause cannot drive the counter negative.
            if (count < 0) {
                FunTypeApp.sdkInitCount = 0
            } else {
                FunTypeApp.sdkInitCount = count
            }
        }

        override fun onActivityStopped(activity: Activity) {
            val count = FunTypeApp.pendingCount - 1
            // Clamped at zero for the same reason; a stop without a matching start leaves 0.
            if (count < 0) {
                FunTypeApp.pendingCount = 0
            } else {
                FunTypeApp.pendingCount = count
            }
            VoiceStateController.updateForegroundState()
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityDestroyed(activity: Activity) {
            // Also drops overlay entries whose activity was already collected.
            RecordingOverlayHost.overlays.removeAll { ref -> ref.get().let { it == null || it === activity } }
            // Kind 0 removes cleared weak references as well as this activity's.
            FunTypeApp.startupTasks.removeAll(ActivityFilter(activity, 0))
            FunTypeApp.shutdownTasks.removeAll(ActivityFilter(activity, 1))
            val singleton = LoginCoordinator.instance
            val currentActRef = LoginCoordinator.mainActivityRef
            val currentAct = currentActRef?.get() as MainActivity?
            if (currentAct === activity) {
                val isConfigChanging = (activity as MainActivity).isChangingConfigurations
                LoginCoordinator.awaitingMainExit = isConfigChanging
                LoginCoordinator.mainActivityRef = null
            }
            // Called on every destroy so a pending main entry can proceed once blocking activities
            // are gone.
            singleton.retryMainEntry()
        }
    }

class ExposureLifecycleCallbacks(val tracker: c_2) : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
        }

        override fun onActivityStarted(activity: Activity?) {
        }

        // wraps the content views of tracked activities in the exposure container
        override fun onActivityResumed(activity: Activity?) {
            // Runs on every resume; an existing wrapper as first child prevents wrapping twice.
            if (activity != null && activity.installHookCall(tracker) && ExposureConfig.enabled) {
                try {
                    val group = activity.findViewById<ViewGroup>(android.R.id.content)
                    if (group != null && group.childCount > 0) {
                        if (group.getChildAt(0) is b_2) {
                            activity.toString()
                        } else {
                            val wrapper: ViewGroup = b_2(activity)
                            // Children are moved in order, keeping their own layout params, then
                            // the wrapper fills the content view.
                            while (group.childCount > 0) {
                                val child = group.getChildAt(0)
                                group.removeViewAt(0)
                                wrapper.addView(child, child.layoutParams)
                            }
                            group.addView(wrapper, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }

        override fun onActivityPaused(activity: Activity?) {
        }

        override fun onActivityStopped(activity: Activity?) {
        }

        override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {
        }

        override fun onActivityDestroyed(activity: Activity?) {
            if (activity != null && activity.installHookCall(tracker)) {
                try {
                    val group = activity.findViewById<ViewGroup>(android.R.id.content)
                    // Only a wrapper placed at index 0 is removed; its children go with it.
                    if (group != null && group.getChildAt(0) is b_2) {
                        group.removeViewAt(0)
                    }
                } catch (e: Exception) {
                }
            }
        }
    }
