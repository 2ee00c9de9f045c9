/*
 * Builds and shows a popup list of menu items. Each show call creates fresh rows, sets them as the
 * content, registers the lifecycle observer and measures the list to centre it under the anchor.
 * Every way of closing runs the dismiss listener, which unregisters the observer, so the observer
 * is held only while the menu is open.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger

/**
 * A small popup menu: one row per [PopupMenuItem] (icon and title); a tap runs the item's action
 * and closes the menu. It closes itself when [viewLifecycleOwner] is destroyed.
 */
class PopupMenuPanel(
    val context: Context,
    val items: List<PopupMenuItem>,
    val viewLifecycleOwner: LifecycleOwner,
) {
    /**
     * One window is reused across show calls, and its content is replaced each time.
     */
    val popup = PopupWindow(context)

    /** Dismisses the popup when its lifecycle owner is destroyed, so it does not outlive its host. */
    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
            Logger.d("PopupMenuPanel", "lifecycle onDestroy, dismiss popup")
            dismiss()
        }
    }

    fun show(anchor: View, position: PopupMenuAnchor, offsetY: Int) {
        val density = context.resources.displayMetrics.density
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        for (item in items) {
            val row = TextView(context).apply {
                // An entry's value (the retention policy) follows its title.
                text = if (item.valueText == null) item.title else "${item.title}  ${item.valueText}"
                isEnabled = item.enabled
                setTextColor(ContextCompat.getColor(context, R.color.hotwords_text_primary))
                setCompoundDrawablesRelativeWithIntrinsicBounds(item.iconRes, 0, 0, 0)
                compoundDrawablePadding = (8 * density).toInt()
                gravity = Gravity.CENTER_VERTICAL
                val pad = (12 * density).toInt()
                setPadding(pad, pad, pad, pad)
                // The menu closes before the action runs, so the observer is already removed when
                // the action starts.
                setOnClickListener {
                    dismiss()
                    item.onClick()
                }
            }
            list.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        popup.contentView = list
        popup.width = ViewGroup.LayoutParams.WRAP_CONTENT
        popup.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // A focusable popup takes key input, so the back key closes it.
        popup.isFocusable = true
        popup.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.hotwords_surface)))
        // The listener is set before showing, so every way of closing unregisters the observer.
        popup.setOnDismissListener { viewLifecycleOwner.lifecycle.removeObserver(lifecycleObserver) }
        viewLifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        // The list is measured with no size limit because it has not been laid out yet, and its
        // width is needed for the offset.
        list.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        // BELOW_MID_CENTER: the menu's centre lines up with the anchor's centre.
        val xOff = (anchor.width - list.measuredWidth) / 2
        // A 200 px anchor and a 300 px list give xOff -50, so the menu reaches 50 px past each
        // side of the anchor.
        popup.showAsDropDown(anchor, xOff, offsetY)
    }

    /** Shows the menu below the anchor. */
    fun showBelowEnd(anchor: View) = show(anchor, PopupMenuAnchor.BELOW_MID_CENTER, 0)

    fun dismiss() {
        // Does nothing while the menu is hidden, for example when the owner is destroyed after a
        // row tap has already closed it.
        if (popup.isShowing) popup.dismiss()
    }
}
