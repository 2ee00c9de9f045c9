/*
 * Shows a meeting's AI summary, observed from the activity-shared DetailViewModel, as rendered
 * markdown with an optional translation, and switches to an editable markdown field when expanded.
 * Observer callbacks and edit-mode exits go through refreshState, which picks the loading, empty
 * or rendered state; showSummary builds displayedText and plainText, which the search methods
 * index into and applyHighlights colours. Edit mode lazily creates an EditText, fills it with the
 * joined original markdown, and blocks refreshState until it ends. View references are nulled in
 * onDestroyView, so every method null-checks them, while data such as summary, matches and
 * searchKeyword outlive the view.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.SelreTraDetailActivity
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.InputTextWatcher
import com.velriria.funaudio.cosyvoice.selretra.ui.widgets.SelreTraTextSelectionSupport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import selretra.data.MeetingDetail
import detail.DetailViewModel
import widget.DividerSpan
import app.selretra.view.FontWeightSpan
import widget.HeadingSpan
import app.selretra.view.LoadingView
import app.selretra.view.SummaryMarkdownRenderer
import app.selretra.view.TextSelectionSupport
import java.util.Locale
import io.noties.markwon.core.spans.CodeSpan
import io.noties.markwon.core.spans.LastLineSpacingSpan
import io.noties.markwon.editor.EditHandler
import io.noties.markwon.editor.MarkwonEditor
import io.noties.markwon.editor.MarkwonEditorTextWatcher

/**
 * Implements the host's match-navigation and expandable-sheet contracts; the overridden names do
 * not match their behaviour, so read each method's body before relying on its name.
 */
class SelreTraSummaryFragment : Fragment(), TextMatchController, ExpandableSheet {

    var scrollView: ScrollView? = null
    var contentLayout: LinearLayout? = null
    var progressView: LoadingView? = null
    var contentText: TextView? = null
    var navLayout: LinearLayout? = null
    var prevButton: ImageView? = null
    var nextButton: ImageView? = null
    var moreButton: ImageView? = null
    /**
     * Markdown editor, not a search box: created on the first setExpanded(true) and reused
     * afterwards, null before that and after onDestroyView.
     */
    var searchInput: EditText? = null
    /**
     * Mirrors the last setExpanded value; while true, refreshState leaves the view untouched so
     * observer updates cannot overwrite the editor.
     */
    var editMode = false
    /**
     * The setter is renamed for the JVM because a property setter named setSearchActive(Boolean)
     * would clash with the overridden setSearchActive(Boolean) below.
     */
    @set:JvmName("setSearchActiveFlag")
    var searchActive = false
    /**
     * True only for the duration of the programmatic setText in setExpanded, so text watchers can
     * tell it apart from typing.
     */
    var suppressTextWatch = false
    var summary: MeetingDetail? = null
    /**
     * 1 means liked, -1 disliked, 0 neither, as read by updateFeedbackIcons and written by the
     * toggle methods.
     */
    var summaryState = 0
    /**
     * Separates "detail arrived but has no text" (empty state) from "no detail yet" (loading
     * state) in refreshState.
     */
    var hasSummary = false
    var displayedText = SpannableStringBuilder()
    /**
     * Only the highlight spans added by applyHighlights, so they can be removed on the next pass
     * without stripping the markdown spans in displayedText.
     */
    val appliedSpans = mutableListOf<Any>()
    /**
     * String form of displayedText; match offsets come from it, so they line up with character
     * offsets in the text view.
     */
    var plainText = ""
    var searchKeyword = ""
    var translationMode = SelreTraOriginalFragment.TranslationMode.OFF
    /**
     * Each range is inclusive, for example a 3-character match at 5 is 5..7, which is why
     * applyHighlights uses last + 1 as the end.
     */
    val matches = mutableListOf<IntRange>()
    /**
     * Index into matches, or -1 when there are none.
     */
    var currentMatch = -1
    /**
     * The colour values are resolved on first read through requireContext, so the first read must
     * happen while the fragment is attached.
     */
    val normalHighlightColor by lazy { ContextCompat.getColor(requireContext(), R.color.selretra_body_highlight_bg) }
    val currentHighlightBackground by lazy { ContextCompat.getColor(requireContext(), R.color.selretra_body_active_highlight_bg) }
    val currentHighlightForeground by lazy { ContextCompat.getColor(requireContext(), R.color.selretra_body_active_highlight_text) }
    val textColor by lazy { ContextCompat.getColor(requireContext(), R.color.cosy_text_primary) }
    val translationColor by lazy { ContextCompat.getColor(requireContext(), R.color.cosy_text_secondary) }
    var basePadding = 0
    /**
     * Extra bottom padding last applied by setCursor; basePadding is the fixed part it is added
     * to.
     */
    var bottomInset = 0
    val viewModel: DetailViewModel by activityViewModels()
    /**
     * Set by setSearchActive; showSummary reads it so the nav row stays hidden across re-renders.
     */
    var controlsHidden = false

