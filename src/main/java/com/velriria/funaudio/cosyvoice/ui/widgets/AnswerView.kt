/*
 * Shows an optional question and an answer in a vertically scrolling column, with a fade overlaid
 * at the bottom while more content lies below. setContent fills the texts and reapplies the
 * question's line limit. On the next frame it scrolls to the end and recomputes the fade.
 * Scrolling and size changes also recompute the fade. Tapping the question switches it between two
 * lines with an ellipsis and its full length; reset folds it and clears both texts.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velriria.funaudio.cosyvoice.R

/**
 * 展示提问摘要与回答，点击提问文字在 2 行截断与完整展示之间切换。
 */
class AnswerView(context: Context) : FrameLayout(context) {

    /**
     * Pixels per dp, used by dpToPx and for the 14dp text size.
     */
    private val density = resources.displayMetrics.density

    private val scrollView = ScrollView(context)
    private val headerView = TextView(context)
    private val questionView = TextView(context)
    private val footerView = TextView(context)
    private val answerView = TextView(context)
    private val fadeView = View(context)

    private val textColor = ContextCompat.getColor(context, R.color.base_text_color)

    /** 是否已展开（完整展示提问文字）。 */
    private var expanded = false
    private var currentQuestion = ""
    private var currentAnswer = ""

    private var pendingUpdate = false

    /** Set by BubbleFanMenuTouchListener's answer kind on a touch down or move. */
    var touchActive = false

