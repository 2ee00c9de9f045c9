/*
 * Receives a native style-list result and updates DictationStyleManager's shared state. Mode 0
 * serves a background refresh: it clears the fetch flag and, on rc 0, replaces and reconciles the
 * styles. Any other mode serves a load: it clears the loading flag, keeps the old list on failure,
 * and hands the resulting list to each waiting listener once.
 */
package com.velriria.funaudio.cosyvoice

import android.content.Context

import com.velriria.funaudio.cosyvoice.tools.Logger

class DictationStyleResultCallback(
    private val context: Context,
    private val mode: Int,
) : VoiceInputManager.DictationStyleCallback {
    override fun onResult(rc: Int, body: String?) {
        when (mode) {
            REFRESH_AND_RECONCILE -> {
                DictationStyleManager.fetchInProgress = false
                if (rc != 0) {
                    Logger.w("DictationStyleManager", "refreshAndReconcileSelection GET failed rc=$rc")
                    return
                }
                DictationStyleManager.styles = DictationStyleManager.parseStyles(body)
                DictationStyleManager.reconcileSelection(context, DictationStyleManager.styles)
            }
            else -> {
                DictationStyleManager.styleLoading = false
                var styles = DictationStyleManager.styles
                if (rc == 0) {
                    styles = DictationStyleManager.parseStyles(body)
                    DictationStyleManager.styles = styles
                } else {
                    Logger.w("DictationStyleManager", "ensureLoaded GET failed rc=$rc")
                }
                if (rc == 0) {
                    DictationStyleManager.reconcileSelection(context, styles)
                }
                // Listeners are snapshotted and cleared before being called, so each is called
                // once, and one registered during a callback waits for the next load.
                DictationStyleManager.styleListeners.toList().also { observers ->
                    DictationStyleManager.styleListeners.clear()
                }.forEach { observer -> observer(styles) }
            }
        }
    }

    companion object {
        private const val REFRESH_AND_RECONCILE = 0
    }
}
