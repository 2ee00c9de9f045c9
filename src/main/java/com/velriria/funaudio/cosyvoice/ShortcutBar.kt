/*
 * init builds the bar once as a FrameLayout with three groups: start buttons, centred chips, and
 * the function button at the end. Each button passes its action number to a ShortcutClickListener.
 * refreshLayout recomputes all visibility and labels from flags: action chip state, copied chip,
 * style intro, delete-all and back mode. Each setter changes a flag and then calls refreshLayout.
 * refresh derives the action chip state from the service. ShortcutBarLayoutListener records the
 * widths and flips compactMode, which applyCompactMode turns into the function button's gravity.
 */
package com.velriria.funaudio.cosyvoice

import android.view.ViewGroup
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The voice panel's shortcut bar: the clipboard entry and collapse to the bubble at its start;
 * centred, the redo / restore chip, the style intro chip, the clipboard panel's delete-all control
 * (while the panel lists items) and the "copied" chip (a tap opens the clipboard panel), which
 * [ClipboardChangeListener] shows for 2.5 s when the clipboard takes new text while no action chip
 * shows; and the function panel's button (Close while the panel shows), beside the centred chips
 * in compact mode (when they leave room, [ShortcutBarLayoutListener]), else at the end. Its buttons act
 * through [ShortcutClickListener].
 */
class ShortcutBar(val context: Context) {

    /** Which action chip the shortcut bar shows. */
    enum class ActionChipState {
        /**
         * NONE hides the action chip. RESTORE swaps its label, and UNDO keeps the redo label.
         */
        NONE,
        UNDO,
        RESTORE
    }

    @JvmField
    var actionChipState = ActionChipState.NONE

    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread.
     */
    @JvmField
    val handler = Handler(Looper.getMainLooper())

    /** The copied chip's pending hide ([DispatchTask] kind 0). */
    @JvmField
    var hideRunnable: Runnable? = null

    /**
     * While true, refreshLayout shows the copied chip and posts ViewRunnable kind 2 on it every
     * time refreshLayout runs.
     */
    @JvmField
    var copiedToastVisible = false

    /** Whether the clipboard panel's delete-all control shows: while the panel lists items. */
    @JvmField
    var clipboardDeleteAllVisible = false

    fun setClipboardDeleteAllVisible(visible: Boolean) {
        clipboardDeleteAllVisible = visible
        refreshLayout()
    }

    /** The keyboard's state the buttons act on (the service's [KeyboardStateAdapter]). */
    @JvmField
    var stateAdapter: Marker? = null

    /**
     * Always the FrameLayout built in init.
     */
    @JvmField
    val root: View?

    /** The centred chips. */
    @JvmField
    var anchorView: View? = null

    /** The function panel's button. */
    @JvmField
    var iconView: View? = null

    /** The "copied" chip. */
    @JvmField
    var titleView: TextView? = null

    /**
     * Both widths are in pixels and are written by ShortcutBarLayoutListener on each layout pass.
     * anchorWidth is 0 when there is no anchorView.
     */
    @JvmField
    var layoutWidth = 0

    @JvmField
    var anchorWidth = 0

    @JvmField
    var compactMode = false

    /**
     * Switches the function button's label between Close and tools in refreshLayout.
     */
    private var backMode = false
    private var styleIntroVisible = false
    private val actionChip: TextView
    private val styleChip: TextView
    private val deleteAllButton: TextView

