/*
 * Shows, places and removes a floating timer bar over the main screen's content view, depending on
 * the shared recording state. The constructor builds the bar and its callbacks and registers them
 * with SelreTraHolder. syncState reads the current state and either attaches and positions the bar
 * or calls hide. release undoes the registrations and then hides the bar. The bar's last position,
 * and whether it has been placed before, are kept in FloatingBarState, so they outlast any one
 * instance.
 */
package app.ui

import android.view.View
import android.view.ViewGroup
import app.selretra.view.PipTimerView
import com.velriria.funaudio.cosyvoice.AudioRecordBridge
import com.velriria.funaudio.cosyvoice.VolumeListener
import com.velriria.funaudio.cosyvoice.selretra.FloatingBarState
import com.velriria.funaudio.cosyvoice.selretra.RecordingStateListener
import com.velriria.funaudio.cosyvoice.selretra.RightAlignLayoutListener
import com.velriria.funaudio.cosyvoice.selretra.SelreTraHolder
import com.velriria.funaudio.cosyvoice.selretra.SelreTraService.RecordingState
import com.velriria.funaudio.cosyvoice.selretra.StartRecordActivityTask
import com.velriria.funaudio.cosyvoice.selretra.ViewPostCallback
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.MainActivity

/**
 * (Build copy: only the floating recording bar on MainActivity; the merged class's other roles are
 * in the full file in src/pending.)
 */
class HistoryDetailBinding {

    companion object {

        /**
         * Each constructor call overwrites this. release clears it only when it still points at
         * the releasing instance, so releasing an older instance leaves a newer one in place.
         */
        @JvmField
        var lastInstance: HistoryDetailBinding? = null
    }

    /**
     * These are set once in the constructor. first holds the activity, second the PipTimerView,
     * third the volume callback given to AudioRecordBridge, and fourth the listener passed to
     * addListener.
     */
    @JvmField
    val first: Any?

    @JvmField
    val second: Any?

    @JvmField
    val third: Any?

    @JvmField
    val fourth: Any?

    @JvmField
    var fifth: Any? = null

    /** The main screen hosting the bar. */
    val activity get() = first

    /** The bar. */
    val pipView get() = second

    /**
     * Floating-bar variant. fourth is registered for the state and fifth for the timer ticks, and
     * the last one built is kept in lastInstance.
     */
    constructor(activity: MainActivity) {
        first = activity
        second = PipTimerView(activity)
        // hide and syncState cast third to VolumeListener, so the object stored here must
        // implement that interface or those casts throw.
        third = ViewPostCallback(this)
        fourth = RecordingStateListener(this, 0)
        val observer = RecordingStateListener(this, 1)
        fifth = observer
        lastInstance = this
        (second as View).id = View.generateViewId()
        (second as PipTimerView).setOnTapRestore(StartRecordActivityTask(this, 0))
        (second as PipTimerView).setOnTapExpandPip(StartRecordActivityTask(this, 1))
        // fourth goes through addListener and fifth goes into pendingEvents. release removes each
        // one from the same place, so the two registrations must stay paired.
        SelreTraHolder.addListener(fourth as RecordingStateListener)
        SelreTraHolder.pendingEvents.add(observer)
    }

    /** Unregisters the bar's listeners and takes it off the screen. */
    fun release() {
        SelreTraHolder.removeListener(fourth as RecordingStateListener)
        SelreTraHolder.pendingEvents.remove(fifth)
        if (lastInstance === this) lastInstance = null
        hide()
    }

    fun hide() {
        val view = second as PipTimerView
        // A bar with no parent is left alone. hide can therefore run repeatedly, including from
        // release, without overwriting the saved position or touching the volume callback.
        if (view.parent == null) return

        // The position is saved before removal so that syncState can restore the bar in the same
        // place.
        FloatingBarState.lastX = view.x
        FloatingBarState.lastY = view.y

        (view.parent as? ViewGroup)?.removeView(view)

        // When no bridge is registered, the removal is skipped.
        AudioRecordBridge.registeredBridge
            ?.removeVolumeCallback(third as VolumeListener)

        Logger.i("FloatingBarCtrl", "hide")
    }

    fun syncState() {
        val tag = "FloatingBarCtrl"

        Logger.i(
            tag,
            "syncState: state=${SelreTraHolder.state()} controller=${hashCode()}"
        )

        val state = SelreTraHolder.state()
        // Ordinals 1 through 4 keep the bar in play, and every other ordinal, including 0, hides
        // it.
        when (state.ordinal) {
            1, 2, 3, 4 -> {
                val bar = second as PipTimerView
                // Elapsed time falls back to 0 when no service is current, so the bar still shows
                // a value.
                bar.updateTime(SelreTraHolder.currentService?.recordedSeconds ?: 0L)

                // While pipActive is set, the bar is removed, but setWaveActive below still runs
                // on the detached view.
                if (FloatingBarState.pipActive) {
                    Logger.i(tag, "show skipped: cause=pip_active")
                    hide()
                } else {
                    val activity = first as MainActivity
                    val content = activity.window.decorView
                        .findViewById<ViewGroup>(android.R.id.content)

                    bar.visibility = View.VISIBLE

                    // Attaching, adding the volume callback and positioning run only when the bar
                    // has no parent. Repeated syncState calls on a shown bar only refresh its
                    // time, visibility and wave.
                    if (bar.parent == null) {
                        content.addView(bar)
                        bar.bringToFront()

                        AudioRecordBridge.registeredBridge
                            ?.addVolumeCallback(third as VolumeListener)

                        val density = activity.resources.displayMetrics.density
                        Logger.i(tag, "show: content.width=${content.width} density=$density bar.width=${bar.width}")

                        // After the first placement, the bar returns to the coordinates that hide
                        // last stored.
                        if (FloatingBarState.positioned) {
                            bar.alpha = 1f
                            bar.x = FloatingBarState.lastX
                            bar.y = FloatingBarState.lastY
                        } else {
                            // The first placement is 12 dp from the right edge and 164 dp from the
                            // top. For example, density 3 gives a 36 px margin and y = 492 px.
                            val margin = 12f * density
                            bar.y = 164f * density
                            FloatingBarState.positioned = true
                            // The bar stays transparent until its x is set, either by the layout
                            // listener or by the branch below.
                            bar.alpha = 0f

                            // Before a layout pass finishes, bar.width is not final, so right
                            // alignment is handed to RightAlignLayoutListener.
                            if (!bar.isLaidOut || bar.isLayoutRequested) {
                                bar.addOnLayoutChangeListener(RightAlignLayoutListener(this, content, margin))
                            } else {
                                // For example, content 1080 px, margin 36 and bar 300 give x =
                                // 744. A bar wider than the content minus the margin would give a
                                // negative x, which is clamped to 0.
                                var targetX = content.width - margin - bar.width
                                if (targetX < 0f) targetX = 0f
                                bar.x = targetX
                                bar.alpha = 1f
                            }
                        }
                    }
                }

                // The dot is lit and the wave animates only while recording or connecting.
                bar.setWaveActive(
                    state == RecordingState.RECORDING ||
                            state == RecordingState.CONNECTING
                )
            }

            else -> hide()
        }
    }
}
