/*
 * Turns summary markdown into styled text. renderSummary gets a Markwon instance from getRenderer,
 * renders the markdown, trims trailing newlines and lays one body-size span over the result.
 * getRenderer keeps a single renderer keyed by font scale, density and night-mode bits, and
 * rebuilds it through buildRenderer when any of these changes. buildRenderer reads every size and
 * colour from resources into one MarkdownThemePlugin. If anything throws, the raw markdown is
 * returned unstyled.
 */
package app.selretra.view

import com.velriria.funaudio.cosyvoice.R
import android.content.Context
import android.content.res.Configuration
import android.text.SpannableStringBuilder
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velriria.funaudio.cosyvoice.tools.Logger
import io.noties.markwon.Markwon
import io.noties.markwon.MarkwonPlugin
import kotlin.jvm.internal.Ref

/**
 * 摘要专用的 Markdown 渲染器。
 *
 * 使用手动指定的插件集合构建渲染器，并按字体缩放、密度和夜间模式缓存渲染器实例。
 */
object SummaryMarkdownRenderer {

    /**
     * Volatile, so the unlocked fast path in getRenderer sees a renderer and config written by
     * another thread.
     */
    @Volatile
    var cachedRenderer: Markwon? = null

    @Volatile
    var cachedConfig: AppPrefs? = null

    fun renderSummary(context: Context, markdown: String): SpannableStringBuilder {
        // Empty input returns at once, without building a renderer.
        if (markdown.isEmpty()) {
            return SpannableStringBuilder()
        }
        return try {
            // The application context is used because the cached renderer keeps it, through
            // MarkdownThemePlugin, for as long as this object lives.
            val renderer = getRenderer(context.applicationContext)
            val parsed = renderer.toMarkdown(markdown)
            val builder = SpannableStringBuilder(parsed)

            // 去掉末尾多余的换行。
            var cut = builder.length
            // Only trailing newlines are removed: "a\n\n" has length 3, cut stops at 1, and
            // delete(1, 3) leaves "a". Text made only of newlines ends up empty.
            while (cut > 0 && builder[cut - 1] == '\n') {
                cut--
            }
            if (cut < builder.length) {
                builder.delete(cut, builder.length)
            }

            applySummaryStyle(context, builder)
            builder
        } catch (error: Exception) {
            // 渲染失败时回退为原始文本。
            Logger.e(
                "SummaryMarkdownRender",
                "render failed: cause=markdown_render_fail msg=${error.message}"
            )
            SpannableStringBuilder(markdown)
        }
    }

    fun applySummaryStyle(context: Context, builder: SpannableStringBuilder) {
        // Old PendingAction spans are removed first, so styling the same builder twice leaves one
        // span, not two. Empty text is then left with none.
        val spans = builder.getSpans(0, builder.length, PendingAction::class.java)
        for (span in spans) {
            builder.removeSpan(span)
        }

        if (builder.isEmpty()) {
            return
        }

        val textSize = context.resources.getDimensionPixelSize(R.dimen.text_size_body)
        builder.setSpan(
            PendingAction(textSize),
            0,
            builder.length,
            65569
        )
    }

    fun getRenderer(context: Context): Markwon {
        // The key keeps only the night bits of uiMode, so other uiMode changes reuse the cached
        // renderer.
        val config = AppPrefs(
            context.resources.configuration.fontScale,
            context.resources.displayMetrics.density,
            context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        )
        val current = cachedRenderer
        // This fast path takes no lock. cachedConfig is compared with ==, which calls equals on
        // AppPrefs.
        if (current != null && cachedConfig == config) {
            return current
        }
        return synchronized(this) {
            // The check is repeated under the lock, so threads that miss the fast path at the same
            // time build the renderer only once.
            if (cachedRenderer == null || cachedConfig != config) {
                cachedRenderer = buildRenderer(context)
                cachedConfig = config
            }
            // This cannot be null here, since the branch above assigns the renderer whenever it
            // was null.
            cachedRenderer!!
        }
    }

    fun buildRenderer(context: Context): Markwon {
        val defaultHeadingSizes = IntArray(6)
        val rawHeadingSizes = IntArray(6)
        val res = context.resources
        val density = res.displayMetrics.density

        // The base size does double duty: it divides every heading size in MarkdownThemePlugin and
        // is also the raw size of levels 4 to 6, so their multiplier is exactly 1.
        val headingSizeDivisor = res.getDimensionPixelSize(R.dimen.summary_heading_base_size)
        val bodyTextSize = res.getDimensionPixelSize(R.dimen.text_size_body)
        rawHeadingSizes[0] = res.getDimensionPixelSize(R.dimen.summary_h1_scaled_size)
        rawHeadingSizes[1] = res.getDimensionPixelSize(R.dimen.summary_h2_scaled_size)
        rawHeadingSizes[2] = res.getDimensionPixelSize(R.dimen.summary_h3_scaled_size)
        rawHeadingSizes[3] = headingSizeDivisor
        rawHeadingSizes[4] = headingSizeDivisor
        rawHeadingSizes[5] = headingSizeDivisor

        defaultHeadingSizes[0] = res.getDimensionPixelSize(R.dimen.summary_h1_text_size)
        defaultHeadingSizes[1] = res.getDimensionPixelSize(R.dimen.summary_h2_text_size)
        defaultHeadingSizes[2] = res.getDimensionPixelSize(R.dimen.summary_h3_text_size)
        // Levels 4 to 6 reuse the body text size in the array that MarkdownThemePlugin receives as
        // indentSizes.
        defaultHeadingSizes[3] = bodyTextSize
        defaultHeadingSizes[4] = bodyTextSize
        defaultHeadingSizes[5] = bodyTextSize

        val blockquoteTextSize = res.getDimensionPixelSize(R.dimen.summary_quote_text_size)
        val blockquoteMarkerColor = res.getDimensionPixelSize(R.dimen.summary_quote_marker_width)
        val blockquoteIndent = res.getDimensionPixelSize(R.dimen.summary_quote_indent)
        val blockquoteColor = ContextCompat.getColor(context, R.color.search_hit_prefix)
        val blockquoteBlockSpacing = res.getDimensionPixelSize(R.dimen.summary_quote_block_spacing)

        // 引用块嵌套层数计数。
        val nestingDepth = Ref.IntRef()

        val plugins = ArrayList<MarkwonPlugin>(3)
        plugins.add(
            MarkdownThemePlugin(
                rawSizes = rawHeadingSizes,
                sizeDivisor = headingSizeDivisor,
                density = density,
                context = context,
                indentSizes = defaultHeadingSizes,
                nestingDepth = nestingDepth,
                textSize = blockquoteTextSize,
                textColor = blockquoteColor,
                markerColor = blockquoteMarkerColor,
                leadingMargin = blockquoteIndent,
                blockSpacing = blockquoteBlockSpacing
            )
        )
        // Markwon's builder puts its core plugin first and gives the theme its defaults (8dp code
        // block margin, 24dp block margin, 4dp quote width, 1dp strokes) before the plugins
        // configure it in order.
        return Markwon.builder(context).usePlugins(plugins).build()
    }
}
