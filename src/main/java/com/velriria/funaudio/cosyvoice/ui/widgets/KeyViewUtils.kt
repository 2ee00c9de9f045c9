/*
 * Holds stateless helpers for keyboard views. One resolves the keyboard height ratio: a positive
 * global value wins, then a stored value for the current orientation, then 1. One places the
 * index-th of total points evenly on a sphere with a Fibonacci spiral, rotates the point by a 3x3
 * matrix and maps it to screen coordinates. The others inflate and size the key item layout;
 * inflateKeyView hands the new view to bindKeyView with small sizing and no side-icon callback.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import callbacks.ActionCallback
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ui.fragments.CalendarTapListener
import app.dispatch.ActionDispatcher
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin

object KeyViewUtils {

    @JvmStatic
    fun isLandscape(context: Context): Boolean {
        return context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    @JvmStatic
    fun getKeyboardHeightRatio(context: Context): Float {
        val global = KeyboardHeightManager.globalHeightRatio
        // Any positive global ratio overrides the stored preferences.
        if (global > 0.0f) return global

        val prefs = context.getSharedPreferences("keyboard_height_prefs", Context.MODE_PRIVATE)
        val key = if (isLandscape(context)) {
            "keyboard_height_ratio_land"
        } else {
            "keyboard_height_ratio"
        }
        // A missing, zero or negative stored value falls back to 1.0.
        return prefs.getFloat(key, 1.0f).takeIf { it > 0.0f } ?: 1.0f
    }

    @JvmStatic
    fun projectSpherePoint(
        index: Int,
        total: Int,
        centerX: Float,
        centerY: Float,
        radius: Float,
        rotationData: ActionDispatcher,
        out: FloatArray
    ) {
        // total must be positive. out needs at least three slots, and rotationData.target must be
        // a FloatArray of nine values, read as a row-major 3x3 matrix.
        val g = TagStarmapView.GOLDEN_ANGLE
        // Fibonacci sphere: polar angle from the index, azimuth from the golden angle
        val phi = acos(1.0f - (0.5f + index) * 2.0f / total)
        val theta = g * index
        val sinPhi = sin(phi)
        val x = cos(theta) * sinPhi
        val y = cos(phi)
        val z = sinPhi * sin(theta)
        val r3d = rotationData.target as FloatArray
        // Each rotated component is one matrix row dotted with the unit vector (x, y, z).
        val rx = r3d[0] * x + r3d[1] * y + r3d[2] * z
        val ry = r3d[3] * x + r3d[4] * y + r3d[5] * z
        val rz = r3d[6] * x + r3d[7] * y + r3d[8] * z
        out[0] = rx * radius + centerX
        // Vertical offsets are scaled by 0.82, so the sphere is drawn as a slightly flattened
        // ellipse.
        out[1] = radius * 0.82f * ry + centerY
        // The depth is not scaled by the radius or shifted by a centre, so callers get it in
        // unit-sphere terms.
        out[2] = rz
    }

    @JvmStatic
    fun inflateKeyView(
        parent: LinearLayout,
        titleRes: Int,
        dispatCallback: ActionCallback?
    ): View {
        // attachToRoot is false, so the caller must add the returned view to the parent itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.key_item_element, parent, false)
        bindKeyView(view, titleRes, false, dispatCallback, null)
        return view
    }

    @JvmStatic
    fun bindKeyView(
        view: View,
        titleRes: Int,
        isLarge: Boolean,
        dispatCallback: ActionCallback?,
        calenderCallback: CalendarTapListener? = null
    ) {
        val resources = view.resources
        // The four dimensions below each come from a large or small resource, chosen by isLarge.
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
        // Only the start and end padding are replaced; the layout's top and bottom padding are
        // kept.
        tvKeycode.setPaddingRelative(
            horizontalPadding,
            tvKeycode.paddingTop,
            horizontalPadding,
            tvKeycode.paddingBottom
        )

        val side = view.findViewById<View>(R.id.view_mask_side)
        val sideParams = side.layoutParams
        // The side mask is as wide as the text's horizontal padding.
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

        // The side icon is shown only in large mode.
        ivSideIcon.visibility = if (isLarge) View.VISIBLE else View.GONE

        val keyContent = view.findViewById<View>(R.id.layout_key_content)
        val contentParams = keyContent.layoutParams as ViewGroup.MarginLayoutParams
        contentParams.marginEnd = iconMargin
        keyContent.layoutParams = contentParams

        // The control icon is shown only when a dispatch callback exists. A null callback also
        // sets a null listener, which clears one set by an earlier bind of a reused view.
        ivControlIcon.visibility = if (dispatCallback != null) View.VISIBLE else View.GONE
        ivControlIcon.setOnClickListener(
            dispatCallback?.let {
                ClickDispatcher(it, 5)
            }
        )
        // The side icon's listener is set even when the icon is hidden. A null calendar callback
        // clears it.
        ivSideIcon.setOnClickListener(
            calenderCallback?.let {
                ClickAction(4, it)
            }
        )
    }
}
