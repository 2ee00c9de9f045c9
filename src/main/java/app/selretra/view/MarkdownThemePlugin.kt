/*
 * Gives Markwon the summary look. It registers span factories for bold text, paragraphs and
 * headings, and sets heading sizes, the heading typeface, margins and the bullet on the theme. It
 * also replaces the block-quote visitor and the block handler. All values arrive through the
 * constructor, which SummaryMarkdownRenderer.buildRenderer fills from resources. nestingDepth is
 * the counter that StyledTextVisitor changes while rendering.
 */
package app.selretra.view

import com.velriria.funaudio.cosyvoice.R
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import androidx.core.content.ContextCompat
import com.velriria.funaudio.cosyvoice.ui.widgets.DrawableUtils
import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.MarkwonSpansFactory
import io.noties.markwon.MarkwonVisitor
import io.noties.markwon.core.MarkwonTheme
import kotlin.jvm.internal.Ref
import org.commonmark.node.BlockQuote
import org.commonmark.node.Heading
import org.commonmark.node.Paragraph
import org.commonmark.node.StrongEmphasis

final class MarkdownThemePlugin(rawSizes: IntArray, sizeDivisor: Int, density: Float, context: Context, indentSizes: IntArray, nestingDepth: Ref.IntRef, textSize: Int, textColor: Int, markerColor: Int, leadingMargin: Int, blockSpacing: Int) : AbstractMarkwonPlugin() {
    val rawSizes: IntArray
    val sizeDivisor: Int
    val density: Float
    val context: Context
    val indentSizes: IntArray
    val nestingDepth: Ref.IntRef
    val textSize: Int
    val textColor: Int
    val markerColor: Int
    val leadingMargin: Int
    val blockSpacing: Int

    init {
        this.rawSizes = rawSizes
        this.sizeDivisor = sizeDivisor
        this.density = density
        this.context = context
        this.indentSizes = indentSizes
        this.nestingDepth = nestingDepth
        this.textSize = textSize
        this.textColor = textColor
        this.markerColor = markerColor
        this.leadingMargin = leadingMargin
        this.blockSpacing = blockSpacing
    }

    override fun configureSpansFactory(builder: MarkwonSpansFactory.Builder) {
        // setFactory replaces whatever factory StrongEmphasis already has, while the addFactory
        // calls below keep the existing Paragraph and Heading factories and add these alongside
        // them.
        builder.setFactory(StrongEmphasis::class.java, InlineSpanFactory())
        // The spacing is 6 dp in pixels, truncated: density 2.625 gives 15.75, so 15.
        builder.addFactory(Paragraph::class.java, ConditionalSpanHandler((6 * density).toInt()))
        builder.addFactory(Heading::class.java, LayoutChangeListener(indentSizes))
    }

    override fun configureTheme(builder: MarkwonTheme.Builder) {
        val headingSizes = FloatArray(6)
        for (i in 0 until 6) {
            // Each multiplier is the raw size divided by sizeDivisor in float arithmetic: raw 60
            // with divisor 40 gives 1.5. rawSizes needs at least six entries or the indexing
            // throws.
            headingSizes[i] = rawSizes[i].toFloat() / sizeDivisor
        }
        builder.headingTextSizeMultipliers(headingSizes)
        // A break height of 0 means no break line is drawn under headings.
        builder.headingBreakHeight(0)

        val typeface = if (Build.VERSION.SDK_INT >= 28) {
            DrawableUtils.createDefaultMediumTypeface()
        } else {
            Typeface.DEFAULT
        }
        builder.headingTypeface(typeface)

        builder.blockMargin((24 * density).toInt())
        builder.bulletWidth((6 * density).toInt())
        builder.listItemColor(ContextCompat.getColor(context, R.color.memo_todo_accent))
    }

    override fun configureVisitor(visitor: MarkwonVisitor.Builder) {
        // StyledTextVisitor ends each quote with visitor.blockEnd, so quotes also get their
        // trailing spacing from the LineBreakVisitor registered next.
        visitor.on(BlockQuote::class.java, StyledTextVisitor(nestingDepth, textSize, textColor, markerColor, leadingMargin))
        visitor.blockHandler(LineBreakVisitor(blockSpacing))
    }
}
