/*
 * A no-argument callback for three player controls, chosen by action. 0 calls onBookmarkClick if
 * one is set. 1 tracks a click and seeks back by 15_000. Every other value tracks a click and
 * seeks forward by the same amount. Each branch returns Unit.
 */
package app.selretra.view

import com.velriria.funaudio.cosyvoice.Stat

final class PlayerControlAction(player: PlaybackControlView, action: Int) : () -> Any {
    val action: Int
    val player: PlaybackControlView

    init {
        this.action = action
        this.player = player
    }

    override fun invoke(): Any {
        val kind = action
        when (kind) {
            0 -> {
                player.onBookmarkClick?.invoke()
                return Unit
            }
            1 -> {
                Stat.track("click", 110, mapOf("position" to "easy_note_detail_player_backward"))
                player.seekBy(-15_000L)
                return Unit
            }
            else -> {
                Stat.track("click", 110, mapOf("position" to "easy_note_detail_player_forward"))
                player.seekBy(15_000L)
                return Unit
            }
        }
    }
}
