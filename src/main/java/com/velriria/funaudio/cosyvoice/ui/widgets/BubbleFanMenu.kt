/*
 * Runs a fan menu as its own panel window over the keyboard, driven through three phases. show
 * adds the window untouchable in DRAG; enterTapPhase and enableTouch clear FLAG_NOT_TOUCHABLE for
 * TAP; dismiss and release take it down. The fields showing, items, layoutParams, phase and
 * menuStartMillis are set together at the end of show and cleared together in dismiss and release,
 * so they agree whenever no call is in progress. Timed tasks are posted on one main-thread Handler
 * and removed before the menu hides, and onPointerUp turns the delete gesture's final mode into a
 * service call.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import com.velriria.funaudio.cosyvoice.FanMenuActionHandler
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService
import com.velriria.funaudio.cosyvoice.KeyPressTask
import com.velriria.funaudio.cosyvoice.ServiceActionHandler
import com.velriria.funaudio.cosyvoice.tools.Logger
import fanmenu.FanMenuActions
import geometry.ChipBounds

/**
 * Owns bubble fan-menu state and the menu window lifecycle.
 */
internal class BubbleFanMenu(
    val inputService: FunAudioInputMethodService,
    val actionDispatcher: FanMenuActionHandler,
    val overlayController: ServiceActionHandler,
    actions: FanMenuActions
) {
    /**
     * Built once per menu and reused across shows, so each show must first detach it and call
     * resetVisuals; its touch listener gets case 0 and this menu.
     */
    @JvmField
    val bubbleView = RadialMenuView(inputService).apply {
        setOnTouchListener(BubbleFanMenuTouchListener(0, this@BubbleFanMenu))
    }
    /**
     * Looked up from the service on every access rather than cached.
     */
    val windowManager: WindowManager
        get() = inputService.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * Holds the delete-gesture state that onPointerUp reads; dismiss and release stop its repeat,
     * close its popup and reset it.
     */
    val fanMenuGesture = FanMenuDeleteGesture(inputService, actions)

    /** Sector currently under the finger, -1 when none. */
    @JvmField
    var activeSector = -1

    /** Pointer id of the finger that started the delete gesture, -1 when none. */
    @JvmField
    var selectedIndex = -1
    /**
     * Removed from mainHandler by detachHandoffWindow and release.
     */
    @JvmField
    val handoffRunnable = BubbleFanMenuTask(this, 0)
    /**
     * Bound to the main looper, so every posted task runs on the thread that also changes the view
     * and the window.
     */
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Posted 10000 ms ahead by show, enterTapPhase, onPointerUp and rearmTimeout, and removed by
     * dismiss and release.
     */
    @JvmField
    val tapTimeoutRunnable = BubbleFanMenuTask(this, 1)
    /**
     * Posted 8000 ms ahead by rearmTimeout, which is 2000 ms before the tap timeout it posts at
     * the same moment.
     */
    @JvmField
    val autoLingerRunnable = BubbleFanMenuTask(this, 2)
    /**
     * Posted 260 ms after an animated dismiss starts, which is later than the 160 ms fade; removed
     * by show and release.
     */
    @JvmField
    val exitAnimRunnable = BubbleFanMenuTask(this, 3)

    /**
     * dismiss returns at once while this is false, so a second dismiss does nothing.
     */
    @JvmField
    var showing = false
    /**
     * Non-null only while the menu is shown; enableTouch needs it and dismisses the menu when it
     * is missing.
     */
    var layoutParams: WindowManager.LayoutParams? = null
    /**
     * Indexed by sector: canSelect and selectItem look items up with getOrNull, so an index
     * outside the list gives null rather than throwing.
     */
    @JvmField
    var items: List<FanMenuItem> = emptyList()
    @JvmField
    var phase: Phase = Phase.DRAG
    /**
     * uptimeMillis at show, used only to work out menuAgeMs for the logs; it is 0 while hidden.
     */
    var menuStartMillis: Long = 0L
    @JvmField
    var phaseFlipPending = false
    var anchorX = 0
    var anchorY = 0

    var handoffPending = false
    /**
     * detachHandoffWindow acts only while this is true and clears it first, so later calls do
     * nothing.
     */
    @JvmField
    var handoffWindowShown = false

    /** Cleared when the menu is released. */
    @JvmField
    var dragSession: ViewCallbackAdapter? = null

    /** Cleared when the menu is released. */
    @JvmField
    var tapSession: Runnable? = null
    val locationBuffer = IntArray(2)
    val visibleRect = Rect()
    val touchRect = Rect()

    /** Remove the bubble window only when [bubbleView] is attached. */
    fun detachView(reason: String) {
        val view = bubbleView
        // Returning here makes the method a no-op for a view that is not attached, for example
        // after an earlier detach.
        if (!view.isAttachedToWindow) return
        try {
            // removeViewImmediate takes the view off before it returns, so a show straight
            // afterwards can add it again.
            windowManager.removeViewImmediate(view)
        } catch (e: Exception) {
            Logger.e("BubbleFanMenu", "fanMenu: removeViewImmediate failed reason=$reason", e)
            // When the immediate removal throws, plain removeView is tried; a second failure is
            // only logged.
            try {
                windowManager.removeView(view)
            } catch (e2: Exception) {
                Logger.e("BubbleFanMenu", "fanMenu: removeView fallback failed reason=$reason", e2)
            }
        }
        // The method never throws; if the view is still attached, that is only logged.
        if (view.isAttachedToWindow) {
            Logger.e("BubbleFanMenu", "fanMenu: view still attached after detach reason=$reason")
        }
    }

    /**
     * Hides the menu. [animated] plays the exit animation before detaching; [deferred] only hides the view
     * and leaves it attached.
     */
    fun dismiss(reason: String, animated: Boolean, deferred: Boolean) {
        if (!showing) return
        // The old params, item count and age are read before the fields are cleared, because the
        // exit animation and the logs still need them.
        val params = layoutParams
        val itemCount = items.size
        val menuAgeMs = SystemClock.uptimeMillis() - menuStartMillis
        showing = false
        items = emptyList()
        layoutParams = null
        menuStartMillis = 0L
        // Both timeouts are removed so that neither runs against a menu that is already hidden.
        mainHandler.removeCallbacks(tapTimeoutRunnable)
        mainHandler.removeCallbacks(autoLingerRunnable)
        val gesture = fanMenuGesture
        gesture.stopRepeat()
        gesture.popup.dismissPopup()
        gesture.reset()
        phase = Phase.DRAG
        val view = bubbleView
        // The deferred path only cancels the animation and sets alpha to 0: the window stays
        // attached with unchanged flags until the next show or release detaches it.
        if (deferred) {
            view.animate().cancel()
            view.alpha = 0f
            Logger.i(
                "BubbleFanMenu",
                "fanMenu: dismiss from=true to=false reason=$reason animated=false items=$itemCount menuAgeMs=$menuAgeMs deferred=true"
            )
            overlayController.handle(reason)
            return
        }
        // The animated path needs the params read at the top of the method, since layoutParams is
        // already null by this point.
        if (animated && params != null) {
            // Makes the fading window untouchable, so touches pass through it during the 160 ms
            // fade.
            params.flags = params.flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            try {
                windowManager.updateViewLayout(view, params)
            } catch (e: Exception) {
                Logger.e("BubbleFanMenu", "fanMenu: exit-anim flag restore failed, fall back to immediate", e)
                detachView(reason)
                view.animate().cancel()
                resetVisuals()
                Logger.i(
                    "BubbleFanMenu",
                    "fanMenu: dismiss from=true to=false reason=$reason animated=false items=$itemCount menuAgeMs=$menuAgeMs"
                )
                overlayController.handle(reason)
                return
            }
            Logger.i(
                "BubbleFanMenu",
                "fanMenu: dismiss from=true to=false reason=$reason animated=true items=$itemCount menuAgeMs=$menuAgeMs"
            )
            // The controller is told before the fade starts rather than when it ends.
            overlayController.handle(reason)
            mainHandler.removeCallbacks(exitAnimRunnable)
            mainHandler.postDelayed(exitAnimRunnable, 260L)
            // Run as the end action of the fade below, with this menu and the reason.
            val endAction = UiActionRunnable(0, this, reason)
            view.animate().cancel()
            view.animate().alpha(0f).scaleX(0.85f).scaleY(0.85f).setDuration(160L)
                .setInterpolator(AccelerateInterpolator()).withEndAction(endAction).start()
            return
        }
        // Non-animated path: detach, reset the visuals, log and notify.
        detachView(reason)
        view.animate().cancel()
        resetVisuals()
        Logger.i(
            "BubbleFanMenu",
            "fanMenu: dismiss from=true to=false reason=$reason animated=false items=$itemCount menuAgeMs=$menuAgeMs"
        )
        overlayController.handle(reason)
    }

    fun detachHandoffWindow(reason: String) {
        // The pending flag is cleared even when no handoff window is shown.
        handoffPending = false
        if (!handoffWindowShown) return
        handoffWindowShown = false
        mainHandler.removeCallbacks(handoffRunnable)
        detachView(reason)
        bubbleView.animate().cancel()
        resetVisuals()
        Logger.i("BubbleFanMenu", "fanMenu: handoff window detached reason=$reason")
    }

    fun onPointerUp() {
        val gesture = fanMenuGesture
        // Mode handling runs only while the gesture is active; the selection and the timeouts are
        // updated in every case.
        if (gesture.active) {
            gesture.stopRepeat()
            val mode = gesture.mode
            val popup = gesture.popup
            val armed = popup.highlighted
            val target = gesture.direction
            val actions = gesture.actions
            val service = actions.service as FunAudioInputMethodService
            // Mode 0 deletes once only when the hold deleted nothing; mode 1, when armed, clears
            // for direction 0 and restores for direction 1; mode 2 clears when armed and shows the
            // hint with true when not; mode 3 restores when armed and shows the hint with false
            // when not; mode 4 does nothing.
            when (mode.ordinal) {
                0 -> if (!gesture.hasDeleted) {
                    service.invalidateVoiceReplacement("delete")
                    service.recordAction("perform_delete")
                    val queue = service.callbackHolder
                    // Queues KeyPressTask case 1 on the main thread through the service's
                    // callbackHolder.
                    queue.runOnMainThread(KeyPressTask(queue, 1))
                }
                1 -> if (armed) {
                    when (gesture.direction?.ordinal) {
                        null -> {}
                        // Clearing happens only when the service reports text around the cursor,
                        // so nothing is cleared in an empty field.
                        0 -> if (service.hasTextAroundCursor()) {
                            service.clearDeleteSwipe("bubble_fan")
                        }
                        1 -> service.restoreDeleteSwipe("bubble_fan")
                        else -> throw NoWhenBranchMatchedException()
                    }
                }
                2 -> if (armed) {
                    if (service.hasTextAroundCursor()) {
                        service.clearDeleteSwipe("bubble_fan")
                    }
                } else {
                    actions.showDeleteHint(true)
                }
                3 -> if (armed) {
                    service.restoreDeleteSwipe("bubble_fan")
                } else {
                    actions.showDeleteHint(false)
                }
                4 -> {}
                else -> throw NoWhenBranchMatchedException()
            }
            popup.dismissPopup()
            gesture.reset()
            Logger.i("FanMenuDeleteGesture", "fanDelete: up mode=${mode.name} armed=$armed target=${target?.name}")
        }
        activeSector = -1
        bubbleView.setSelectedIndex(-1)
        // While the menu is shown, lifting the finger restarts the 10000 ms timeout from now; in
        // AUTO, rearmTimeout also posts the linger task again.
        if (showing) {
            mainHandler.removeCallbacks(tapTimeoutRunnable)
            mainHandler.postDelayed(tapTimeoutRunnable, 10000L)
            if (phase == Phase.AUTO) {
                rearmTimeout()
            }
        }
    }

    fun enterTapPhase() {
        // The phase stays as it was if the menu is hidden or touch cannot be enabled; in the
        // second case enableTouch has already dismissed the menu.
        if (!showing || !enableTouch()) return
        phase = Phase.TAP
        mainHandler.removeCallbacks(tapTimeoutRunnable)
        mainHandler.postDelayed(tapTimeoutRunnable, 10000L)
        Logger.i("BubbleFanMenu", "fanMenu: phase from=drag to=tap timeoutMs=10000")
    }

    /**
     * Cancels every posted task and both sessions before dismissing; the cleanup after dismiss is
     * repeated because dismiss returns early when showing is already false.
     */
    fun release() {
        mainHandler.removeCallbacks(autoLingerRunnable)
        mainHandler.removeCallbacks(tapTimeoutRunnable)
        mainHandler.removeCallbacks(handoffRunnable)
        handoffPending = false
        handoffWindowShown = false
        dragSession = null
        tapSession = null
        dismiss("release", false, false)
        mainHandler.removeCallbacks(exitAnimRunnable)
        val gesture = fanMenuGesture
        gesture.stopRepeat()
        gesture.popup.dismissPopup()
        gesture.reset()
        val view = bubbleView
        view.animate().cancel()
        resetVisuals()
        // Catches a view that dismiss left attached, such as after a deferred dismiss or during an
        // exit fade.
        if (view.isAttachedToWindow) {
            detachView("release_forced")
        }
        phase = Phase.DRAG
        layoutParams = null
        showing = false
        items = emptyList()
        menuStartMillis = 0L
    }

    /**
     * Undoes the fade to alpha 0 and the 0.85 scale, so the reused view shows at full size next
     * time.
     */
    fun resetVisuals() {
        bubbleView.alpha = 1f
        bubbleView.scaleX = 1f
        bubbleView.scaleY = 1f
        bubbleView.setSelectedIndex(-1)
    }

    /** Whether releasing over [sector] selects it; item 4 is excluded. */
    fun canSelect(sector: Int): Boolean {
        if (!showing) return false
        if (!bubbleView.setSelectedIndex(sector)) return false
        return items.getOrNull(sector)?.index != 4
    }

    fun selectItem(sector: Int) {
        val item = items.getOrNull(sector)
        // A disabled item is ignored and the menu stays open.
        if (item != null && !item.enabled) return
        if (item == null) {
            Logger.w("BubbleFanMenu", "fanMenu: select skipped cause=index_out_of_range index=$sector items=${items.size}")
            dismiss("tap_miss", false, false)
            return
        }
        val keyIndex = item.index
        // Item 4 goes to the dispatcher with a case-1 callback for this item, and the menu is not
        // dismissed here.
        if (keyIndex == 4) {
            actionDispatcher.onAction(keyIndex, 0, UiActionRunnable(1, this, item))
            return
        }

        Logger.i("BubbleFanMenu", "fanMenu: select item=$keyIndex payload=0 phase=${phase.name.lowercase()}")
        // Every other item is dispatched with payload 0, and then the menu is closed.
        actionDispatcher.onAction(keyIndex, 0, null)
        dismiss("select", false, false)
    }

    fun enableTouch(): Boolean {
        val params = layoutParams ?: run {
            Logger.e("BubbleFanMenu", "fanMenu: phase flip skipped cause=no_params")
            dismiss("phase_flip_failed", false, false)
            return false
        }
        val from = phase.name.lowercase()
        // Clears only the untouchable bit: starting from NOT_TOUCHABLE, NOT_FOCUSABLE and
        // LAYOUT_IN_SCREEN, only NOT_FOCUSABLE and LAYOUT_IN_SCREEN remain.
        params.flags = params.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE.inv()
        try {
            windowManager.updateViewLayout(bubbleView, params)
        } catch (e: Exception) {
            Logger.e("BubbleFanMenu", "fanMenu: updateViewLayout failed", e)
            dismiss("phase_flip_failed", false, false)
            return false
        }
        Logger.i("BubbleFanMenu", "fanMenu: touchable from=false to=true phase=$from")
        return true
    }

    fun rearmTimeout() {
        // Acts only while the menu is shown in AUTO; otherwise it just logs the skip.
        if (!showing || phase != Phase.AUTO) {
            Logger.i("BubbleFanMenu", "fanMenu: rearm skipped cause=not_auto showing=$showing phase=${phase.name.lowercase()}")
            return
        }
        val timeoutMs = maxOf(10000L, 10000L)
        mainHandler.removeCallbacks(autoLingerRunnable)
        mainHandler.postDelayed(autoLingerRunnable, 8000L)
        mainHandler.removeCallbacks(tapTimeoutRunnable)
        mainHandler.postDelayed(tapTimeoutRunnable, timeoutMs)
        val nowMs = SystemClock.uptimeMillis()
        Logger.i("BubbleFanMenu", "fanMenu: rearm lingerMs=8000 timeoutMs=$timeoutMs menuAgeMs=${nowMs - menuStartMillis}")
    }

    /**
     * Shows [list] fanned out as [chips] in a window of [width] x [height] over the screen, in the
     * drag phase: untouchable, so the finger that opened it stays on the bubble. [token] is the
     * keyboard window's.
     */
    fun show(list: List<FanMenuItem>, chips: ChipBounds, token: IBinder?, width: Int, height: Int) {
        // Clears every leftover first: a shown menu, a handoff window, a pending exit task, a
        // running fade and a view that a deferred dismiss left attached.
        if (showing) dismiss("reshow", false, false)
        detachHandoffWindow("reshow")
        mainHandler.removeCallbacks(exitAnimRunnable)
        val view = bubbleView
        view.animate().cancel()
        detachView("reshow")
        resetVisuals()
        view.setItems(list)
        view.layout = chips
        view.boundsWidth = width
        view.boundsHeight = height
        // The window starts untouchable and not focusable, so the finger that opened it stays with
        // the view below and the keyboard keeps input focus.
        val params = WindowManager.LayoutParams(
            width, height, WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT
        )
        // TOP or START places the window's origin at the top-left corner of the screen.
        params.gravity = Gravity.TOP or Gravity.START
        // A panel window needs the token of the window it is attached to; here that is the
        // caller's token.
        params.token = token
        // State is set only after addView returns, so if addView throws the menu still counts as
        // hidden.
        windowManager.addView(view, params)
        items = list
        layoutParams = params
        showing = true
        phase = Phase.DRAG
        menuStartMillis = SystemClock.uptimeMillis()
        // Starts the 10000 ms timeout for the new menu.
        mainHandler.postDelayed(tapTimeoutRunnable, 10000L)
        Logger.i("BubbleFanMenu", "fanMenu: show items=${list.size} phase=drag")
    }

    /**
     * show starts in DRAG, enterTapPhase moves to TAP, and rearmTimeout only acts in AUTO.
     */
    enum class Phase {
        DRAG,
        TAP,
        AUTO,
    }
}