    init {
        val density = context.resources.displayMetrics.density
        val bar = FrameLayout(context)
        val start = LinearLayout(context)
        start.gravity = Gravity.CENTER_VERTICAL
        start.addView(button(R.string.shortcut_clipboard, 0))
        start.addView(button(R.string.shortcut_collapse, 5))
        // Created here but added to the centred chips, after the style chip.
        deleteAllButton = button(R.string.shortcut_delete_all, 6)
        bar.addView(start, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START or Gravity.CENTER_VERTICAL))
        val chips = LinearLayout(context)
        chips.gravity = Gravity.CENTER_VERTICAL
        actionChip = button(R.string.shortcut_redo, 2)
        styleChip = button(R.string.shortcut_styles, 3)
        chips.addView(actionChip)
        chips.addView(styleChip)
        chips.addView(deleteAllButton)
        val copied = TextView(context)
        copied.setText(R.string.copied_to_clipboard)
        copied.setTextColor(Color.WHITE)
        copied.setBackgroundColor(Color.rgb(0x33, 0x77, 0xEE))
        // This is 8dp in pixels. At density 2 the copied chip gets 32px padding at the sides and
        // 8px at the top and bottom.
        val pad = (8 * density).toInt()
        copied.setPadding(pad * 2, pad / 2, pad * 2, pad / 2)
        copied.setOnClickListener(ShortcutClickListener(this, 1))
        chips.addView(copied)
        bar.addView(chips, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        val tools = button(R.string.shortcut_tools, 4)
        bar.addView(tools, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END or Gravity.CENTER_VERTICAL))
        bar.addOnLayoutChangeListener(ShortcutBarLayoutListener(this, density))
        root = bar
        anchorView = chips
        iconView = tools
        titleView = copied
        // Applies the starting flags: the action, style, delete-all and copied chips are hidden
        // and the tools label is shown.
        refreshLayout()
    }

    /**
     * Every button gets 12dp of side padding and sends its action number to ShortcutClickListener.
     */
    private fun button(label: Int, action: Int): TextView = TextView(context).apply {
        setText(label)
        gravity = Gravity.CENTER
        val pad = (12 * context.resources.displayMetrics.density).toInt()
        setPadding(pad, 0, pad, 0)
        setOnClickListener(ShortcutClickListener(this@ShortcutBar, action))
    }

    /** The action chip follows what can be taken back: a voice redo, else the delete swipe's restore. */
    fun refresh() {
        // A null adapter gives NONE. A non-null marker that is not a KeyboardStateAdapter makes
        // this cast throw.
        val service = (stateAdapter as KeyboardStateAdapter?)?.service
        actionChipState = when {
            service == null -> ActionChipState.NONE
            // When both are available, a voice redo takes priority over a delete restore.
            service.hasVoiceRedo() -> ActionChipState.UNDO
            service.validateDeleteSnapshotHost() -> ActionChipState.RESTORE
            else -> ActionChipState.NONE
        }
        refreshLayout()
    }

    fun refreshLayout() {
        titleView?.visibility = if (copiedToastVisible) View.VISIBLE else View.GONE
        if (copiedToastVisible) titleView?.post(ViewRunnable(this, 2))
        actionChip.visibility = if (actionChipState == ActionChipState.NONE) View.GONE else View.VISIBLE
        // The label is set even while the chip is hidden.
        actionChip.setText(if (actionChipState == ActionChipState.RESTORE) R.string.shortcut_restore else R.string.shortcut_redo)
        styleChip.visibility = if (styleIntroVisible) View.VISIBLE else View.GONE
        deleteAllButton.visibility = if (clipboardDeleteAllVisible) View.VISIBLE else View.GONE
        (iconView as TextView).setText(if (backMode) R.string.shortcut_close else R.string.shortcut_tools)
    }

    /** In compact mode the function panel's button sits beside the centred chips, else at the end. */
    fun applyCompactMode() {
        val icon = iconView ?: return
        // The cast holds because init added this view with FrameLayout params.
        val params = icon.layoutParams as FrameLayout.LayoutParams
        params.gravity = (if (compactMode) Gravity.START else Gravity.END) or Gravity.CENTER_VERTICAL
        icon.layoutParams = params
    }

    /** While the function panel shows, its button closes it. */
    fun setBackMode(back: Boolean) {
        backMode = back
        refreshLayout()
    }

    fun setStyleIntroChipVisible(visible: Boolean) {
        styleIntroVisible = visible
        refreshLayout()
    }
}
