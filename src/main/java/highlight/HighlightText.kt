package highlight

import android.content.Context
import android.content.res.Resources
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import com.velriria.funaudio.cosyvoice.R

/**
 * Marks every occurrence of a search keyword in a text with the app's highlight colour. The colour
 * is read from the resources registered last and cached until they change.
 */
object HighlightText {

    private var resources: Resources? = null
    private var cachedColor: Int? = null

    @JvmStatic
    fun initResources(res: Resources) {
        resources = res
        cachedColor = null
    }

    @JvmStatic
    fun applyResources(res: Resources) = initResources(res)

    @JvmStatic
    fun clearCache(res: Resources) {
        if (resources === res) cachedColor = null
    }

    @JvmStatic
    fun highlight(context: Context, content: CharSequence, keyword: String?): CharSequence {
        if (keyword.isNullOrEmpty()) return content
        val res = resources ?: context.resources
        val color = cachedColor ?: res.getColor(R.color.highlight_text, null).also { cachedColor = it }
        val spannable = SpannableString(content)
        val text = content.toString()
        var start = text.indexOf(keyword, ignoreCase = true)
        while (start >= 0) {
            spannable.setSpan(ForegroundColorSpan(color), start, start + keyword.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            start = text.indexOf(keyword, start + keyword.length, ignoreCase = true)
        }
        return spannable
    }
}
