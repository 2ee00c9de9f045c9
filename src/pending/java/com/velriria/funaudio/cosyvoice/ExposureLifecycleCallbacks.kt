/*
 * Registered as application lifecycle callbacks, this moves the content views of selected
 * activities into a b_2 wrapper on each resume and removes that wrapper when the activity is
 * destroyed. Only resume and destroy do any work. Both filter activities with installHookCall
 * against the shared tracker. Exceptions raised while views are looked up or moved are caught and
 * ignored.
 */
package com.velriria.funaudio.cosyvoice

import android.app.Activity
import android.app.ActivityGroup
import android.app.Application
import android.app.TabActivity
import android.os.Bundle
import android.view.ViewGroup
import com.ut.mini.exposure.b_2
import com.ut.mini.exposure.c_2
import tracking.ExposureConfig

class ExposureLifecycleCallbacks(val tracker: c_2) : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
        }

        override fun onActivityStarted(activity: Activity?) {
        }

        // wraps the content views of tracked activities in the exposure container
        override fun onActivityResumed(activity: Activity?) {
            // Runs on every resume; an existing wrapper as first child prevents wrapping twice.
            if (activity != null && activity.installHookCall(tracker) && ExposureConfig.enabled) {
                // An exception thrown partway through leaves the remaining children in the content
                // view, and the resume carries on.
                try {
                    val group = activity.findViewById<ViewGroup>(android.R.id.content)
                    // A content view with no children is left alone, because there is nothing to
                    // wrap yet.
                    if (group != null && group.childCount > 0) {
                        if (group.getChildAt(0) is b_2) {
                            activity.toString()
                        } else {
                            val wrapper: ViewGroup = b_2(activity)
                            // Children are moved in order, keeping their own layout params, then
                            // the wrapper fills the content view.
                            while (group.childCount > 0) {
                                // Index 0 is read and removed on each pass, so children keep their
                                // order; for example, children A, B, C end up in the wrapper as A,
                                // B, C.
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
            // Destroy does not check ExposureConfig.enabled, so a wrapper added while it was
            // enabled is still removed after it is switched off.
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

/**
 * Tab and group hosts are excluded; the weex activity name is compared case-insensitively,
 * otherwise the class must be in the tracker's set.
 */
internal fun Activity.installHookCall(tracker: c_2) = this !is TabActivity && this !is ActivityGroup &&
        ("com.taobao.weex.WXActivity".equals(javaClass.name, true) || (tracker.c as Set<*>).contains(javaClass))
