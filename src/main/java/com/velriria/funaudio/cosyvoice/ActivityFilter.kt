package com.velriria.funaudio.cosyvoice

import android.app.Activity
import android.app.ActivityGroup
import android.app.TabActivity
import com.ut.mini.exposure.c_2
import java.lang.ref.WeakReference

// kind 0 matches weak references that are cleared or point to the activity, otherwise the activity itself
class ActivityFilter(val activity: Activity, val kind: Int) : (Any?) -> Boolean {
    /**
     * Any item not matching the cast for its kind throws ClassCastException.
     */
    override fun invoke(item: Any?): Boolean = when (kind) {
        0 -> {
            val target = (item as WeakReference<*>).get() as Activity?
            target == null || target === activity
        }
        else -> (item as Activity) === activity
    }
}

/**
 * Tab and group hosts are excluded; the weex activity name is compared case-insensitively,
 * otherwise the class must be in the tracker's set.
 */
internal fun Activity.installHookCall(tracker: c_2) = this !is TabActivity && this !is ActivityGroup &&
        ("com.taobao.weex.WXActivity".equals(javaClass.name, true) || (tracker.c as Set<*>).contains(javaClass))
