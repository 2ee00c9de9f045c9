package com.velriria.funaudio.cosyvoice.ui.widgets

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import callbacks.ActionCallback
import com.velriria.funaudio.cosyvoice.R

/**
 * Build copy: only the sheet title bar (inflateKeyView / bindKeyView without the calendar side icon)
 * is joined; the full file, with the keyboard height and the starmap, is in src/pending.
 */
object KeyViewUtils {

    /**
     * Inflates without attaching to the parent and binds it in the small style with no side icon
     * listener; the caller adds the returned view.
     */
    @JvmStatic
    fun inflateKeyView(
        parent: LinearLayout,
        titleRes: Int,
        dispatCallback: ActionCallback?
    ): View {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.key_item_element, parent, false)
        bindKeyView(view, titleRes, false, dispatCallback)
        return view
    }

    /**
     * Sizes, padding and margins come from the large or small dimension set, so both sets must
     * exist for every key.
     */
    @JvmStatic
    fun bindKeyView(
        view: View,
        titleRes: Int,
        isLarge: Boolean,
        dispatCallback: ActionCallback?
    ) {
        val resources = view.resources
        val iconSize = if (isLarge) {
            resources.getDimensionPixelSize(R.dimen.bubble_control_icon_size_large)
        } else {
            resources.getDimensionPixelSize(R.dimen.bubble_control_icon_size_small)
        }
        val iconPadding = if (isLarge) {
            resources.getDimensionPixelSize(R.dimen.bubble_control_icon_padding_large)
        } else {
            resources.getDimensionPixelSize(R.dimen.bubble_control_icon_padding_small)
        }
        val iconMargin = if (isLarge) {
            resources.getDimensionPixelSize(R.dimen.bubble_control_icon_margin_large)
        } else {
            resources.getDimensionPixelSize(R.dimen.bubble_control_icon_margin_small)
        }
        val horizontalPadding = if (isLarge) {
            resources.getDimensionPixelSize(R.dimen.bubble_control_horizontal_padding_large)
        } else {
            resources.getDimensionPixelSize(R.dimen.bubble_control_horizontal_padding_small)
        }

        val tvKeycode = view.findViewById<TextView>(R.id.tv_keycode)
        tvKeycode.setText(titleRes)
        tvKeycode.setPaddingRelative(
            horizontalPadding,
            tvKeycode.paddingTop,
            horizontalPadding,
            tvKeycode.paddingBottom
        )

        val side = view.findViewById<View>(R.id.view_mask_side)
        val sideParams = side.layoutParams
        // The side mask is as wide as the text's horizontal padding, so the two stay aligned.
        sideParams.width = horizontalPadding
        side.layoutParams = sideParams

        val ivSideIcon = view.findViewById<ImageView>(R.id.iv_side_icon)
        val ivControlIcon = view.findViewById<ImageView>(R.id.iv_control_icon)

        val leftParams = ivSideIcon.layoutParams
        leftParams.width = iconSize
        leftParams.height = iconSize
        ivSideIcon.layoutParams = leftParams
        ivSideIcon.setPaddingRelative(iconPadding, iconPadding, iconPadding, iconPadding)

        val rightParams = ivControlIcon.layoutParams
        rightParams.width = iconSize
        rightParams.height = iconSize
        ivControlIcon.layoutParams = rightParams
        ivControlIcon.setPaddingRelative(iconPadding, iconPadding, iconPadding, iconPadding)

        // The side icon is shown only in the large style, even when a calendar callback is given.
        ivSideIcon.visibility = if (isLarge) View.VISIBLE else View.GONE

        val keyContent = view.findViewById<View>(R.id.layout_key_content)
        val contentParams = keyContent.layoutParams as ViewGroup.MarginLayoutParams
        contentParams.marginEnd = iconMargin
        keyContent.layoutParams = contentParams

        // The control icon is shown only when a dispatch callback exists; a null callback also
        // clears any earlier click listener.
        ivControlIcon.visibility = if (dispatCallback != null) View.VISIBLE else View.GONE
        ivControlIcon.setOnClickListener(
            dispatCallback?.let {
                ClickDispatcher(it, 5)
            }
        )
    }
}
