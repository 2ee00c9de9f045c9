/*
 * Handles clicks on the player's buttons by reaching into PlaybackControlView's SelreTraPlayer and
 * driving its MediaPlayer, state, UI refresh and progress task directly.
 */
package app.selretra.view

import android.view.View
import app.brabetix.DispatchTask
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.selretra.SelreTraPlayer
import com.velriria.funaudio.cosyvoice.tools.Logger

/**
 * PlaybackControlView 按钮点击监听器：
 * action 为 0 时根据当前播放状态切换 播放/暂停，其他 action 触发 onRateClick。
 */
class PlayerClickListener(player: PlaybackControlView, action: Int) : View.OnClickListener {
    val action: Int
    val player: PlaybackControlView

    init {
        this.action = action
        this.player = player
    }

    override fun onClick(click: View) {
        when (action) {
            0 -> {
                // The ordinals are matched by number, so reordering SelreTraPlayer.State changes
                // this mapping.
                when (player.player.state.ordinal) {
                    // The pause click is tracked before any check, so it is recorded even if
                    // nothing changes. Pausing happens only when the state is also identical to
                    // PLAYING.
                    3 -> {
                        Stat.track("click", 110, mapOf("position" to "easy_note_detail_player_pause"))
                        val p = player.player
                        if (p.state === SelreTraPlayer.State.PLAYING) {
                            p.mediaPlayer?.pause()
                            p.setState(SelreTraPlayer.State.PAUSED)
                            p.updateUI()
                        }
                    }
                    2, 4, 5 -> {
                        // The resume click is also tracked first. After that, nothing at all
                        // happens when mediaPlayer is null: no state change and no log.
                        Stat.track("click", 110, mapOf("position" to "easy_note_detail_player_play"))
                        val p2 = player.player
                        val player = p2.mediaPlayer
                        if (player != null) {
                            val ordinal = p2.state.ordinal
                            if (ordinal == 2 || ordinal == 4 || ordinal == 5) {
                                // A finished track restarts from position 0 instead of resuming at
                                // its end.
                                if (p2.state === SelreTraPlayer.State.COMPLETED) {
                                    player.seekTo(0)
                                }
                                player.start()
                                p2.setState(SelreTraPlayer.State.PLAYING)
                                p2.updateUI()
                                val mp = p2.mediaPlayer
                                // Pushes one progress update right away, so the view does not wait
                                // for the first scheduled tick.
                                if (mp != null && p2.state === SelreTraPlayer.State.PLAYING) {
                                    p2.view?.onProgress(mp.currentPosition, mp.duration)
                                }
                                // The new DispatchTask is stored in progressTask before it is
                                // posted on mainHandler with a 250 ms delay.
                                val task = DispatchTask(20, p2)
                                p2.progressTask = task
                                p2.mainHandler.postDelayed(task, 250L)
                            } else {
                                Logger.w("SelreTraPlayer", "play: rejected, state=" + p2.state)
                            }
                        }
                    }
                }
                return
            }
            else -> {
                // Any action other than 0 just calls onRateClick; when no callback is set, the
                // click does nothing.
                val cb = player.onRateClick
                cb?.invoke()
                return
            }
        }
    }
}
