/*
 * Runnable that performs one settings-screen update chosen by type, so callers can post it to a
 * view. Type 0 paints the invite entry text with a gradient, 1 and 2 refresh the user tag and user
 * card, and any other value hides the unused row when the binding exists.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.graphics.LinearGradient
import android.graphics.Shader
import androidx.core.content.ContextCompat
import com.velriria.funaudio.cosyvoice.R

class SettingsTask(val fragment: SettingsFragment, val type: Int) : Runnable {
    override fun run() {
        val f = fragment
        when (type) {
            0 -> {
                val binding = f.binding
                if (binding == null) return
                with(binding.tvInviteEntry) {
                    val text = text?.toString()
                    val textWidth = if (text != null) paint.measureText(text) else 0f
                    // Null or empty text measures 0; this return leaves run() entirely.
                    if (textWidth <= 0f) return
                    val width = if (this.width > 0) minOf(textWidth, this.width.toFloat()) else textWidth
                    val height = if (this.height > 0) this.height.toFloat() else paint.textSize
                    // The gradient runs from the top-right (width, 0) to the bottom-left (0,
                    // height). For example, 200px of text in a 150px view spans 150px, and CLAMP
                    // holds the edge colors beyond the ends.
                    paint.shader = LinearGradient(
                        width, 0f, 0f, height,
                        intArrayOf(
                            ContextCompat.getColor(f.requireContext(), R.color.brand100),
                            ContextCompat.getColor(f.requireContext(), R.color.brand),
                        ),
                        floatArrayOf(0.27f, 1f),
                        Shader.TileMode.CLAMP,
                    )
                    invalidate()
                }
            }
            1 -> f.refreshUserTypeTag()
            2 -> f.refreshUserCard()
            else -> {
                if (f.binding != null) f.hideUnusedRow()
            }
        }
    }
}