    /**
     * Builds the hierarchy in code: a ScrollView holding a vertical column with the loading view,
     * the summary text and the feedback row; the editor is inserted later, just before the row.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val scale = resources.displayMetrics.density
        val inputPadding = resources.getDimensionPixelSize(R.dimen.panel_input_padding_h)
        // 12 dp in pixels, for example density 2.0 gives 24 px; kept as basePadding so setCursor
        // can add to it.
        val verticalPadding = (12 * scale).toInt()
        basePadding = verticalPadding
        scrollView = ScrollView(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            isFillViewport = true
        }
        contentLayout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(inputPadding, verticalPadding, inputPadding, verticalPadding)
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val loadingView = LoadingView(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        progressView = loadingView
        contentLayout?.addView(loadingView)
        val textView = TextView(requireContext()).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_body))
            setTextColor(textColor)
            setLineSpacing(0f, 1f)
            highlightColor = ContextCompat.getColor(requireContext(), R.color.text_highlight)
            visibility = View.GONE
            TextSelectionSupport.install(this, SelreTraTextSelectionSupport.MenuMode.COPY_AND_SELECT_ALL, null, {}, null)
        }
        contentText = textView
        contentLayout?.addView(textView)
        navLayout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            setPadding(0, verticalPadding, 0, 0)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            visibility = View.GONE
        }
        val controlSize = resources.getDimensionPixelSize(R.dimen.action_bar_control_size)
        val controlPadding = resources.getDimensionPixelSize(R.dimen.action_bar_control_padding)
        val controlSpacing = resources.getDimensionPixelSize(R.dimen.action_bar_control_spacing)
        // Centres the icon inside the square control, for example size 40 and padding 24 give 8 px
        // per side; clamped so a larger padding cannot go negative.
        val iconPadding = ((controlSize - controlPadding) / 2).coerceAtLeast(0)
        prevButton = createNavButton(controlSize, iconPadding, R.drawable.ic_nav_up) { toggleLike() }
        nextButton = createNavButton(controlSize, iconPadding, R.drawable.ic_nav_down) { toggleDislike() }
        // Copies getDisplayedText, which is raw markdown, not the rendered text.
        moreButton = createNavButton(controlSize, iconPadding, R.drawable.ic_nav_more) { copyContent(getDisplayedText()) }
        navLayout?.addView(prevButton)
        // The first button keeps the params from createNavButton; the later two get the spacing as
        // a left margin.
        navLayout?.addView(nextButton, LinearLayout.LayoutParams(controlSize, controlSize).apply { leftMargin = controlSpacing })
        navLayout?.addView(moreButton, LinearLayout.LayoutParams(controlSize, controlSize).apply { leftMargin = controlSpacing })
        contentLayout?.addView(navLayout)
        scrollView?.addView(contentLayout)
        val touchSlop = ViewConfiguration.get(requireContext()).scaledTouchSlop
        scrollView!!.setOnTouchListener(DragGestureListener(touchSlop, this, 0))
        return scrollView!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts in the loading state until the first detail arrives.
        showProgress()
        // Both observers end in refreshState, so the display is right whichever of detail or
        // translation mode arrives first.
        viewModel.detail.observe(viewLifecycleOwner) { detail ->
            summary = detail
            hasSummary = detail != null
            refreshState()
        }
        viewModel.translationMode.observe(viewLifecycleOwner) { mode ->
            translationMode = mode
            refreshState()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the loading animation before the reference is dropped; editMode is reset so a
        // recreated view starts in display mode with a fresh editor.
        progressView?.stop()
        scrollView = null
        contentLayout = null
        progressView = null
        contentText = null
        navLayout = null
        prevButton = null
        nextButton = null
        moreButton = null
        searchInput = null
        editMode = false
        searchActive = false
        suppressTextWatch = false
    }

    /**
     * One-based counter for the host, for example currentMatch 2 of 5 matches gives "3/5"; "0/0"
     * when there are none.
     */
    override fun getQuery(): String =
        when (matches.isEmpty()) {
            true -> "0/0"
            false -> "${currentMatch + 1}/${matches.size}"
        }

