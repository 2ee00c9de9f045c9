package com.velriria.funaudio.cosyvoice

import android.content.Context

/**
 * kind picks the action, and owner must have the type that branch casts it to.
 *
 * Build copy: only the keyboard engine's asset opener (kind 0); the whole file stays in
 * src/pending until network diagnostics and the QA search join.
 */
class DispatchingCallback(@JvmField val kind: Int, @JvmField val owner: Any?) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? {
        return when (kind) {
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
