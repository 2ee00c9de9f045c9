/*
 * Keeps at most one MediaPlayer and drives it through a State that only setState writes. prepare
 * releases the old player, moves IDLE to LOADING and starts an asynchronous load. The prepared and
 * completion listeners then call back into setState and the bound view, and the catch path sets
 * FAILED. The view, positionMs, autoPlay and the progress task are shared with those listeners.
 * Seeking and reading the duration need a prepared player: before one exists they do nothing or
 * return 0.
 */
package com.velriria.funaudio.cosyvoice.selretra

import android.content.Context
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger
import app.brabetix.DispatchTask
import app.tasks.PlatformHelper
import app.selretra.view.PlaybackControlView

/**
 * Plays an SelreTra recording through MediaPlayer and reports state changes to the bound playback view.
 */
class SelreTraPlayer(val context: Context?) {
    /** Player state */
    enum class State {
        /**
         * Playback lifecycle. COMPLETED and FAILED are the end states of one load.
         */
        IDLE,
        LOADING,
        READY,
        PLAYING,
        PAUSED,
        COMPLETED,
        FAILED
    }

    val mainHandler = Handler(Looper.getMainLooper())
    var view: PlaybackControlView? = null

    /**
     * Replaced on each prepare; null before the first one or after a prepare that threw.
     */
    var mediaPlayer: MediaPlayer? = null
    var progressTask: DispatchTask? = null

    /**
     * Public to read; setState is the only writer, so every change also reaches the view.
     */
    var state: State = State.IDLE
        private set
    /**
     * Resume point in ms: prepare resets it to 0, and the prepared listener seeks to it and shows
     * it on the view.
     */
    var positionMs: Long = 0L
    var playbackSpeed: Float = 1.0f
    var isPrepared: Boolean = false
    /** Set when a stopped player is prepared again: it plays on from [positionMs] once ready. */
    var autoPlay: Boolean = false

    fun prepare(audioUrl: String) {
        // Any previous player is released before a new one is built, so one instance never holds
        // two.
        cancelProgressTask()
        mediaPlayer?.release()
        mediaPlayer = null
        positionMs = 0L
        isPrepared = false
        // The view sees IDLE and then LOADING on every prepare.
        setState(State.IDLE)

        isPrepared = false
        setState(State.LOADING)

        try {
            val mp = MediaPlayer()
            mp.setDataSource(audioUrl)
            // The partial wake lock keeps the CPU awake while it plays; with no context it is not
            // set.
            context?.let { mp.setWakeMode(it, PowerManager.PARTIAL_WAKE_LOCK) }
            mp.setOnPreparedListener(SelreTraPlayerPreparedListener(this))
            mp.setOnCompletionListener(SelreTraPlayerCompletionListener(this))
            mp.setOnErrorListener(SelreTraPlayerErrorListener(this))
            // Returns at once; the state stays LOADING until the prepared listener sets READY.
            mp.prepareAsync()
            // Assigned only after setup succeeds. On an exception mediaPlayer stays null and the
            // state is FAILED.
            mediaPlayer = mp
        } catch (e: Exception) {
            Logger.e("SelreTraPlayer", "prepare failed: ${e.message}")
            setState(State.FAILED)
            view?.let {
                it.playButton.setImageResource(R.drawable.ic_play)
            }
        }
    }

    /**
     * The positionMs parameter shadows the field, which stays unchanged; with no player the seek
     * is skipped but COMPLETED still turns PAUSED.
     */
    fun seekTo(positionMs: Long) {
        // API 26 and later go through the helper. Older APIs take an Int, so positions past
        // 2,147,483,647 ms (about 24.8 days) do not fit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mediaPlayer?.let { PlatformHelper.seekClosest(it, positionMs) }
        } else {
            mediaPlayer?.seekTo(positionMs.toInt())
        }
        // Seeking moves COMPLETED to PAUSED, and other states are kept.
        if (state == State.COMPLETED) setState(State.PAUSED)
    }

    fun getDuration(): Int {
        // Duration is read only after the player has reached READY, and any exception yields 0.
        if (state !in listOf(State.READY, State.PLAYING, State.PAUSED, State.COMPLETED)) return 0
        // Example: in PAUSED with a player it returns that player's duration; with a null player
        // it returns 0.
        return runCatching { mediaPlayer?.duration ?: 0 }.getOrDefault(0)
    }

    /** Shows the current state on the bound view again. */
    fun updateUI() {
        view?.onStateChanged(state)
    }

    /** The rate applies at once while playing, else when playback starts. */
    fun setSpeed(speed: Float) {
        playbackSpeed = speed
        if (state == State.PLAYING) applySpeed()
    }

    private fun applySpeed() {
        mediaPlayer?.playbackParams = PlaybackParams().setSpeed(playbackSpeed)
    }

    /**
     * Also called by the prepared and completion listeners; the view is told even when the state
     * does not change.
     */
    internal fun setState(s: State) {
        state = s
        if (s == State.PLAYING && playbackSpeed != 1.0f) applySpeed()
        // The state field is set first and view errors are ignored, so a failing view never undoes
        // the change.
        runCatching { view?.onStateChanged(s) }
    }

    /**
     * Callbacks are removed from mainHandler only, so the task must have been posted there; with
     * none pending this just sets null.
     */
    internal fun cancelProgressTask() {
        progressTask?.let { mainHandler.removeCallbacks(it) }
        progressTask = null
    }
}