    /**
     * The flag records whether the controls are hidden; showing them also clears the extra bottom
     * padding through setCursor(0).
     */
    override fun setSearchActive(hidden: Boolean) {
        controlsHidden = hidden

        if (!hidden) {
            setCursor(0)
        }
        // The row only changes while rendered, non-empty text is showing; otherwise controlsHidden
        // is applied on the next showSummary.
        if (hasSummary && contentText?.visibility == View.VISIBLE && getDisplayedText().isNotEmpty()) {
            navLayout?.visibility = if (hidden) View.GONE else View.VISIBLE
        }
    }

    /**
     * Sets bottom padding to basePadding plus the clamped value, for example 24 + 100 = 124; an
     * unchanged value returns early, so there is no relayout or re-scroll.
     */
    override fun setCursor(padding: Int) {
        val adjustedPadding = padding.coerceAtLeast(0)
        if (adjustedPadding == bottomInset) {
            return
        }
        bottomInset = adjustedPadding
        contentLayout?.setPadding(
            contentLayout?.paddingLeft ?: 0,
            contentLayout?.paddingTop ?: 0,
            contentLayout?.paddingRight ?: 0,
            basePadding + adjustedPadding
        )
        // The visible area changed, so the current match is scrolled back into view.
        scrollToMatch(currentMatch)
    }

    /**
     * Steps forward without wrapping: -1 becomes 0, otherwise +1 clamped to the last index, so
     * with 3 matches index 2 stays at 2.
     */
    override fun hasMatches(): Boolean {
        if (matches.isEmpty()) {
            return false
        }
        var index = currentMatch
        index = if (index < 0) 0 else index + 1
        currentMatch = index.coerceAtMost(matches.size - 1)
        applyHighlights()
        scrollToMatch(currentMatch)
        return true
    }

    /**
     * Steps back without wrapping: -1 or 0 gives 0, otherwise the index goes down by one.
     */
    override fun isActive(): Boolean {
        if (matches.isEmpty()) {
            return false
        }
        val index = if (currentMatch < 0) 0 else currentMatch - 1
        currentMatch = if (index >= 0) index else 0
        applyHighlights()
        scrollToMatch(currentMatch)
        return true
    }

    /**
     * Case-insensitive search on Locale.ROOT lowercase copies, returning the match count; an empty
     * keyword or empty text leaves no matches and clears the highlights.
     */
    override fun findMatch(keyword: String): Int {
        searchKeyword = keyword
        matches.clear()
        currentMatch = -1
        if (keyword.isNotEmpty() && plainText.isNotEmpty()) {
            val sourceText = plainText.lowercase(Locale.ROOT)
            val query = keyword.lowercase(Locale.ROOT)

            var startIndex = sourceText.indexOf(query, 0, false)

            while (startIndex >= 0) {
                matches.add(startIndex until startIndex + keyword.length)

                // The search resumes after the previous match, so matches never overlap: "aa" in
                // "aaaa" gives 0..1 and 2..3.
                startIndex = sourceText.indexOf(query, startIndex + keyword.length, false)
            }
            if (matches.isNotEmpty()) {
                currentMatch = 0
            }
        }
        applyHighlights()
        scrollToMatch(currentMatch)
        return matches.size
    }

    override fun isExpanded(): Boolean = editMode

    /**
     * Returns the trimmed editor text, or null when the editor was never created.
     */
    override fun getContent(): TranscriptionBlock? {
        val input = searchInput ?: return null
        return SummaryContent(input.text?.toString()?.trim().orEmpty())
    }

