/*
 * Marks READY and shows positionMs against the loaded duration. With autoPlay set it clears the
 * flag first, seeks to positionMs and clicks the view's play button, so one prepare resumes
 * playback only once.
 */
package com.velriria.funaudio.cosyvoice.selretra

import android.media.MediaPlayer

/** The recording is loaded: the player is READY and the view shows its length. */
internal class SelreTraPlayerPreparedListener(val player: SelreTraPlayer) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) {
        player.isPrepared = true
        player.setState(SelreTraPlayer.State.READY)
        player.view?.onProgress(player.positionMs.toInt(), mp.duration)
        if (player.autoPlay) {
            player.autoPlay = false
            mp.seekTo(player.positionMs.toInt())
            player.view?.playButton?.performClick()
        }
    }
}
