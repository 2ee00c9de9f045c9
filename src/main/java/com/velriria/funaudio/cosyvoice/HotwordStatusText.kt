/*
 * Turns a rejection status from the hot word store into an Android string resource id through a
 * single when expression.
 */
package com.velriria.funaudio.cosyvoice

/** Message for the status of a hot word the store rejected. */
object HotwordStatusText {
    /** 1: already in the list; 4: manual limit reached; anything else: not accepted. */
    fun messageRes(status: Int): Int = when (status) {
        1 -> R.string.hotword_status_duplicate
        4 -> R.string.hotword_status_limit
        else -> R.string.hotword_status_invalid
    }
}