    /**
     * Leaving hides the editor and keyboard, then re-renders from summary; editor text is not
     * written back to summary here.
     */
    override fun setExpanded(expanded: Boolean) {
        if (editMode == expanded) {
            return
        }
        editMode = expanded
        if (!expanded) {
            searchInput?.visibility = View.GONE
            hideKeyboard()
            searchActive = false
            refreshState()
            return
        }
        // Clears any selection and hides the rendered text and the row so that only the editor
        // shows.
        contentText?.let { TextSelectionSupport.clearSelection(it) }
        contentText?.visibility = View.GONE
        navLayout?.visibility = View.GONE
        var searchField = searchInput
        if (searchField == null) {
            searchField = EditText(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_body))
                setTextColor(textColor)
                setLineSpacing(0f, 1f)
                gravity = Gravity.TOP
                setBackground(null)
                setPadding(0, 0, 0, 0)
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS

                highlightColor = ContextCompat.getColor(requireContext(), R.color.text_highlight)

                val density = requireContext().resources.displayMetrics.density

                val marginTopPx = (6 * density).toInt()

                val paddingPx = resources.getDimensionPixelSize(R.dimen.spacing_2x)

                val marginsPx = intArrayOf(
                    resources.getDimensionPixelSize(R.dimen.md_margin_h1),

                    resources.getDimensionPixelSize(R.dimen.md_margin_h2),

                    resources.getDimensionPixelSize(R.dimen.md_margin_h3)
                )

                // Live markdown styling: the Markwon editor gets each handler, and the watcher
                // added below re-processes the text as it changes.
                val markdown = SummaryMarkdownRenderer.getRenderer(requireContext().applicationContext.applicationContext)
                val theme = markdown.configuration().theme()
                val editorBuilder = MarkwonEditor.builder(markdown)
                val editHandlers = HashMap<Class<*>, EditHandler<*>>(0)
                editHandlers[FontWeightSpan::class.java] = FontWeightEditHandler()
                editHandlers[CodeSpan::class.java] = StyleEditHandler(0, theme)
                editHandlers[HeadingSpan::class.java] = StyleEditHandler(1, marginsPx)
                editHandlers[DividerSpan::class.java] = SpacingEditHandler(paddingPx, 0)
                editHandlers[LastLineSpacingSpan::class.java] = SpacingEditHandler(marginTopPx, 1)
                for (handler in editHandlers.values) {
                    // The map holds mixed handler types, so each is cast to the type
                    // useEditHandler accepts.
                    @Suppress("UNCHECKED_CAST")
                    editorBuilder.useEditHandler(handler as EditHandler<Any>)
                }
                val editor = editorBuilder.build()
                addTextChangedListener(MarkwonEditorTextWatcher.withProcess(editor))
                addTextChangedListener(InputTextWatcher(2, this@SelreTraSummaryFragment))
                visibility = View.GONE
                // Inserts the editor in place of the rendered text, just before the nav row, or at
                // the end if the row is not a child.
                contentLayout?.let { container ->
                    container.addView(this, container.indexOfChild(navLayout).takeIf { it >= 0 } ?: container.childCount)
                }
                searchInput = this
            }
        }
        suppressTextWatch = true
        // The editor always starts from the original markdown only, never the translation, with
        // sections joined by a blank line and trimmed.
        searchField.setText(summary?.aiSummaries?.joinToString(separator = "\n\n") { it.contentMarkdown }?.trim().orEmpty())
        suppressTextWatch = false
        searchActive = false
        searchField.visibility = View.VISIBLE
        searchField.requestFocus()
        val imm = context?.getSystemService("input_method") as? InputMethodManager
        imm?.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * The more menu's replace: every occurrence of [find] in the summary's markdown (as its editor
     * holds it) becomes [replacement] in the editor, for Save to keep. False, and nothing changes,
     * when the markdown does not hold [find].
     */
    fun replaceAll(find: String, replacement: String): Boolean {
        // In edit mode the current editor text is used so earlier unsaved edits carry over;
        // otherwise the text is rebuilt from summary with the same join as setExpanded.
        val markdown = if (editMode) searchInput?.text?.toString().orEmpty() else summary?.aiSummaries?.joinToString("\n\n") { it.contentMarkdown }?.trim().orEmpty()
        if (!markdown.contains(find)) return false
        (activity as SelreTraDetailActivity).enterEditMode()
        // Literal, case-sensitive replacement of every occurrence, for example "a" to "b" in "aXa"
        // gives "bXb".
        searchInput?.setText(markdown.replace(find, replacement))
        return true
    }

    /**
     * Liked shows the filled up icon and hides the down button; disliked does the reverse; 0 shows
     * both default icons.
     */
    fun updateFeedbackIcons() {
        val liked = summaryState == 1
        val disliked = summaryState == -1
        prevButton?.setImageResource(if (liked) R.drawable.ic_summary_liked else R.drawable.ic_nav_up)
        nextButton?.setImageResource(if (disliked) R.drawable.ic_summary_disliked else R.drawable.ic_nav_down)
        prevButton?.visibility = if (disliked) View.GONE else View.VISIBLE
        nextButton?.visibility = if (liked) View.GONE else View.VISIBLE
    }

    fun createNavButton(size: Int, padding: Int, icon: Int, onClick: () -> Unit): ImageView {
        return ImageView(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(size, size)
            setPadding(padding, padding, padding, padding)
            setImageResource(icon)
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }
    }

    /**
     * Raw markdown for the current mode: OFF or no translation gives the original;
     * TRANSLATION_ONLY or an empty original gives the translation; any other mode gives both,
     * separated by a blank line.
     */
    fun getDisplayedText(): String {
        val detail = summary ?: return ""
        val summaryText = detail.aiSummaries.joinToString(separator = "\n\n") { it.contentMarkdown }.trim()
        val translationText = detail.aiSummaries.joinToString(separator = "\n\n") { it.translatedContentMarkdown }.trim()
        return if (translationMode == SelreTraOriginalFragment.TranslationMode.OFF || translationText.isEmpty()) {
            summaryText
        } else if (translationMode == SelreTraOriginalFragment.TranslationMode.TRANSLATION_ONLY || summaryText.isEmpty()) {
            translationText
        } else {
            "$summaryText\n\n$translationText"
        }
    }

    fun hideKeyboard() {
        val imm = context?.getSystemService("input_method") as? InputMethodManager
        imm?.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    /**
     * Reports readiness for tab index 1; when the activity is not SelreTraDetailActivity, the as?
     * cast yields null and nothing happens.
     */
    fun notifyContentReady(ready: Boolean) {
        (activity as? SelreTraDetailActivity)?.updateTabState(1, ready)
    }

    /**
     * Text is reset only when its string differs from displayedText; a reset drops the old spans,
     * so the list is cleared too.
     */
    fun applyHighlights() {
        val target = contentText ?: return
        if (target.text?.toString() != displayedText.toString()) {
            TextSelectionSupport.clearSelection(target)
            target.setText(displayedText, TextView.BufferType.SPANNABLE)
            appliedSpans.clear()
        }
        if (target.text is android.text.Spannable) {
            val spannable = target.text as android.text.Spannable
            if (spannable.length == 0) return

            // Removes the previous pass's highlights before adding new ones, so moving
            // currentMatch recolours rather than stacks spans.
            appliedSpans.forEach { spannable.removeSpan(it) }
            appliedSpans.clear()

            matches.forEachIndexed { itemIndex, range ->
                val isCurrent = itemIndex == currentMatch
                val bgColor = if (isCurrent) currentHighlightBackground else normalHighlightColor
                val fgColor = if (isCurrent) currentHighlightForeground else textColor
                // Clamps to the current text, so stale ranges cannot go out of bounds; an
                // inclusive range 5..7 becomes start 5 and end 8.
                val start = range.first.coerceIn(0, spannable.length)
                val end = (range.last + 1).coerceIn(0, spannable.length)
                if (start < end) {
                    val bgSpan = BackgroundColorSpan(bgColor)
                    val fgSpan = ForegroundColorSpan(fgColor)
                    spannable.setSpan(bgSpan, start, end, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannable.setSpan(fgSpan, start, end, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    appliedSpans.add(bgSpan)
                    appliedSpans.add(fgSpan)
                }
            }
        }
    }

    /**
     * Priority: the editor is left alone, any text renders, a loaded detail with no text shows
     * empty, and anything else shows loading.
     */
    fun refreshState() {
        if (editMode) {
            return
        }
        if (getDisplayedText().isNotEmpty()) {
            showSummary()
            return
        }
        if (hasSummary) {
            showEmpty()
            return
        }
        showProgress()
    }

    /**
     * Out-of-range indices, including -1, do nothing; posting defers the scroll until after the
     * pending layout.
     */
    fun scrollToMatch(index: Int) {
        val range = matches.getOrNull(index) ?: return
        val textView = contentText ?: return
        val scroll = scrollView ?: return
        val content = contentLayout ?: return
        textView.post(ScrollToSelectionTask(textView, range, this, scroll, content))
    }

    fun showEmpty() {
        progressView?.stop()
        progressView?.visibility = View.GONE
        contentText?.visibility = View.VISIBLE
        contentText?.let { TextSelectionSupport.clearSelection(it) }
        contentText?.text = ""
        navLayout?.visibility = View.GONE
        notifyContentReady(false)
    }

    /**
     * Renders the original, the translation or both, following the same mode rules as
     * getDisplayedText, but as styled markdown.
     */
    fun showSummary() {
        progressView?.stop()
        progressView?.visibility = View.GONE
        contentText?.visibility = View.VISIBLE
        contentText?.setTextColor(textColor)
        val detail = summary
        val builder: SpannableStringBuilder
        if (detail == null) {
            builder = SpannableStringBuilder()
        } else {
            val summaryText = detail.aiSummaries.joinToString(separator = "\n\n") { it.contentMarkdown }.trim()
            val translationText = detail.aiSummaries.joinToString(separator = "\n\n") { it.translatedContentMarkdown }.trim()
            val showTranslation = translationMode != SelreTraOriginalFragment.TranslationMode.OFF && translationText.isNotEmpty()
            // With a visible translation, the original is added only outside TRANSLATION_ONLY and
            // when it has text; with no visible translation, it is always allowed.
            val showOriginal = !showTranslation ||
                (translationMode != SelreTraOriginalFragment.TranslationMode.TRANSLATION_ONLY && summaryText.isNotEmpty())
            builder = SpannableStringBuilder()
            if (showOriginal && summaryText.isNotEmpty()) {
                builder.append(SummaryMarkdownRenderer.renderSummary(requireContext(), summaryText))
            }
            if (showTranslation) {
                // Between the two parts: a newline, then a second newline carrying the
                // DividerSpan; this is skipped when the original is absent.
                if (builder.isNotEmpty()) {
                    builder.append("\n")
                    val dividerStart = builder.length
                    builder.append("\n")
                    val dividerHeight = resources.getDimensionPixelSize(R.dimen.spacing_2x)
                    builder.setSpan(DividerSpan(dividerHeight), dividerStart, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                val translationStart = builder.length
                builder.append(SummaryMarkdownRenderer.renderSummary(requireContext(), translationText))
                // Colours the whole translation part with the secondary colour so it reads apart
                // from the original.
                builder.setSpan(
                    ForegroundColorSpan(translationColor),
                    translationStart,
                    builder.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        displayedText = builder
        appliedSpans.clear()
        plainText = displayedText.toString()
        contentText?.let { TextSelectionSupport.clearSelection(it) }
        // Re-runs the previous keyword against the new text; findMatch sets the text through
        // applyHighlights, so only the no-keyword branch sets it directly.
        if (searchKeyword.isNotEmpty()) {
            findMatch(searchKeyword)
        } else {
            contentText?.setText(displayedText, TextView.BufferType.SPANNABLE)
        }
        navLayout?.visibility = if (!controlsHidden) View.VISIBLE else View.GONE
        updateFeedbackIcons()
        notifyContentReady(true)
    }

    /**
     * Starts the shimmer directly by setting running and calling start, then hides the text and
     * row until content arrives.
     */
    fun showProgress() {
        progressView?.visibility = View.VISIBLE
        progressView?.let { loading ->
            val shimmer = loading.shimmer
            shimmer.running = true
            shimmer.shimmer.start(shimmer)
        }
        contentText?.let { TextSelectionSupport.clearSelection(it) }
        contentText?.visibility = View.GONE
        navLayout?.visibility = View.GONE
        notifyContentReady(false)
    }

    /**
     * Updates the UI before the engine calls: 1 becomes 0, and 0 or -1 becomes 1; the IO work runs
     * in lifecycleScope, so it is cancelled with the fragment.
     */
    fun toggleLike() {
        val summaryId = summary?.id ?: return
        val liked = summaryState == 1
        val feedback = if (liked) 0 else 1
        summaryState = feedback
        updateFeedbackIcons()
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                SelreTraEngine.updateFeedback(summaryId, feedback)
                // True only when this press newly liked the summary.
                SelreTraEngine.reportRecordLike(summaryId, !liked)
            }
        }
    }

    /**
     * Always sets -1 and sends it, even if the summary is already disliked.
     */
    fun toggleDislike() {
        val summaryId = summary?.id ?: return
        summaryState = -1
        updateFeedbackIcons()
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                SelreTraEngine.updateFeedback(summaryId, -1)
            }
        }
    }

    /**
     * Null or empty text, or an unavailable clipboard service, leaves the clipboard unchanged.
     */
    private fun copyContent(text: String?) {
        if (text.isNullOrEmpty()) {
            return
        }
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        clipboard ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText(requireContext().getString(R.string.easy_note_summary_clip_label), text))
    }
}
