package com.velriria.funaudio.cosyvoice

import android.content.Context
import callbacks.Completion
import callbacks.Provider

/**
 * kind picks the action, and owner must have the type that branch casts it to.
 *
 * Build copy: the keyboard engine's asset opener (kind 0) and the latency tracker's executor
 * (kind 1), and the voice coordinator's account listener (kind 2); the whole file stays in
 * src/pending until the QA search joins.
 */
class DispatchingCallback(@JvmField val kind: Int, @JvmField val owner: Any?) : (Any?) -> Any?, Completion {
    override fun apply(arg: Any?): Any? = invoke(arg)

    override fun invoke(arg: Any?): Any? {
        return when (kind) {
            1 -> {
                val task = arg as Provider
                (owner as ServerLatencyService).executor.execute(ControllerActionRunnable(task, 0))
                Unit
            }
            2 -> {
                // The account changed: the voice session of the coordinator ends.
                val monitor = owner as VoiceCoordinator
                monitor.cancelSession()
                monitor.inputManager.disconnect()
                Unit
            }
            else -> {
                val assetName = arg as String
                val context = owner as Context
                // Assets are read from the dawg-data folder; the caller must close the returned
                // stream.
                context.assets.open("dawg-data/$assetName")
            }
        }
    }
}
