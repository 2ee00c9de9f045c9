package com.velriria.funaudio.cosyvoice

import com.velriria.funaudio.cosyvoice.tools.Logger

/**
 * Deferred IME actions run against [FunAudioInputMethodService]; [action] selects which one.
 *
 * Build copy: only the keyboard engine setup (5) and the no-op (4); the whole file, with the
 * voice panel's notice of the setup, stays in src/pending until the voice panel joins.
 */
class ImeServiceTask(
    val service: FunAudioInputMethodService,
    val action: Int,
) : Runnable {

    // Variant that always runs action 4; the flag is not used.
    constructor(service: FunAudioInputMethodService, marker: Boolean) : this(service, 4)

    /**
     * Every action body runs inside with(service), so bare member names resolve against the
     * service; 138 returns from run() itself.
     */
    override fun run() {
        with(service) {
        when (action) {
            4 -> {
                // Nothing to do for this action.
            }
            5 -> {
                // Stays false when setup throws, so the panel is still told the engine is not
                // ready instead of waiting forever.
                var success = false
                try {
                    Logger.i("FunAudioIME", "KeyboardEngine setup starting...")
                    success = KeyboardEngine.setup(service)
                    Logger.i("FunAudioIME", "KeyboardEngine setup result: $success")
                    if (!success) {
                        Logger.e("FunAudioIME", "KeyboardEngine setup FAILED, Chinese input will be unavailable")
                    }
                } catch (e: Exception) {
                    Logger.e("FunAudioIME", "KeyboardEngine setup exception: ${e.message}")
                }
            }
            else -> {}
        }
        }
    }
}
