/*
 * Lays out the controls in one row and binds them to a SelreTraPlayer, which gets a reference back
 * to this view. Progress flows from the player through onProgress to the slider, the time texts
 * and playbackListener. User actions flow through the listener and action classes into seekTo,
 * seekBy and setRate. The slider holds a percentage of the duration, not milliseconds.
 */
package app.selretra.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import app.common.RateFormatter
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.selretra.SelreTraPlayer
import timeutil.TimeFormatter

/**
 * The record detail's player bar: play / pause, 15 s back and forward, the position slider
 * (0..100), the played and total time of the record's audio, its playback rate and its markers.
 */
class PlaybackControlView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    val player = SelreTraPlayer(context)
    val playButton = ImageView(context)
    val backwardButton = TextView(context)
    val forwardButton = TextView(context)
    val currentTimeView = TextView(context)
    val durationView = TextView(context)
    val seekBar = SeekBar(context)
    val rateButton = TextView(context)
    val bookmarkButton = TextView(context)

    /** The record's audio the player was last given. */
    var audioUrl = ""
    /** Set while the user drags the slider, so progress ticks leave it alone. */
    var seeking = false
    var onUserSeek: ((Long) -> Unit)? = null
    var onRateClick: (() -> Unit)? = null
    var onBookmarkClick: (() -> Unit)? = null
    /** Hears each shown position and the duration (ms), played or sought to. */
    var playbackListener: ((Long, Long) -> Unit)? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val pad = (8 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        // The player reaches back into this view through this field to report state and progress.
        player.view = this
        playButton.setImageResource(R.drawable.ic_play)
        playButton.contentDescription = context.getString(R.string.player_play)
        // Click handlers are small objects told apart by an index; their behaviour lives in those
        // classes.
        playButton.setOnClickListener(PlayerClickListener(this, 0))
        backwardButton.setText(R.string.player_backward)
        // Each click builds a new PlayerControlAction and runs it at once.
        backwardButton.setOnClickListener { PlayerControlAction(this, 1).invoke() }
        forwardButton.setText(R.string.player_forward)
        forwardButton.setOnClickListener { PlayerControlAction(this, 2).invoke() }
        // Shows the player's starting speed.
        rateButton.text = RateFormatter.formatSpeed(player.playbackSpeed)
        rateButton.setOnClickListener(PlayerClickListener(this, 1))
        bookmarkButton.setText(R.string.player_bookmark)
        bookmarkButton.setOnClickListener { PlayerControlAction(this, 0).invoke() }
        seekBar.max = 100
        seekBar.setOnSeekBarChangeListener(PlayerSeekListener(this))
        for (v in listOf(backwardButton, forwardButton, currentTimeView, durationView, rateButton, bookmarkButton)) v.setPadding(pad / 2, 0, pad / 2, 0)
        addView(playButton)
        addView(backwardButton)
        addView(currentTimeView)
        // Zero width with weight 1: the slider takes all the space the other items leave.
        addView(seekBar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(durationView)
        addView(forwardButton)
        addView(rateButton)
        addView(bookmarkButton)
        // The starting state: slider at 0 and both times shown as 0, before any audio is loaded.
        onProgress(0, 0)
    }

    fun seekTo(positionMs: Long) {
        player.seekTo(positionMs)
        // Stored too, so getCurrentPositionMs has a value before the audio is loaded.
        player.positionMs = positionMs
        // Updates the slider and texts at once instead of waiting for the next progress tick.
        onProgress(positionMs.toInt(), player.getDuration())
    }

    /** Moves by [deltaMs] within the audio; nothing before the audio is loaded. */
    fun seekBy(deltaMs: Long) {
        // Example: duration 60000 at 55000 ms, +15000 gives 70000, clamped to 60000; -15000 from
        // 5000 ms clamps to 0.
        val duration = player.getDuration().toLong()
        val mp = player.mediaPlayer ?: return
        // A duration of zero or less means nothing is loaded, so the jump is ignored.
        if (duration <= 0) return
        seekTo((mp.currentPosition + deltaMs).coerceIn(0, duration))
    }

    fun getCurrentRate(): Float = player.playbackSpeed

    /** The marker entry is off while the transcript is edited. */
    fun setBookmarkEnabled(enabled: Boolean) {
        bookmarkButton.isEnabled = enabled
    }

    /** The played position; before the audio is loaded, the one last sought to. */
    fun getCurrentPositionMs(): Long = player.mediaPlayer?.takeIf { player.getDuration() > 0 }?.currentPosition?.toLong() ?: player.positionMs

    /** Plays at [rate] from now on; the rate entry shows it. */
    fun setRate(rate: Float) {
        player.setSpeed(rate)
        rateButton.text = RateFormatter.formatSpeed(rate)
    }

    fun onStateChanged(state: SelreTraPlayer.State) {
        // Every state other than PLAYING shows the play icon.
        val playing = state == SelreTraPlayer.State.PLAYING
        playButton.setImageResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play)
        playButton.contentDescription = context.getString(if (playing) R.string.player_pause else R.string.player_play)
    }

    fun onProgress(positionMs: Int, durationMs: Int) {
        // Multiplies as Long so 30,000,000 × 100 cannot overflow Int. Example: 30000 of 120000 ms
        // gives 25. The slider is left alone while it is dragged, and a zero duration shows 0.
        if (!seeking) seekBar.progress = if (durationMs > 0) (positionMs.toLong() * 100 / durationMs).toInt() else 0
        currentTimeView.text = TimeFormatter.format(positionMs.toLong())
        durationView.text = TimeFormatter.format(durationMs.toLong())
        // Receives the same values just shown, on every tick and every seek.
        playbackListener?.invoke(positionMs.toLong(), durationMs.toLong())
    }
}
