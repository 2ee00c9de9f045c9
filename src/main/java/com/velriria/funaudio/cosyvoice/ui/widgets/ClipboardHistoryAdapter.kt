/*
 * Builds and binds the rows for the copied-item history in items, taking sizes, colours and the
 * currently open row from ClipboardHistoryPanel. onCreateViewHolder assembles each row's views
 * once and wires the delete, close, multi-tap and swipe listeners to one ExpandablePanel holder.
 * onBindViewHolder only swaps the text and returns the row to its collapsed state. onViewRecycled
 * collapses the row again and drops it as the panel's open row. Swipe state lives in Ref holders
 * captured by each row's own listener, so no two rows share it.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velriria.funaudio.cosyvoice.CopiedItem
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ui.MultiClickListener
import kotlin.jvm.internal.Ref

/**
 * Adapter for the copied-item history list; each row is a rounded content strip over a
 * hidden delete button, revealed by a horizontal swipe on the strip.
 */
class ClipboardHistoryAdapter(
    val panelStyle: ClipboardHistoryPanel
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Rows are read from this list by position only, so after the list is replaced or changed, the
     * adapter must be notified before the rows refresh.
     */
    var items: ArrayList<CopiedItem> = ArrayList()
    val rowHeight = panelStyle.dpToPx(44f).toFloat()
    /**
     * Side of the square delete button in each row; at density 3 it is 96px.
     */
    val iconSize = panelStyle.dpToPx(32f)

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Every holder this adapter creates is an ExpandablePanel, so the cast holds for any
        // holder it is given.
        val ph = holder as ExpandablePanel
        // Newlines become spaces because the label is single-line; text like "a\nb" shows as "a b"
        // instead of being cut at the break.
        val text = items[position].content.replace("\n", " ")
        ph.label.text = text
        // Collapse to initial state
        ph.collapse(false)
        // Post a deferred reset on the scroller
        ph.scroller.post(DeferredViewAction(ph, 0))
    }

    /**
     * Builds one row: delete button underneath, content container on top, with the same listener
     * object handling touches on both the scroller and the container.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val panel = panelStyle
        // Used for both the frame and the content container, so the container fills the row's full
        // height; at density 3 it is 150px.
        val itemHeight = panel.dpToPx(50f)

        // ===== Delete button (initially invisible) =====
        val deleteButton = ImageView(parent.context).apply {
            setBackgroundResource(R.drawable.paste_delete_background)
            setImageResource(R.drawable.ic_delete_24)
            setColorFilter(panel.itemSecondaryColor)
            // A 6dp inset on a 32dp button leaves 20dp for the glyph, the same size as the close
            // icon.
            val pad = panel.dpToPx(6f)
            setPadding(pad, pad, pad, pad)
            contentDescription = parent.context.getString(R.string.search_clear)
            // Stays invisible until the row is swiped, so a collapsed row never shows the delete
            // icon.
            visibility = View.INVISIBLE
        }

        // ===== Content container =====
        val label = TextView(parent.context).apply {
            setTextColor(panel.textColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            maxLines = 1
            isSingleLine = true
            gravity = Gravity.CENTER_VERTICAL
            // Without the extra font padding, the glyphs centre on the row height and not on a
            // taller text box.
            includeFontPadding = false
        }
        val scroller = HorizontalScrollView(parent.context).apply {
            isHorizontalScrollBarEnabled = false
            // With fillViewport off, the label keeps its own wrapped width, so long text can
            // scroll sideways inside the scroller.
            isFillViewport = false
            setPadding(0, 0, 0, 0)
            addView(label, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
        }

        // The close icon is tinted with the text colour, while the delete icon uses the secondary
        // item colour.
        val closeBtn = ImageView(parent.context).apply {
            setImageResource(R.drawable.ic_close_24)
            setColorFilter(panel.textColor)
            contentDescription = parent.context.getString(R.string.search_clear)
        }

        val contentContainer = LinearLayout(parent.context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // Background drawn on contentContainer only
            background = GradientDrawable().apply {
                cornerRadius = panel.dpToPx(12f).toFloat()
                setColor(panel.itemPrimaryColor)
            }
            // Width 0 with weight 1 lets the scroller take the space left over after the close
            // button and its margins.
            addView(scroller, LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f
            ).apply {
                // Across the row, the scroller gets the frame width minus 96dp (16 + 16 + 12 + 20
                // + 16 + 16): a 360dp-wide list leaves 264dp for the text.
                marginStart = panel.dpToPx(16f)
            })
            addView(closeBtn, LinearLayout.LayoutParams(
                panel.dpToPx(20f), panel.dpToPx(20f)
            ).apply {
                marginStart = panel.dpToPx(12f)
                marginEnd = panel.dpToPx(16f)
            })
        }

        // ===== Build ExpandablePanel =====
        val itemFrame = FrameLayout(parent.context).apply {
            // The row frame is 50dp tall plus a 12dp bottom margin, so the spacing between rows
            // belongs to each item.
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, itemHeight
            ).apply { bottomMargin = panel.dpToPx(12f) }
        }
        // Added before the content container, so it is drawn underneath it and shows only when the
        // container moves aside.
        itemFrame.addView(deleteButton, FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER_VERTICAL or Gravity.END).apply {
            // This matches the container's 16dp end margin, so the delete button lines up with the
            // container's right edge.
            marginEnd = panel.dpToPx(16f)
        })
        itemFrame.addView(contentContainer, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, itemHeight
        ).apply {
            // These margins inset the container by 16dp on each side of the frame, the same inset
            // the delete button keeps from the end.
            marginStart = panel.dpToPx(16f)
            marginEnd = panel.dpToPx(16f)
        })

        val panelHolder = ExpandablePanel(
            this,
            itemFrame,
            contentContainer,
            scroller,
            label,
            deleteButton
        )

        // The two listeners pass the holder and the panel in opposite orders; that argument order
        // is what separates the delete action from the close action, so keep it as is.
        deleteButton.setOnClickListener(HistoryItemClickListener(panel, panelHolder))

        closeBtn.setOnClickListener(HistoryItemClickListener(panelHolder, panel))

        // The same tapListener is also handed to the swipe listener built below.
        val tapListener = MultiClickListener(2, panelHolder, panel, this)
        contentContainer.setOnClickListener(tapListener)

        // Touch slop is the distance a finger must travel before the swipe listener counts the
        // motion as a drag and not a tap.
        val touchSlop = ViewConfiguration.get(parent.context).scaledTouchSlop
        // The Ref holders give the swipe listener mutable per-row gesture state: start point,
        // current offset and whether a drag is being tracked.
        val startX = Ref.FloatRef()
        val startY = Ref.FloatRef()
        val offsetX = Ref.FloatRef()
        val tracking = Ref.BooleanRef()

        // Shared swipe listener on the scroller and the content container
        val swipeListener = SwipeDeleteTouchListener(
            panelHolder, startX, startY, touchSlop, tapListener,
            offsetX, contentContainer, tracking, parent, this, panel
        )
        // Both views need the listener, because a touch that starts on the label is delivered to
        // the scroller, not to the container.
        scroller.setOnTouchListener(swipeListener)
        contentContainer.setOnTouchListener(swipeListener)

        // The holder keeps references to every view built here; binding only changes the label
        // text.
        return panelHolder
    }

    /**
     * A reused holder must not stay open or remain the panel's active row; otherwise the next item
     * bound to it would show as swiped.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Every holder this adapter hands out is an ExpandablePanel, so the cast holds for any
        // holder it gets back.
        val ph = holder as ExpandablePanel
        // Collapse to initial state
        ph.collapse(false)
        // Compared by identity, so only this exact holder is cleared and another row that is still
        // open keeps its active state.
        if (panelStyle.openPanel === ph) {
            panelStyle.openPanel = null
        }
    }
}
