package app.selretra.view

import android.content.Context
import android.content.res.Configuration
import android.taobao.windvane.extra.uc.c_2
import android.text.SpannableStringBuilder
import android.widget.TextView
import androidx.appcompat.widget.r1_2
import androidx.core.content.ContextCompat
import app.brabetix.TaskDispatcher
import bridge.BridgeRequest
import com.velriria.funaudio.cosyvoice.tools.Logger
import handler.NoOpHandler
import java.util.Collections
import json.JsonEncoder
import kotlin.jvm.internal.Ref
import listener.ActivityListener
import markdown.AbstractPlugin
import markdown.SupportPlugin
import markdowncore.PrimaryPlugin
import markdowncore.ThemeBuilder
import processor.DefaultProcessor
import render.HistoryDetailBinding
import util.BridgeRegistry

/**
 * 摘要专用的 Markdown 渲染器。
 *
 * 使用手动指定的插件集合构建渲染器，并按字体缩放、密度和夜间模式缓存渲染器实例。
 */
object SummaryMarkdownRenderer {

    @Volatile
    var cachedRenderer: TaskDispatcher? = null

    @Volatile
    var cachedConfig: AppPrefs? = null

    /**
     * Empty input returns an empty builder without building or looking up a renderer.
     */
    fun renderSummary(context: Context, markdown: String): SpannableStringBuilder {
        if (markdown.isEmpty()) {
            return SpannableStringBuilder()
        }
        return try {
            // The application context is used because the renderer is cached in this object and
            // outlives any activity.
            val renderer = getRenderer(context.applicationContext)
            val parsed = renderer.renderMarkdown(markdown)
            val builder = SpannableStringBuilder(parsed)

            // 去掉末尾多余的换行。
            var cut = builder.length
            // All trailing newlines are trimmed; "a\n\n" becomes "a", and input made only of
            // newlines becomes empty.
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
            // Any exception falls back to the unstyled source text, so the caller always gets a
            // result.
            SpannableStringBuilder(markdown)
        }
    }

    fun applySummaryStyle(context: Context, builder: SpannableStringBuilder) {
        // Existing PendingAction spans are removed first, so restyling the same builder never
        // stacks sizes.
        val spans = builder.getSpans(0, builder.length, PendingAction::class.java)
        for (span in spans) {
            builder.removeSpan(span)
        }

        if (builder.isEmpty()) {
            return
        }

        val textSize = context.resources.getDimensionPixelSize(2131100000)
        builder.setSpan(
            PendingAction(textSize),
            0,
            builder.length,
            65569
        )
    }

    fun getRenderer(context: Context): TaskDispatcher {
        // The cache key covers font scale, density and night-mode bits, so changing any of them
        // rebuilds the renderer.
        val config = AppPrefs(
            context.resources.configuration.fontScale,
            context.resources.displayMetrics.density,
            context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        )
        // Fast path without a lock. Both fields are volatile, and the double check inside the
        // synchronized block stops two threads from building at once.
        val current = cachedRenderer
        if (current != null && cachedConfig == config) {
            return current
        }
        return synchronized(this) {
            if (cachedRenderer == null || cachedConfig != config) {
                cachedRenderer = buildRenderer(context)
                cachedConfig = config
            }
            cachedRenderer!!
        }
    }

