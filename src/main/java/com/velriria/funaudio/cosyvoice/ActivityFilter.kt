package com.velriria.funaudio.cosyvoice

import android.app.Activity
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
