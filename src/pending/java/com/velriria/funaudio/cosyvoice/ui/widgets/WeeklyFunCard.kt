/*
 * Builds a rounded, gradient-backed card in code, holding a weekly title, an answer text, a footer
 * line, a share button and an illustration, with every size given in dp and converted through dp.
 * loadIllustration shows a cached bitmap, or on a miss decodes a default drawable and saves it
 * asynchronously with a dark-mode overlay color. It applies the result only if its request id is
 * still current. The companion's insertLineBreaks splits text after sentence-ending punctuation.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.content.Context
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velriria.funaudio.cosyvoice.tools.Logger
import java.util.regex.Pattern

class WeeklyFunCard(context: Context) : FrameLayout(context) {
    val titleView = TextView(context)
    val answerView = TextView(context)
    val footerView = TextView(context)
    val illustrationView = ImageView(context)
    /**
     * This is read once at construction, so a later night-mode change shows only on a newly built
     * card.
     */
    val isDarkMode = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
        Configuration.UI_MODE_NIGHT_YES
    /**
     * Called by the share button's click handler; a click does nothing while this is null.
     */
    var onShareClickListener: (() -> Unit)? = null

    // Id of the latest illustration request; results of older requests are ignored
    var illustrationRequestId = 0

    init {
        titleView.text =
            context.getString(com.velriria.funaudio.cosyvoice.R.string.fun_info_this_week_dialect)
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        titleView.setTextColor(ContextCompat.getColor(context, com.velriria.funaudio.cosyvoice.R.color.f_1F1F1F))
        titleView.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

        answerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        answerView.setTextColor(ContextCompat.getColor(context, com.velriria.funaudio.cosyvoice.R.color.f_1F1F1F))
        answerView.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        answerView.setLineSpacing(0f, 1f)

        footerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        footerView.setTextColor(ContextCompat.getColor(context, com.velriria.funaudio.cosyvoice.R.color.f_999999))

        illustrationView.scaleType = ImageView.ScaleType.FIT_CENTER

        val cardBackground = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(
                ContextCompat.getColor(context, com.velriria.funaudio.cosyvoice.R.color.f_current_week_fun_gradient_start),
                ContextCompat.getColor(context, com.velriria.funaudio.cosyvoice.R.color.f_current_week_fun_gradient_end)
            )
        ).apply {
            cornerRadius = dp(16).toFloat()
        }
        background = cardBackground
        // Children are clipped to the 16dp rounded outline of the background.
        clipToOutline = true
        // Child positions below are measured from inside this padding, so the text column starts
        // 56dp from the top.
        setPadding(dp(20), dp(56), dp(20), dp(20))

        // The illustration is added first, so it is drawn beneath the text column added later.
        // With the 20dp start padding it sits 220dp from the start and 120dp from the top, which
        // lets it overlap the end of the 222dp-wide answer and footer.
        addView(
            illustrationView,
            FrameLayout.LayoutParams(dp(176), dp(176)).apply {
                gravity = Gravity.START or Gravity.TOP
                marginStart = dp(200)
                topMargin = dp(64)
            }
        )

        val header = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(
                titleView,
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            )
            // A blank 20dp square at the end stops the weighted title from reaching the header's
            // end.
            addView(
                View(context),
                LinearLayout.LayoutParams(dp(20), dp(20))
            )
        }

        val shareIcon = ImageView(context).apply {
            setImageResource(com.velriria.funaudio.cosyvoice.R.drawable.ic_fun_share)
            setColorFilter(ContextCompat.getColor(context, 2131034361))
        }
        val shareContainer = FrameLayout(context).apply {
            isClickable = true
            isFocusable = true
            setPadding(dp(12), dp(12), dp(12), dp(12))
            addView(shareIcon, FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER))
            setOnClickListener {
                onShareClickListener?.invoke()
            }
        }

        addView(
            shareContainer,
            FrameLayout.LayoutParams(dp(44), dp(44)).apply {
                gravity = Gravity.TOP or Gravity.END
                // The negative margins reach into the padding, placing the 44dp button 48dp from
                // the top and 8dp from the end.
                topMargin = -dp(8)
                marginEnd = -dp(12)
            }
        )
        // When the posted task runs, the card's parent, if it is a View, is asked to lay out
        // again.
        titleView.post { (parent as? View)?.requestLayout() }

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(header)
            addView(
                answerView,
                LinearLayout.LayoutParams(dp(222), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(16)
                }
            )
            addView(
                footerView,
                LinearLayout.LayoutParams(dp(222), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(16)
                }
            )
        }
        addView(
            content,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        )
    }

    /**
     * Converts with the display density and truncates; for example, 16dp at density 2.75 is 44px.
     */
    fun dp(value: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            resources.displayMetrics
        ).toInt()
    }

    fun loadIllustration(loadRequestId: Int) {
        val mode = if (isDarkMode) "dark" else "light"
        // The key depends only on night mode, so these cards share just two cache entries:
        // default:light and default:dark.
        val cacheKey =
            "default:$mode"
        // A cache hit is applied at once, without checking the request id.
        IllustrationCache.getBitmap(cacheKey)?.let {
            illustrationView.setImageBitmap(it)
            return
        }
        val defaultBitmap = BitmapFactory.decodeResource(
            resources,
            com.velriria.funaudio.cosyvoice.R.drawable.img_weekly_default_loading
        )
        if (defaultBitmap == null) {
            Logger.e(TAG, "fun default illustration decode failed")
            return
        }

        // Only dark mode passes an overlay color along with the bitmap.
        val overlayColor = if (isDarkMode) {
            ContextCompat.getColor(
                context,
                com.velriria.funaudio.cosyvoice.R.color.f_000000_35
            )
        } else {
            null
        }
        
        // The callback applies a non-null result only if loadRequestId, captured now, still equals
        // illustrationRequestId when the callback runs, so an older request cannot replace a newer
        // image.
        IllustrationCache.saveBitmapAsync(defaultBitmap, overlayColor, cacheKey) { bitmap ->
            if (bitmap != null && loadRequestId == illustrationRequestId) {
                illustrationView.setImageBitmap(bitmap)
            }
        }
    }

    companion object {
        private const val TAG = "WeeklyFunCard"
        /**
         * Matches integers and decimals such as 12 or 1.5.
         */
        val NUMBER_PATTERN: Pattern = Pattern.compile("\\d+(?:\\.\\d+)?")
        val SENTENCE_END_CHARS = charArrayOf('。', '！', '？', '；', '!', '?', ';', '…')

        fun insertLineBreaks(text: String): String {
            if (text.isEmpty()) return text
            val builder = StringBuilder(text.length + 8)
            for (index in text.indices) {
                val char = text[index]
                builder.append(char)
                if (char in SENTENCE_END_CHARS && index < text.length - 1) {
                    val next = text[index + 1]
                    // A break goes only between a sentence mark and the text that follows it. For
                    // example, 好。走 becomes 好。 with 走 on a new line, while runs like ？！, marks
                    // already followed by a newline, and a mark at the very end get no break.
                    if (next != '\n' && next !in SENTENCE_END_CHARS) {
                        builder.append('\n')
                    }
                }
            }
            return builder.toString()
        }
    }
}