    init {
        /** 底部渐隐最终颜色与气泡背景一致。 */
        val bgColor = ContextCompat.getColor(context, R.color.bubble_background_color)

        // With the scroll bar and edge glow off, the fade overlay is the only cue that more text
        // lies below.
        scrollView.isVerticalScrollBarEnabled = false
        scrollView.overScrollMode = View.OVER_SCROLL_NEVER
        addView(scrollView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // The 40dp bottom padding matches fadeView's 40dp height.
            setPadding(dpToPx(18f), dpToPx(12f), dpToPx(18f), dpToPx(40f))
        }
        scrollView.addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        styleText(headerView, context.getString(R.string.vocal_ask_answer))
        styleText(footerView, context.getString(R.string.vocal_answer))
        setupBody(questionView)
        setupBody(answerView)

        // 标题与正文间距 8dp；提问段与「回答」标题之间间距 16dp。
        content.addView(headerView, createItemParams(8f))
        content.addView(questionView, createItemParams(16f))
        content.addView(footerView, createItemParams(8f))
        // The answer comes last, so it gets no bottom margin.
        content.addView(answerView, createItemParams(0f))

        // 点击提问文字在 2 行截断与完整展示之间切换
        questionView.setOnClickListener {
            // The flag survives setContent, so a question opened once stays open for later content
            // until reset clears it.
            expanded = !expanded
            applyLineLimit()
        }

        // 底部向背景色渐隐，提示下方还有内容。
        val base = bgColor
        // The top stop is the bubble color with its alpha cleared, e.g. 0xFFF5F5F5 becomes
        // 0x00F5F5F5. The fade therefore blends within one hue instead of through transparent
        // black.
        fadeView.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(base and 0x00FFFFFF, base)
        )
        // Hidden until updateFadeVisibility has real heights to compare.
        fadeView.visibility = GONE
        // Added after scrollView, so FrameLayout draws it over the text, pinned to the bottom
        // edge.
        addView(
            fadeView,
            LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(40f)).apply {
                gravity = Gravity.BOTTOM
            }
        )

        // Returning false leaves the touch to ScrollView, so scrolling still works.
        scrollView.setOnTouchListener { _, _ ->
            pendingUpdate = false
            false
        }

        // 滚动时更新底部渐隐的可见性
        scrollView.setOnScrollChangeListener { _, _, _, _, _ ->
            updateFadeVisibility()
        }
    }

    private fun setupBody(view: TextView) {
        view.setTextColor(textColor)
        // A pixel size derived from density gives 14dp, so the user's font scale does not change
        // it.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * density)
        view.setLineSpacing(0f, 1.15f)  // 正文行距 1.15 倍
        view.setIncludeFontPadding(false)
        // Keeps an empty body at least 20dp tall.
        view.minHeight = dpToPx(20f)
    }

    /** 按当前展开状态应用提问文字的行数/截断行为。 */
    private fun applyLineLimit() {
        if (expanded) {
            // MAX_VALUE lifts the limit, and the ellipsis is cleared along with it.
            questionView.maxLines = Integer.MAX_VALUE
            questionView.ellipsize = null
        } else {
            questionView.maxLines = 2
            questionView.ellipsize = TextUtils.TruncateAt.END
        }
    }

    /**
     * Rounds to the nearest pixel, e.g. 18dp at density 2.75 gives 49.5 + 0.5, which truncates to
     * 50.
     */
    private fun dpToPx(dp: Float): Int = (dp * density + 0.5f).toInt()

    private fun styleText(view: TextView, text: String) {
        view.text = text
        view.setTextColor(textColor)
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * density)
        // 「提问/回答」与正文同字号，另用 medium 字重做区分。
        view.typeface = android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL)
        view.setIncludeFontPadding(false)
    }

    /** 更新提问/回答内容，并按当前展开状态应用提问截断。 */
    fun setContent(question: String, answer: String) {
        // Identical text returns early, so repeated calls neither rescroll to the bottom nor undo
        // the reader's scroll position.
        if (question == currentQuestion && answer == currentAnswer) return
        currentQuestion = question
        currentAnswer = answer
        val hasQuestion = question.isNotEmpty()
        // An empty question hides both the label and the text; the old question text stays in the
        // hidden view.
        headerView.visibility = if (hasQuestion) VISIBLE else GONE
        questionView.visibility = if (hasQuestion) VISIBLE else GONE
        if (hasQuestion) {
            questionView.text = question
        }
        answerView.text = answer
        // Reapplied here because reset may have cleared expanded since the last call.
        applyLineLimit()
        // 下一帧滚到底部并刷新渐隐。
        post {
            pendingUpdate = false
            // E.g. 900px of content in a 600px viewport scrolls to 300; shorter content clamps to
            // 0.
            val bottom = (scrollView.getChildAt(0)?.height ?: 0) - scrollView.height
            scrollView.scrollTo(0, if (bottom > 0) bottom else 0)
            updateFadeVisibility()
        }
    }

    /** Clears the question and answer and folds the question back to two lines. */
    fun reset() {
        // Clearing the flag first lets setContent's applyLineLimit fold the question. If both
        // texts are already empty, setContent returns early, and the two-line limit takes effect
        // on the next non-empty call.
        expanded = false
        setContent("", "")
    }

    /**
     * 仅在内容超出视口且未滚到底时显示底部渐隐。
     */
    private fun updateFadeVisibility() {
        // With no child there is nothing to measure, so the fade is left as it is.
        val child = scrollView.getChildAt(0) ?: return
        val contentHeight = child.height
        val viewHeight = scrollView.height
        // Allows one pixel of slack, e.g. content 1000, viewport 600 and scrollY 399 give 999 >=
        // 999, which counts as the bottom.
        val atBottom = scrollView.scrollY + viewHeight >= contentHeight - 1
        // Content must exceed the viewport by more than one pixel, so 601px of content in 600px
        // shows no fade.
        val overflow = contentHeight > viewHeight + 1
        fadeView.visibility = if (!overflow || atBottom) GONE else VISIBLE
    }

    private fun createItemParams(bottomMarginDp: Float) =
        LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            // Only the bottom margin varies; the other margins are zero.
            leftMargin = dpToPx(0f)
            topMargin = dpToPx(0f)
            rightMargin = dpToPx(0f)
            bottomMargin = dpToPx(bottomMarginDp)
        }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A new viewport height can add or remove overflow.
        updateFadeVisibility()
    }

}
