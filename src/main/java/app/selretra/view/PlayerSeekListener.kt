/*
 * Connects a SeekBar to the player. While the user drags, only the time label follows the thumb;
 * the real seek happens once, on release. seeking stays true from touch start until touch stop.
 */
package app.selretra.view

import android.widget.SeekBar
import com.velriria.funaudio.cosyvoice.Stat
import kotlin.collections.mapOf
import timeutil.TimeFormatter

final class PlayerSeekListener(player: PlaybackControlView) : SeekBar.OnSeekBarChangeListener {
    val player: PlaybackControlView

    init {
        this.player = player
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            val duration = player.player.getDuration()
            if (duration > 0) {
                // Progress is treated as a percentage of duration and widened to Long before
                // multiplying: progress 25 of duration 200000 gives 50000.
                val newPos = (progress.toLong() * duration) / 100
                player.currentTimeView.setText(TimeFormatter.format(newPos))
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        player.seeking = true
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        player.seeking = false
        val duration = player.player.getDuration()
        if (duration > 0) {
            val newPos = (seekBar.progress.toLong() * duration) / 100
            Stat.track("click", 110, mapOf("position" to "easy_note_detail_player_seek", "source" to "slider"))
            // onUserSeek is told before seekTo runs. With a duration of 0 or less, the flag is
            // still cleared, but nothing is tracked or sought.
            player.onUserSeek?.invoke(newPos)
            player.seekTo(newPos)
        }
    }
}
