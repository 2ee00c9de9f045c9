package com.velriria.funaudio.cosyvoice

import android.os.Handler
import android.os.Looper
import android.view.View

/**
 * The voice panel's shortcut bar; here its "copied" chip, which [ClipboardChangeListener] shows
 * for 2.5 s when the clipboard takes new text while no action chip shows.
 */
class ShortcutBar(@JvmField val root: View?) {

    /** Which action chip the shortcut bar shows. */
    enum class ActionChipState {
        NONE,
        UNDO,
        RESTORE
    }

    @JvmField
    var actionChipState = ActionChipState.NONE

    @JvmField
    val handler = Handler(Looper.getMainLooper())

    /** The copied chip's pending hide ([DispatchTask] kind 0). */
    @JvmField
    var hideRunnable: Runnable? = null

    @JvmField
    var copiedToastVisible = false

    /** Whether the clipboard panel's delete-all control shows: while the panel lists items. */
    @JvmField
    var clipboardDeleteAllVisible = false

    fun setClipboardDeleteAllVisible(visible: Boolean) {
        clipboardDeleteAllVisible = visible
    }

    fun refreshLayout() {
        root?.visibility = if (copiedToastVisible) View.VISIBLE else View.GONE
    }
}
