/*
 * Routes one callback argument according to kind. Kind 0 opens the named asset under dawg-data/
 * from the owning Context and returns the stream. Kind 1 queues the Provider on the owning
 * ServerLatencyService's executor. Any other kind cancels the VoiceCoordinator session and
 * disconnects its input manager. apply forwards to invoke, so one instance serves both as a Kotlin
 * function and as a Completion.
 */
package com.velriria.funaudio.cosyvoice

import android.content.Context
import callbacks.Completion
import callbacks.Provider

class DispatchingCallback(@JvmField val kind: Int, @JvmField val owner: Any?) : (Any?) -> Any?, Completion {
    override fun apply(arg: Any?): Any? = invoke(arg)

    override fun invoke(arg: Any?): Any? {
        return when (kind) {
            0 -> {
                // Each branch casts arg and owner, so a kind paired with the wrong types throws
                // ClassCastException.
                val assetName = arg as String
                val context = owner as Context
                context.assets.open("dawg-data/$assetName")
            }
            1 -> {
                val task = arg as Provider
                (owner as ServerLatencyService).executor.execute(ControllerActionRunnable(task, 0))
                Unit
            }
            else -> {
                val change = arg as AccountChange
                val monitor = owner as VoiceCoordinator
                monitor.cancelSession()
                monitor.inputManager.disconnect()
                Unit
            }
        }
    }
}