    fun buildRenderer(context: Context): TaskDispatcher {
        val defaultHeadingSizes = IntArray(6)
        val rawHeadingSizes = IntArray(6)
        val res = context.resources
        val density = res.displayMetrics.density

        val headingSizeDivisor = res.getDimensionPixelSize(2131099999)
        val bodyTextSize = res.getDimensionPixelSize(2131100000)
        rawHeadingSizes[0] = res.getDimensionPixelSize(2131099990)
        rawHeadingSizes[1] = res.getDimensionPixelSize(2131099992)
        rawHeadingSizes[2] = res.getDimensionPixelSize(2131099994)
        // Heading levels 4 to 6 use the divisor itself as the raw size, which gives a multiplier
        // of exactly 1.
        rawHeadingSizes[3] = headingSizeDivisor
        rawHeadingSizes[4] = headingSizeDivisor
        rawHeadingSizes[5] = headingSizeDivisor

        defaultHeadingSizes[0] = res.getDimensionPixelSize(2131099989)
        defaultHeadingSizes[1] = res.getDimensionPixelSize(2131099991)
        defaultHeadingSizes[2] = res.getDimensionPixelSize(2131099993)
        defaultHeadingSizes[3] = bodyTextSize
        defaultHeadingSizes[4] = bodyTextSize
        defaultHeadingSizes[5] = bodyTextSize

        val blockquoteTextSize = res.getDimensionPixelSize(2131099997)
        val blockquoteMarkerColor = res.getDimensionPixelSize(2131099996)
        val blockquoteIndent = res.getDimensionPixelSize(2131099995)
        val blockquoteColor = ContextCompat.getColor(context, 2131035273)
        // One depth counter is shared by every visitor built from this renderer.
        val blockquoteBlockSpacing = res.getDimensionPixelSize(2131099988)

        // 引用块嵌套层数计数。
        val nestingDepth = Ref.IntRef()

        val plugins = ArrayList<AbstractPlugin>(3)
        val bufferType = TextView.BufferType.SPANNABLE
        plugins.add(PrimaryPlugin())
        plugins.add(SupportPlugin())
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
        if (plugins.isEmpty()) {
            throw IllegalStateException("No plugins were added to this builder. Use #usePlugin method to add them")
        }

        // 去重，并把 PrimaryPlugin 放到最前面。
        val ordered = ArrayList<AbstractPlugin>(plugins.size)
        // The visiting set is added to and then removed at once, so the cycle check never fires
        // here; the result is de-duplication, with any PrimaryPlugin moved to index 0.
        val visiting = HashSet<AbstractPlugin>(3)
        for (plugin in plugins) {
            if (!ordered.contains(plugin)) {
                if (visiting.contains(plugin)) {
                    throw IllegalStateException("Cyclic dependency chain found: $visiting")
                }
                visiting.add(plugin)
                visiting.remove(plugin)
                if (!ordered.contains(plugin)) {
                    if (PrimaryPlugin::class.java.isAssignableFrom(plugin.javaClass)) {
                        ordered.add(0, plugin)
                        continue
                    }
                    ordered.add(plugin)
                }
            }
        }

        val dispatcher = TaskDispatcher(20)
        val themeDensity = context.resources.displayMetrics.density
        val theme = ThemeBuilder()
        // Adding 0.5f before the cast rounds to nearest; at density 2.75, 8dp gives 22.5, which
        // becomes 22.
        theme.paddingSize = (8 * themeDensity + 0.5f).toInt()
        theme.listIndent = (24 * themeDensity + 0.5f).toInt()
        val bulletWidth = (4 * themeDensity + 0.5f).toInt()
        theme.bulletWidth = bulletWidth
        val strokeWidth = (1 * themeDensity + 0.5f).toInt()
        theme.strokeWidth = strokeWidth
        theme.dividerHeight = strokeWidth
        theme.bulletRadius = bulletWidth

        val configBuilder = r1_2()
        val visitorRegistry = BridgeRegistry(20)
        val spanFactories = BridgeRequest()
        spanFactories.factories = HashMap(3)
        // Plugins configure in order, so a later plugin overwrites theme values set by an earlier
        // one. MarkdownThemePlugin sets dividerHeight back to 0 after strokeWidth.
        for (plugin in ordered) {
            plugin.configureTheme(theme)
            plugin.configureVisitor(visitorRegistry)
            plugin.configureSpans(spanFactories)
        }

        // Values are copied into a fresh theme, so later changes to the working theme do not reach
        // the built configuration.
        val builtTheme = ThemeBuilder()
        builtTheme.accentColor = theme.accentColor
        builtTheme.listIndent = theme.listIndent
        builtTheme.bulletWidth = theme.bulletWidth
        builtTheme.strokeWidth = theme.strokeWidth
        builtTheme.blockMargin = theme.blockMargin
        builtTheme.paddingSize = theme.paddingSize
        builtTheme.dividerHeight = theme.dividerHeight
        builtTheme.headingTypeface = theme.headingTypeface
        builtTheme.headingSizeMultipliers = theme.headingSizeMultipliers
        builtTheme.bulletRadius = theme.bulletRadius

        // The factories map is wrapped read-only before being handed to the renderer.
        val spansFactory = ActivityListener(Collections.unmodifiableMap(spanFactories.factories))
        configBuilder.a = builtTheme
        configBuilder.g = spansFactory
        // Unset components get defaults; fields already set on the builder are kept.
        if (configBuilder.b == null) {
            configBuilder.b = JsonEncoder()
        }
        if (configBuilder.c == null) {
            configBuilder.c = NoOpHandler()
        }
        if (configBuilder.d == null) {
            configBuilder.d = NoOpHandler()
        }
        if (configBuilder.e == null) {
            configBuilder.e = c_2()
        }
        if (configBuilder.f == null) {
            configBuilder.f = DefaultProcessor(8)
        }
        val configuration = HistoryDetailBinding(configBuilder)
        val visitorFactory = BridgeRegistry(19, visitorRegistry, configuration)
        return TaskDispatcher(
            TaskDispatcher(dispatcher),
            visitorFactory,
            configuration,
            Collections.unmodifiableList(ordered),
            10
        )
    }
}
