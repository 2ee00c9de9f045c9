/*
 * Reacts to a MediaPlayer error by logging it, marking the player FAILED, stopping its progress
 * task and showing the play icon again.
 */
package com.velriria.funaudio.cosyvoice.selretra

import android.media.MediaPlayer
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger

internal class SelreTraPlayerErrorListener(val player: SelreTraPlayer) : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        Logger.e("SelreTraPlayer", "MediaPlayer error: what=$what, extra=$extra")
        player.setState(SelreTraPlayer.State.FAILED)
        player.cancelProgressTask()
        player.view?.playButton?.setImageResource(R.drawable.ic_play)
        // Returning true marks the error as handled, so MediaPlayer does not go on to call its
        // OnCompletionListener.
        return true
    }
}
