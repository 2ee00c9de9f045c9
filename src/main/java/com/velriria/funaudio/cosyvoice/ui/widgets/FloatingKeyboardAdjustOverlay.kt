/*
 * Shows a dimmed, resizable frame over the screen, with a drag handle on each edge and reset and
 * confirm buttons in its middle. The overlay starts hidden. show sizes the frame and records the
 * starting size. Each edge handle passes its touches to a MultiTouchListener that carries its
 * Edge, and the buttons route clicks through AdjustClickAction with 0 for reset and 1 for confirm.
 * dismiss hides the overlay, clears activeEdge and notifies the listener.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.view.ViewGroup
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.callbacks.Action
import app.callbacks.OnTagClickListener
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService
import com.velriria.funaudio.cosyvoice.R

class FloatingKeyboardAdjustOverlay(service: FunAudioInputMethodService) : FrameLayout(service) {

    /**
     * NONE means no edge is being dragged; dismiss sets it back.
     */
    enum class Edge { NONE, TOP, BOTTOM, LEFT, RIGHT }

    var listener: BubbleCallback? = null
    /** The reset and confirm labels (AdjustLabelCallback). */
    var resetLabel: TextView? = null
    var confirmLabel: TextView? = null
    internal lateinit var adjustFrame: FrameLayout
    /**
     * Edge whose handle is being dragged; lastX and lastY hold pointer coordinates.
     */
    internal var activeEdge = Edge.NONE
    internal var lastX = 0f
    internal var lastY = 0f
    internal var initialWidth = 0
    internal var initialHeight = 0

    /**
     * Recomputed on each read from the current density; 32dp is the touch thickness, while the
     * visible bar is only 4dp.
     */
    private val handleTouchSize: Int
        get() = dpToPx(32f)
    private val handleColor = Color.argb(200, 255, 255, 255)
    /**
     * -1 is opaque white as an ARGB int.
     */
    private val textColor = -1

    /**
     * The overlay is transparent and starts GONE; being clickable, it consumes touches outside the
     * frame instead of letting them reach views below.
     */
    init {
        val handles = LinkedHashMap<Edge, View>()
        setBackgroundColor(Color.TRANSPARENT)
        visibility = View.GONE
        isClickable = true
        isFocusable = true
        adjustFrame = FrameLayout(context).apply {
            setBackgroundColor(Color.argb(180, 0, 0, 0))
        }
        // Zero-sized until show gives it a real size.
        addView(adjustFrame, FrameLayout.LayoutParams(0, 0))

        // Handles are added before the button row, so the row lies above them wherever they
        // overlap.
        handles[Edge.TOP] = createEdgeHandle(Edge.TOP, Gravity.TOP or Gravity.CENTER, true)
        handles[Edge.BOTTOM] = createEdgeHandle(Edge.BOTTOM, Gravity.BOTTOM or Gravity.CENTER, true)
        handles[Edge.LEFT] = createEdgeHandle(Edge.LEFT, Gravity.START or Gravity.CENTER_VERTICAL, false)
        handles[Edge.RIGHT] = createEdgeHandle(Edge.RIGHT, Gravity.END or Gravity.CENTER_VERTICAL, false)

        val buttonRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(dpToPx(24f), 0, dpToPx(24f), 0)
        }
        adjustFrame.addView(buttonRow, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        })
        val resetText = context.getString(R.string.keyboard_adjust_reset)
        // Both buttons have weight 1 and split the row equally, with a 12dp gap before confirm.
        buttonRow.addView(
            createButton("↺", resetText, AdjustLabelCallback(this, 0), AdjustClickAction(this, 0)),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        val text = context.getString(R.string.keyboard_adjust_confirm)
        buttonRow.addView(
            createButton("✓", text, AdjustLabelCallback(this, 1), AdjustClickAction(this, 1)),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = dpToPx(12f)
            }
        )
    }

    /**
     * Horizontal handles span the frame's width and are 32dp tall, vertical ones are 32dp wide and
     * full height, and each holds a centered 40 by 4dp bar. The handle adds itself to adjustFrame,
     * so adjustFrame must exist first.
     */
    private fun createEdgeHandle(edge: Edge, gravity: Int, horizontal: Boolean): FrameLayout {
        return FrameLayout(context).apply {
            setOnTouchListener(MultiTouchListener(0, this@FloatingKeyboardAdjustOverlay, edge))
            val handleParams = if (horizontal) {
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, handleTouchSize)
            } else {
                FrameLayout.LayoutParams(handleTouchSize, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            handleParams.gravity = gravity
            adjustFrame.addView(this, handleParams)
            val indicator = View(context).apply {
                setBackgroundColor(handleColor)
            }
            val indicatorParams = if (horizontal) {
                FrameLayout.LayoutParams(dpToPx(40f), dpToPx(4f))
            } else {
                FrameLayout.LayoutParams(dpToPx(4f), dpToPx(40f))
            }
            indicatorParams.gravity = Gravity.CENTER
            addView(indicator, indicatorParams)
        }
    }

    /**
     * Stacks a 26dp symbol over a 12dp label; labelCallback gets the label TextView after it has
     * been styled.
     */
    private fun createButton(symbol: String, label: String, labelCallback: OnTagClickListener, clickAction: Action): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setOnClickListener(ClickDispatcher(clickAction, 1))
            setPadding(dpToPx(8f), dpToPx(8f), dpToPx(8f), dpToPx(8f))
            addView(TextView(context).apply {
                text = symbol
                setTextColor(textColor)
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26f)
                gravity = Gravity.CENTER
            })
            addView(TextView(context).apply {
                text = label
                setTextColor(textColor)
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
                gravity = Gravity.CENTER
                setPadding(0, dpToPx(4f), 0, 0)
                labelCallback.invoke(this)
            })
        }
    }

    /**
     * Truncates toward zero: 4dp at density 2.625 is 10.5 px and becomes 10.
     */
    private fun dpToPx(dp: Float): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics
    ).toInt()

    /**
     * Resetting activeEdge means a later show starts with no edge drag under way.
     */
    fun dismiss() {
        visibility = View.GONE
        activeEdge = Edge.NONE
        val listener = this.listener
        if (listener != null) {
            (listener as VoiceInputPanelView).onAdjustOverlayDismissed()
        }
    }

    /** Shows the frame at the floating keyboard's size, which reset returns it to. */
    fun show(width: Int, height: Int) {
        initialWidth = width
        initialHeight = height
        // New layout params replace the earlier ones, so any size set since then is discarded.
        adjustFrame.layoutParams = FrameLayout.LayoutParams(width, height)
        visibility = View.VISIBLE
    }
}
