/*
 * A frame layout holding an optional drawable and a label, and listening for language changes.
 * Each language change posts WidgetTask with code 6 to the view's queue rather than running it in
 * the callback. Detaching unregisters from LocaleManager and stops the drawable when it is
 * animated.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import android.widget.FrameLayout
import android.widget.TextView
import com.velriria.funaudio.cosyvoice.LocaleManager
import com.velriria.funaudio.cosyvoice.TextCallback

class AnimatedImageLayout(context: Context) : FrameLayout(context), TextCallback {
    
    var drawable: Drawable? = null
    var started = false
    lateinit var label: TextView
    
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        LocaleManager.removeListener(this)
        // AnimatedImageDrawable exists only from API 28, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            (drawable as? AnimatedImageDrawable)?.stop()
        }
    }
    
    override fun onText(newLanguageCode: String) {
        post(WidgetTask(6, this))
    }
    
    /**
     * Truncates rather than rounds: 1.5 dp at density 1 gives 1 px.
     */
    fun dpToPx(dp: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).toInt()
    }
    
    companion object {
        @JvmField
        val SOFT_GRAY_COLOR = Color.parseColor("#D5D9DD")
        @JvmField
        val DARK_NAVY_COLOR = Color.parseColor("#040620")
        @JvmField
        val MUTED_LIGHT_COLOR = Color.parseColor("#D6D9DD")
    }
}
