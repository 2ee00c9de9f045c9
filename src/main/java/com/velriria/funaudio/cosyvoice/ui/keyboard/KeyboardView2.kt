/*
 * Draws a keyboard and turns touches into key actions. computeLayout asks KeyboardEngine for a
 * geometry that fits the view's size and layoutKind. That geometry holds eight floats per key,
 * starting with left, top, right and bottom, and five meta ints per key, where index 3 marks a
 * function key. onTouchEvent sends backspace touches to the delete handler, turns horizontal
 * slides into page drags and space-bar slides into caret moves, and passes a plain release to
 * onKey, which calls the InputController. onDraw reads the shift state, the enter key's label,
 * look and enabled flag, and the bubble index, so the setters for these invalidate the view.
 */
package com.velriria.funaudio.cosyvoice.ui.keyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.InputController
import com.velriria.funaudio.cosyvoice.KeyboardEngine
import com.velriria.funaudio.cosyvoice.KeyboardGeometry
import com.velriria.funaudio.cosyvoice.ui.SettingsLambda
import haptics.HapticState

/**
 * The self-drawn keyboard: its keys are the layout that [KeyboardEngine.computeLayout] gives for
 * the view's size; a touch is hit-tested by the engine and the key goes to the input controller.
 */
class KeyboardView2(context: Context) : View(context) {

    /**
     * While null, a released key does nothing; onKey returns at once.
     */
    @JvmField
    var controller: InputController? = null

    /** The service that shows the keyboard ([listeners.ActivityListener]). */
    @JvmField
    var host: KeyboardHost? = null

    /**
     * While null, nothing but the background is drawn, touches are refused, and getKeyRect returns
     * null.
     */
    @JvmField
    var activeGeometry: KeyboardGeometry? = null

    @JvmField
    var shiftState = ShiftState.LOWERCASE

    /**
     * The uptime of the last shift tap, compared with DOUBLE_TAP_MS to detect a double tap.
     */
    @JvmField
    var lastShiftTapTime = 0L

    /**
     * The key under the finger since the touch went down, or -1; it is drawn in a darker grey.
     */
    @JvmField
    var touchedKeyIndex = -1

    /** The shift key is held; a hold past the long-press timeout ([DispatchRunnable] kind 2) locks caps. */
    @JvmField
    var shiftKeyDown = false

    /**
     * When true, releasing the shift key is not counted as a tap (see onKey).
     */
    @JvmField
    var shiftLongPressed = false

    /** The shift of the number and symbol layouts. */
    @JvmField
    var alternateShifted = false

    @JvmField
    var alternateLocked = false

    /**
     * Posted when the shift key goes down; removed by endPress or when a page drag begins.
     */
    private val shiftLongPress = DispatchRunnable(2, this)

    /**
     * A finger sliding along the space bar moves the caret a step each [SPACE_STEP_DP], up or down by arrow keys
     * ([com.velriria.funaudio.cosyvoice.ui.SettingsLambda]); its release types no space.
     */
    @JvmField
    var swipeLocked = false

    /**
     * Set where the finger went down, then moved on by whole steps during a space slide; page
     * drags measure their offset from it as well.
     */
    private var spaceAnchorX = 0f

    private var spaceAnchorY = 0f

    /** 1 while the number layout shows. */
    @JvmField
    var numberState = 0

    /** The layout shown: [LAYOUT_QWERTY], [LAYOUT_T9], [LAYOUT_NUMBER] or [LAYOUT_SYMBOL]. */
    @JvmField
    var layoutKind = LAYOUT_QWERTY

    /** The letters' layout that `abc` returns to: [LAYOUT_QWERTY] or [LAYOUT_T9]. */
    @JvmField
    var baseLayout = LAYOUT_QWERTY

    /** The enter key's label, from the editor's action; the layout's own while null. */
    @JvmField
    var returnKeyLabel: String? = null

    /** The enter key's look: 1 submit or done, 2 go, search or send (accented), 3 next, 0 plain. */
    @JvmField
    var returnKeyState = 0

    /** A resting enter key is drawn faded and runs nothing. */
    @JvmField
    var returnKeyEnabled = true

    /** The key whose press bubble shows (the key bubble setting), or -1. */
    @JvmField
    var bubbleKeyIndex = -1

