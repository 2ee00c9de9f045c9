/*
 * Stops the progress ticks before marking COMPLETED, so no late tick moves the view back, then
 * shows the progress at full duration.
 */
package com.velriria.funaudio.cosyvoice.selretra

import android.media.MediaPlayer

/** Played to the end: the progress ticks stop and the view shows the end. */
internal class SelreTraPlayerCompletionListener(val player: SelreTraPlayer) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) {
        player.cancelProgressTask()
        player.setState(SelreTraPlayer.State.COMPLETED)
        player.view?.onProgress(mp.duration, mp.duration)
    }
}
