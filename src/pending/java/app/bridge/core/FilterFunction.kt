/*
 * Evaluates a one-argument callback chosen by kind: a constant false, a keep-screen-on release
 * check, or element-to-string formatting.
 */
package app.bridge.core

import app.callback.ValueCallback2
import com.velriria.funaudio.cosyvoice.selretra.ScreenOnController

/**
 * 命名分发 ValueCallback2（invoke）。
 */
class FilterFunction(val kind: Int, val target: Any) : ValueCallback2 {

    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> false
        1 -> {
            val hook = p1 as ScreenOnController
            val activity = hook.activityRef.get()
            // Turns keep-screen-on off and returns true when the referenced activity is gone or is
            // target itself.
            if (activity == null || activity === target) {
                hook.setKeepScreenOn(false)
                true
            } else false
        }
        else -> if (p1 === target) "(this Collection)" else p1.toString()
    }
}