    /** A view over the delete key (laid out by the container), the anchor of its capsule. */
    @JvmField
    var deleteSwipeAnchor: View? = null

    /**
     * The delete key's gestures, as the voice panel's: a tap deletes, a hold repeats, a swipe up
     * over the capsule clears the text before the caret and down restores it.
     */
    private val deleteSwipeHandler = DeleteKeySwipeHandler(
        context,
        { KeyboardSupplier(this, 5).invoke() },
        { KeyboardSupplier(this, 1).invoke() },
        { KeyboardSupplier(this, 2).invoke() },
        { KeyboardCallback(this, 1).onValue(it) },
        { KeyboardSupplier(this, 3).invoke() as Boolean },
        { KeyboardSupplier(this, 4).invoke() },
        null,
        null,
        { KeyboardSupplier(this, 0).invoke() }
    )

    /** The touch started on the delete key; its events go to [deleteSwipeHandler]. */
    private var deleteTouch = false

    /** The finger on the keys by pointer id; it drags once it slides along the space bar. */
    @JvmField
    val touchStates = HashMap<Int, TouchState>()

    /**
     * State kept per pointer. Only the pointer at index 0 is ever stored, and endPress clears them
     * all.
     */
    class TouchState {
        @JvmField
        var dragging = false
    }

    /** A slide across the keys (not along the space bar) drags the page; its horizontal offset. */
    @JvmField
    var dragActive = false
    /**
     * The horizontal distance from the down point while a page drag runs; it goes back to 0 when
     * the drag ends or is cancelled.
     */
    @JvmField
    var dragOffset = 0f

    /** Told of the page drag as it moves (false) and when the finger lifts (true). */
    @JvmField
    var pageDragListener: ((Boolean) -> Unit)? = null

    /** The delete key's gesture is in progress. */
    val gestureInProgress: Boolean
        get() = deleteTouch

    /** Whether the keyboard is shown (the expanded candidate grid hides it). */
    val isActive: Boolean
        get() = visibility == VISIBLE

    /** Whether the number or symbol layout shows. */
    val alternateLayout: Boolean
        get() = layoutKind != baseLayout

    /**
     * One paint serves the keys, the labels and the bubble. Centre alignment makes drawText's x
     * the label's centre.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val rect = RectF()

    /**
     * Any change of size rebuilds the key layout for the new size.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = computeLayout()

    /** Told after each layout, for the views placed over keys (the T9 sidebar). */
    @JvmField
    var onLayoutChanged: Runnable? = null

    fun computeLayout() {
        // The previous geometry's dispatchToEngine is called before the geometry is replaced.
        activeGeometry?.dispatchToEngine()
        val dpi = resources.displayMetrics.densityDpi
        // The layout kind goes to the engine as a float in the options array.
        activeGeometry = KeyboardEngine.computeLayout(width, height, dpi, height / 4, 0f, 0f, 0f, floatArrayOf(layoutKind.toFloat()))
        invalidate()
        // Runs after invalidate, so overlays can read the new key rectangles from getKeyRect.
        onLayoutChanged?.run()
    }

    /** The bounds of the keys with [code] together, or null when the layout has none. */
    fun getKeyRect(code: Int): RectF? {
        val g = activeGeometry ?: return null
        var out: RectF? = null
        for (i in 0 until g.keyCount) {
            if (g.getKeyCode(i) != code) continue
            // Each key's first four floats are its bounds. Keys that share a code are merged: keys
            // spanning x 0..100 and 100..200 give one rectangle spanning 0..200.
            val r = RectF(g.geometry[i * 8], g.geometry[i * 8 + 1], g.geometry[i * 8 + 2], g.geometry[i * 8 + 3])
            if (out == null) out = r else out.union(r)
        }
        return out
    }

    fun switchLayout(kind: Int) {
        // The letters' layout is remembered even when the call changes nothing else.
        if (kind == LAYOUT_QWERTY || kind == LAYOUT_T9) baseLayout = kind
        // The early return needs a geometry, so the first call always builds one.
        if (kind == layoutKind && activeGeometry != null) return
        layoutKind = kind
        numberState = if (kind == LAYOUT_NUMBER) 1 else 0
        computeLayout()
    }

    fun setReturnKeyLabel(label: String) {
        returnKeyLabel = label
        invalidate()
    }

