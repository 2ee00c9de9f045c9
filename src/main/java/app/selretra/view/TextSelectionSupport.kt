/*
 * Adds tap and long-press handling to a TextView: a tap reports the offset of the touched
 * character, and a long press selects the word under the finger and opens a popup of copy actions.
 * install adds a touch listener that records each press's down point and a long-press flag. The
 * long-click listener reads that same down point to find the word, and it sets the flag, so the
 * release that ends the long press is not taken as a tap. showMenu builds the popup items, which
 * read the Spannable selection on the view. copyText and clearSelection carry out the items' work.
 */
package app.selretra.view

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.Selection
import android.text.Spannable
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import callbacks.ValueCallback2
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.selretra.ui.widgets.SelreTraTextSelectionSupport.MenuAction
import com.velriria.funaudio.cosyvoice.selretra.ui.widgets.SelreTraTextSelectionSupport.MenuMode
import com.velriria.funaudio.cosyvoice.ui.widgets.PopupMenuItem
import com.velriria.funaudio.cosyvoice.ui.widgets.PopupMenuPanel
import java.text.BreakIterator
import kotlin.math.abs

/**
 * A text's touch support: a tap (a touch that does not move past the touch slop) hands the offset
 * of the character under the finger to [annotationColorResolver]; a long press selects the word
 * there and shows the selection menu of [menuMode]: Copy (the selection), Select all, and Copy
 * paragraph (the text [selectionTextProvider] gives). Each action is handed to
 * [copyFeedbackCallback] once done.
 */
object TextSelectionSupport {
    /**
     * The touch listener is always installed, and the long-click listener only when a menu mode is
     * given. The touch listener returns false and never consumes the event, so the view's own
     * click handling still runs.
     */
    @SuppressLint("ClickableViewAccessibility")
    @JvmStatic
    fun install(
        view: TextView,
        menuMode: MenuMode? = null,
        selectionTextProvider: (() -> CharSequence?)? = null,
        copyFeedbackCallback: ValueCallback2? = null,
        annotationColorResolver: ValueCallback2? = null,
    ) {
        // The device's touch slop in pixels. A release counts as a tap only if it stays within
        // this distance of the down point on both axes.
        val slop = ViewConfiguration.get(view.context).scaledTouchSlop
        // Both listeners below read and write these three values through the closure: the last
        // down point, and whether a long press fired since that point.
        var downX = 0f
        var downY = 0f
        var longPressed = false
        view.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.y
                    // Every new press clears the flag, so a long press suppresses only the tap of
                    // its own gesture.
                    longPressed = false
                }
                // Worked example with a slop of 8: down at (10, 10) and up at (14, 9) gives
                // distances 4 and 1, so it is a tap. Up at (30, 10) is a drag and reports nothing.
                MotionEvent.ACTION_UP -> if (!longPressed && abs(event.x - downX) <= slop && abs(event.y - downY) <= slop) {
                    // A tap first drops any selection left by an earlier long press.
                    clearSelection(v as TextView)
                    val offset = v.getOffsetForPosition(event.x, event.y)
                    // getOffsetForPosition returns -1 when the view has no layout yet, so such
                    // taps never reach the resolver.
                    if (offset >= 0) annotationColorResolver?.invoke(offset)
                }
            }
            // Returning false leaves the event to the TextView, so its long-click detection still
            // fires.
            false
        }
        // With no menu mode, long presses keep the view's default behaviour.
        if (menuMode == null) return
        view.setOnLongClickListener { v ->
            val tv = v as TextView
            // Only Spannable text can hold a selection. Other text, and empty text, let the long
            // click fall through unconsumed.
            val text = tv.text as? Spannable ?: return@setOnLongClickListener false
            if (text.isEmpty()) return@setOnLongClickListener false
            // The long-click callback has no coordinates, so the word is found at the down point
            // the touch listener stored. Clamping keeps the offset on a real character: a press
            // past the end of "hello" gives 4.
            val offset = tv.getOffsetForPosition(downX, downY).coerceIn(0, text.length - 1)
            val words = BreakIterator.getWordInstance().apply { setText(text.toString()) }
            // following gives the first word boundary after the offset, and preceding the boundary
            // before that end. Example: in "hi there" with offset 4, following(4) is 8 and
            // preceding(8) is 3, which selects "there". Offset 2 selects the single space.
            val end = words.following(offset).let { if (it == BreakIterator.DONE) text.length else it }
            val start = words.preceding(end).coerceAtLeast(0)
            Selection.setSelection(text, start, end)
            // The flag is set before the menu opens so that the release ending this press does not
            // clear the new selection.
            longPressed = true
            showMenu(tv, menuMode, selectionTextProvider, copyFeedbackCallback)
            true
        }
    }

    /**
     * Shows a menu only when the view's context is a LifecycleOwner; with any other context
     * nothing appears and no feedback is sent. Copy copies only a non-empty selection, but it
     * always clears the selection and reports COPY. Select all reopens a fresh menu for the whole
     * text.
     */
    fun showMenu(view: TextView, menuMode: MenuMode, selectionTextProvider: (() -> CharSequence?)?, feedback: ValueCallback2?) {
        val ctx = view.context
        val owner = ctx as? LifecycleOwner ?: return
        fun done(action: MenuAction) {
            feedback?.invoke(action)
        }
        val items = mutableListOf(
            PopupMenuItem(0, ctx.getString(R.string.cosy_copy), onClick = {
                val text = view.text
                val start = Selection.getSelectionStart(text)
                val end = Selection.getSelectionEnd(text)
                if (start in 0 until end) copyText(ctx, text.subSequence(start, end))
                clearSelection(view)
                done(MenuAction.COPY)
            }),
            PopupMenuItem(0, ctx.getString(R.string.selretra_select_all), onClick = {
                (view.text as? Spannable)?.let { Selection.setSelection(it, 0, it.length) }
                done(MenuAction.SELECT_ALL)
                // The menu stays for the whole text.
                showMenu(view, menuMode, selectionTextProvider, feedback)
            }),
        )
        // Copy paragraph copies the provider's text. It falls back to the whole view text when
        // there is no provider or the provider returns null.
        if (menuMode == MenuMode.COPY_SELECT_ALL_AND_PARAGRAPH) {
            items += PopupMenuItem(0, ctx.getString(R.string.selretra_copy_paragraph), onClick = {
                copyText(ctx, selectionTextProvider?.invoke() ?: view.text)
                clearSelection(view)
                done(MenuAction.COPY_PARAGRAPH)
            })
        }
        PopupMenuPanel(ctx, items, owner).showBelowEnd(view)
    }

    fun copyText(context: Context, text: CharSequence) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip has no label and holds a plain String copy, so spans are not carried to the
        // clipboard.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text.toString()))
    }

    /** Drops the text's selection, if it has one. */
    @JvmStatic
    fun clearSelection(view: TextView) {
        (view.text as? Spannable)?.let { Selection.removeSelection(it) }
    }
}
