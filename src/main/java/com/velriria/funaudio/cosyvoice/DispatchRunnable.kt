package com.velriria.funaudio.cosyvoice

/**
 * Runs one of several small tasks, chosen by [kind].
 * (Build copy: kind 0 alone, which the UI layout screen runs after the candidate text size changed,
 * for the keyboards listening on AppPreferences to rebuild; the other kinds stay in the full file
 * in src/pending.)
 */
class DispatchRunnable(val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                for (q in AppPreferences.listeners) q.service.reset()
            }
        }
    }
}