    fun setReturnKeyState(state: Int) {
        returnKeyState = state
        invalidate()
    }

    fun setReturnKeyEnabled(enabled: Boolean) {
        returnKeyEnabled = enabled
        invalidate()
    }

    /** The label a key shows, upper case while shifted. */
    fun keyLabel(index: Int): String {
        val g = activeGeometry ?: return ""
        val label = g.labels[index]
        // The enter key shows the editor's label when one is set, whatever the shift state.
        if (g.getKeyCode(index) == InputController.KEY_ENTER) return returnKeyLabel ?: label
        // Only one-character labels change case: "q" becomes "Q", while "abc" stays as it is.
        return if (shiftState != ShiftState.LOWERCASE && label.length == 1) label.uppercase() else label
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.rgb(0xD1, 0xD4, 0xDA))
        val g = activeGeometry ?: return
        // Keys are inset by 3 dp on each side and get corner radii of 6 dp.
        val pad = resources.displayMetrics.density * 3
        for (i in 0 until g.keyCount) {
            val label = keyLabel(i)
            // Labels longer than three characters use 13 dp text; all others use 18 dp.
            paint.textSize = resources.displayMetrics.density * if (label.length > 3) 13 else 18
            rect.set(g.geometry[i * 8] + pad, g.geometry[i * 8 + 1] + pad, g.geometry[i * 8 + 2] - pad, g.geometry[i * 8 + 3] - pad)
            val function = g.meta[i * 5 + 3] != 0
            val enter = g.getKeyCode(i) == InputController.KEY_ENTER
            val accented = g.getKeyCode(i) == KEY_SHIFT && shiftState != ShiftState.LOWERCASE ||
                enter && (returnKeyState == 1 || returnKeyState == 2)
            // The pressed colour wins over the accent, and the accent wins over the function-key
            // grey.
            paint.color = when {
                i == touchedKeyIndex -> Color.rgb(0x9E, 0xA4, 0xAE)
                accented -> Color.rgb(0x33, 0x77, 0xEE)
                function -> Color.rgb(0xAB, 0xB1, 0xBA)
                else -> Color.WHITE
            }
            canvas.drawRoundRect(rect, pad * 2, pad * 2, paint)
            paint.color = if (accented) Color.WHITE else Color.BLACK
            // The fade lasts for this label only, because setting the colour on the next key sets
            // an opaque alpha again.
            if (enter && !returnKeyEnabled) paint.alpha = 0x60
            // Setting the baseline at centerY minus half of (descent + ascent) centres the text
            // vertically in the key.
            canvas.drawText(label, rect.centerX(), rect.centerY() - (paint.descent() + paint.ascent()) / 2, paint)
        }
        val i = bubbleKeyIndex
        if (i < 0) return
        // The pressed key's label, enlarged in a bubble over the key.
        val w = g.geometry[i * 8 + 2] - g.geometry[i * 8]
        val h = g.geometry[i * 8 + 3] - g.geometry[i * 8 + 1]
        // The bubble sits one key height above the key, clamped at the top of the view. It is 15%
        // wider on each side and 1.4 keys tall: a key at x 100..200 and y 300..380 gives x 85..215
        // and y 220..332.
        val top = maxOf(0f, g.geometry[i * 8 + 1] - h)
        rect.set(g.geometry[i * 8] - w * 0.15f, top, g.geometry[i * 8 + 2] + w * 0.15f, top + h * 1.4f)
        paint.color = Color.WHITE
        canvas.drawRoundRect(rect, pad * 2, pad * 2, paint)
        paint.color = Color.BLACK
        paint.textSize = resources.displayMetrics.density * 28
        canvas.drawText(keyLabel(i), rect.centerX(), rect.centerY() - (paint.descent() + paint.ascent()) / 2, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val g = activeGeometry ?: return false
        // Once a gesture starts on the backspace key, all of its events go to the delete handler
        // until it ends, wherever the finger moves.
        if (deleteTouch || event.actionMasked == MotionEvent.ACTION_DOWN &&
            KeyboardEngine.hitTestKey(g.nativeHandle, event.x, event.y).let { it >= 0 && g.getKeyCode(it) == InputController.KEY_BACKSPACE }
        ) {
            // Cleared on up or cancel, so the next gesture is hit-tested afresh.
            deleteTouch = event.actionMasked != MotionEvent.ACTION_UP && event.actionMasked != MotionEvent.ACTION_CANCEL
            // The handler is anchored to the overlay view placed over the delete key when there is
            // one, otherwise to this view.
            return deleteSwipeHandler.onTouch(deleteSwipeAnchor ?: this, event)
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val index = KeyboardEngine.hitTestKey(g.nativeHandle, event.x, event.y)
                touchedKeyIndex = index
                if (index >= 0) onKeyDown(g, index)
                swipeLocked = false
                // Only the first pointer's id gets a TouchState.
                touchStates[event.getPointerId(0)] = TouchState()
                spaceAnchorX = event.x
                spaceAnchorY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                val slop = ViewConfiguration.get(context).scaledTouchSlop
                // Any touch that is not on the space bar can only become a page drag; it never
                // moves the caret.
                if (touchedKeyIndex < 0 || g.getKeyCode(touchedKeyIndex) != KEY_SPACE) {
                    val dx = event.x - spaceAnchorX
                    // A mostly horizontal slide past the paging slop drags the page instead of the key.
                    if (!dragActive && pageDragListener != null && Math.abs(dx) > ViewConfiguration.get(context).scaledPagingTouchSlop &&
                        Math.abs(dx) > Math.abs(event.y - spaceAnchorY)) {
                        dragActive = true
                        touchStates[event.getPointerId(0)]?.dragging = true
                        // Once the page drags, a pending shift hold is cancelled and the bubble is
                        // hidden.
                        removeCallbacks(shiftLongPress)
                        bubbleKeyIndex = -1
                    }
                    if (dragActive) {
                        dragOffset = dx
                        pageDragListener?.invoke(false)
                    }
                    invalidate()
                    return true
                }
                val step = SPACE_STEP_DP * resources.displayMetrics.density
                // Nothing happens until the finger leaves the touch slop; after that the slide
                // stays locked and the slop is not checked again.
                if (!swipeLocked && Math.abs(event.x - spaceAnchorX) <= slop && Math.abs(event.y - spaceAnchorY) <= slop) return true
                swipeLocked = true
                touchStates[event.getPointerId(0)]?.dragging = true
                // Steps are truncated toward zero. With 12 dp at density 2, a step is 24 px: dx 60
                // gives 2 steps, the anchor moves 48 px and the remaining 12 px carry over, while
                // dx -30 gives -1.
                val steps = ((event.x - spaceAnchorX) / step).toInt()
                if (steps != 0) {
                    spaceAnchorX += steps * step
                    // KeyboardCallback kind 0 receives the signed number of horizontal steps.
                    KeyboardCallback(this, 0).onValue(steps)
                }
                val lines = ((event.y - spaceAnchorY) / step).toInt()
                if (lines != 0) {
                    spaceAnchorY += lines * step
                    // Vertical steps are counted the same way and passed to SettingsLambda kind 1.
                    SettingsLambda(this, context, 1).invoke(lines)
                }
            }
            MotionEvent.ACTION_UP -> if (dragActive) {
                pageDragListener?.invoke(true)
                dragActive = false
                dragOffset = 0f
                endPress()
            } else {
                val index = touchedKeyIndex
                // A slide that moved the caret types nothing on release. A slide on another key
                // that never became a page drag still counts as a tap on the key pressed at down.
                val repeated = swipeLocked
                endPress()
                // onKey runs after endPress, so the key's action sees the press state already
                // cleared.
                if (index >= 0 && !repeated) onKey(g.getKeyCode(index), index)
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled page drag lands where it started.
                if (dragActive) {
                    dragOffset = 0f
                    pageDragListener?.invoke(true)
                    dragActive = false
                }
                endPress()
            }
        }
        invalidate()
        return true
    }

    /** Key effects as the key effect settings set them. */
    private fun onKeyDown(g: KeyboardGeometry, index: Int) {
        if (HapticState.isHapticEnabled) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        // The bubble shows only for keys that are not function keys, and only while the key bubble
        // setting is on.
        if (g.meta[index * 5 + 3] == 0 && AppPreferences.isKeyBubbleEnabled(context)) bubbleKeyIndex = index
        if (g.getKeyCode(index) == KEY_SHIFT) {
            shiftKeyDown = true
            shiftLongPressed = false
            // If the finger is still down after the long-press timeout, the posted runnable fires.
            postDelayed(shiftLongPress, ViewConfiguration.getLongPressTimeout().toLong())
        }
    }

    private fun endPress() {
        touchStates.clear()
        removeCallbacks(shiftLongPress)
        shiftKeyDown = false
        touchedKeyIndex = -1
        bubbleKeyIndex = -1
    }

    private fun onKey(code: Int, index: Int) {
        val controller = controller ?: return
        when (code) {
            // The release that ends a shift long press is not also counted as a tap.
            KEY_SHIFT -> if (!shiftLongPressed) onShiftTap()
            InputController.KEY_ENTER -> if (returnKeyEnabled) controller.handleEnter()
            KEY_SPACE -> controller.handleSpace()
            KEY_LANGUAGE -> controller.setChineseInput(!controller.delegate.chineseMode)
            // From numbers or symbols this goes back to the letters' layout; from letters it opens
            // numbers.
            KEY_MODE_SWITCH -> showLayout(controller, if (alternateLayout) baseLayout else LAYOUT_NUMBER)
            // Switches between numbers and symbols; from letters or from symbols it opens numbers.
            KEY_SYMBOLS -> showLayout(controller, if (layoutKind == LAYOUT_NUMBER) LAYOUT_SYMBOL else LAYOUT_NUMBER)
            else -> {
                // The shifted one-character label is sent when there is one; otherwise the key
                // code is sent as a character.
                controller.handleKey(keyLabel(index).singleOrNull() ?: code.toChar())
                // A one-shot shift ends after one character; caps lock stays on.
                if (shiftState == ShiftState.UPPERCASE_ONCE) shiftState = ShiftState.LOWERCASE
            }
        }
    }

    /** The letters' mode the numbers and symbols were opened from; the stored layout's when opened from the voice page. */
    private var lettersMode: InputMode? = null

    /** The numbers and symbols are the service's modes (the number sidebar shows in its own); `abc` returns to the letters' mode. */
    private fun showLayout(controller: InputController, kind: Int) {
        val mode = controller.service.inputMode
        // The letters' mode is remembered only when leaving letters, so moving between numbers and
        // symbols keeps it.
        if (mode != InputMode.NUMBER && mode != InputMode.SYMBOL && mode != InputMode.VOICE) lettersMode = mode
        // With no letters' mode remembered, as when numbers were opened from the voice page, the
        // service resolves the mode itself.
        controller.service.applyInputMode(when (kind) {
            LAYOUT_NUMBER -> InputMode.NUMBER
            LAYOUT_SYMBOL -> InputMode.SYMBOL
            else -> lettersMode ?: controller.service.resolveInputMode()
        }, false)
    }

    fun refreshShiftState() = invalidate()

    /** A tap shifts the next letter or clears the shift; a second tap soon after locks caps. */
    fun onShiftTap() {
        val now = SystemClock.uptimeMillis()
        shiftState = when {
            // A second tap within 300 ms of a one-shot tap locks caps. Taps at 1000 ms and 1200 ms
            // give one-shot and then caps lock; a third tap at 1400 ms sets lower case again.
            shiftState == ShiftState.UPPERCASE_ONCE && now - lastShiftTapTime < DOUBLE_TAP_MS -> ShiftState.CAPS_LOCK
            // A tap from caps lock, or a slow second tap, goes back to lower case.
            shiftState == ShiftState.LOWERCASE -> ShiftState.UPPERCASE_ONCE
            else -> ShiftState.LOWERCASE
        }
        lastShiftTapTime = now
        invalidate()
    }

    /**
     * Key codes compared with the engine's getKeyCode, the layout kinds sent to the engine, and
     * the double-tap and space-step constants.
     */
    companion object {
        const val KEY_SHIFT = 65505
        const val KEY_SPACE = 32
        const val KEY_LANGUAGE = 65515
        const val KEY_MODE_SWITCH = 65406
        const val KEY_SYMBOLS = 65407
        const val LAYOUT_QWERTY = 0
        const val LAYOUT_T9 = 1
        const val LAYOUT_NUMBER = 2
        const val LAYOUT_SYMBOL = 3
        const val DOUBLE_TAP_MS = 300L
        const val SPACE_STEP_DP = 12f
    }
}
