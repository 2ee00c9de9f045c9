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
import app.selretra.view.TextSelectionSupport
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine
import com.velriria.funaudio.cosyvoice.selretra.ui.widgets.SelreTraTextSelectionSupport
import detail.DetailViewModel
import io.noties.markwon.Markwon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import selretra.data.MeetingDetail

/**
 * Build copy: the summary tab — its markdown rendered with Markwon, like / dislike / copy under it,
 * the in-text search of the rendered text, the translation with it or alone, and edit mode's editor of the markdown, whose text
 * [getContent] hands to the save; the whole fragment (loading skeleton, the translation's colour, the editor's
 * markdown styling) is in src/pending.
 */
class SelreTraSummaryFragment : Fragment(), TextMatchController, ExpandableSheet {

    var scrollView: ScrollView? = null
    var contentLayout: LinearLayout? = null
    var contentText: TextView? = null
    var navLayout: LinearLayout? = null
    var prevButton: ImageView? = null
    var nextButton: ImageView? = null
    var moreButton: ImageView? = null
    var searchInput: EditText? = null
    var editMode = false
    var summary: MeetingDetail? = null
    var translationMode = SelreTraOriginalFragment.TranslationMode.OFF
    var summaryState = 0
    var hasSummary = false
    var displayedText = SpannableStringBuilder()
    val appliedSpans = mutableListOf<Any>()
    var plainText = ""
    var searchKeyword = ""
    val matches = mutableListOf<IntRange>()
    var currentMatch = -1
    val normalHighlightColor by lazy { ContextCompat.getColor(requireContext(), R.color.selretra_body_highlight_bg) }
    val currentHighlightBackground by lazy { ContextCompat.getColor(requireContext(), R.color.selretra_body_active_highlight_bg) }
    val currentHighlightForeground by lazy { ContextCompat.getColor(requireContext(), R.color.selretra_body_active_highlight_text) }
    var basePadding = 0
    var bottomInset = 0
    var controlsHidden = false
    val textColor by lazy { ContextCompat.getColor(requireContext(), R.color.cosy_text_primary) }
    val viewModel: DetailViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val scale = resources.displayMetrics.density
        val verticalPadding = (12 * scale).toInt()
        basePadding = verticalPadding
        val inputPadding = (16 * scale).toInt()
        scrollView = ScrollView(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            isFillViewport = true
        }
        contentLayout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(inputPadding, verticalPadding, inputPadding, verticalPadding)
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val textView = TextView(requireContext()).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setTextColor(textColor)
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
        val controlSize = (36 * scale).toInt()
        val controlSpacing = (8 * scale).toInt()
        val iconPadding = (8 * scale).toInt()
        prevButton = createNavButton(controlSize, iconPadding, R.drawable.ic_nav_up, R.string.memo_detail_summary_like) { toggleLike() }
        nextButton = createNavButton(controlSize, iconPadding, R.drawable.ic_nav_down, R.string.memo_detail_summary_dislike) { toggleDislike() }
        moreButton = createNavButton(controlSize, iconPadding, R.drawable.ic_nav_more, R.string.memo_detail_summary_copy) { copyContent(getDisplayedText()) }
        navLayout?.addView(prevButton)
        navLayout?.addView(nextButton, LinearLayout.LayoutParams(controlSize, controlSize).apply { leftMargin = controlSpacing })
        navLayout?.addView(moreButton, LinearLayout.LayoutParams(controlSize, controlSize).apply { leftMargin = controlSpacing })
        contentLayout?.addView(navLayout)
        scrollView?.addView(contentLayout)
        return scrollView!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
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

    /**
     * Views are released here because the fragment outlives its view. The edit flag is reset, so
     * a new view starts in read mode.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        scrollView = null
        contentLayout = null
        contentText = null
        navLayout = null
        prevButton = null
        nextButton = null
        moreButton = null
        searchInput = null
        editMode = false
    }

    /**
     * Shows a one-based position, so the first of 4 matches reads "1/4". With no matches it reads
     * "0/0".
     */
    override fun getQuery(): String = if (matches.isEmpty()) "0/0" else "${currentMatch + 1}/${matches.size}"

    override fun setSearchActive(hidden: Boolean) {
        controlsHidden = hidden
        // Showing the controls again resets the bottom inset to zero.
        if (!hidden) {
            setCursor(0)
        }
        // The action row changes only while a non-empty summary is showing.
        if (hasSummary && contentText?.visibility == View.VISIBLE && getDisplayedText().isNotEmpty()) {
            navLayout?.visibility = if (hidden) View.GONE else View.VISIBLE
        }
    }

    override fun setCursor(padding: Int) {
        // Negative values count as zero; an unchanged inset returns early.
        val adjustedPadding = padding.coerceAtLeast(0)
        if (adjustedPadding == bottomInset) {
            return
        }
        bottomInset = adjustedPadding
        contentLayout?.let { it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, basePadding + adjustedPadding) }
        scrollToMatch(currentMatch)
    }

    /** Moves to the next match, stopping at the last one without wrapping. */
    override fun hasMatches(): Boolean {
        if (matches.isEmpty()) {
            return false
        }
        currentMatch = (if (currentMatch < 0) 0 else currentMatch + 1).coerceAtMost(matches.size - 1)
        applyHighlights()
        scrollToMatch(currentMatch)
        return true
    }

    /** Moves back one match, stopping at the first one without wrapping. */
    override fun isActive(): Boolean {
        if (matches.isEmpty()) {
            return false
        }
        currentMatch = (currentMatch - 1).coerceAtLeast(0)
        applyHighlights()
        scrollToMatch(currentMatch)
        return true
    }

    override fun findMatch(keyword: String): Int {
        searchKeyword = keyword
        matches.clear()
        currentMatch = -1
        if (keyword.isNotEmpty() && plainText.isNotEmpty()) {
            // Both sides are lowercased with Locale.ROOT so matching ignores case; matches never
            // overlap.
            val sourceText = plainText.lowercase(Locale.ROOT)
            val query = keyword.lowercase(Locale.ROOT)
            var startIndex = sourceText.indexOf(query, 0, false)
            while (startIndex >= 0) {
                matches.add(startIndex until startIndex + keyword.length)
                startIndex = sourceText.indexOf(query, startIndex + keyword.length, false)
            }
            if (matches.isNotEmpty()) {
                currentMatch = 0
            }
        }
        // Highlights are reapplied even when nothing matched, so spans from the previous keyword
        // are removed.
        applyHighlights()
        scrollToMatch(currentMatch)
        return matches.size
    }

    fun applyHighlights() {
        val target = contentText ?: return
        if (target.text?.toString() != displayedText.toString()) {
            TextSelectionSupport.clearSelection(target)
            target.setText(displayedText, TextView.BufferType.SPANNABLE)
            appliedSpans.clear()
        }
        val spannable = target.text as? Spannable ?: return
        if (spannable.length == 0) return
        // Only spans this pass added earlier are removed, which leaves the markdown spans in place.
        appliedSpans.forEach { spannable.removeSpan(it) }
        appliedSpans.clear()
        matches.forEachIndexed { itemIndex, range ->
            val isCurrent = itemIndex == currentMatch
            val start = range.first.coerceIn(0, spannable.length)
            val end = (range.last + 1).coerceIn(0, spannable.length)
            if (start < end) {
                val bgSpan = BackgroundColorSpan(if (isCurrent) currentHighlightBackground else normalHighlightColor)
                val fgSpan = ForegroundColorSpan(if (isCurrent) currentHighlightForeground else textColor)
                spannable.setSpan(bgSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannable.setSpan(fgSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                appliedSpans.add(bgSpan)
                appliedSpans.add(fgSpan)
            }
        }
    }

    /** Scrolls the match's line into view once the text is laid out. */
    fun scrollToMatch(index: Int) {
        val range = matches.getOrNull(index) ?: return
        val textView = contentText ?: return
        val scroll = scrollView ?: return
        textView.post {
            val layout = textView.layout ?: return@post
            val line = layout.getLineForOffset(range.first.coerceIn(0, textView.text.length))
            val top = textView.top + layout.getLineTop(line)
            val bottom = textView.top + layout.getLineBottom(line)
            if (top < scroll.scrollY || bottom > scroll.scrollY + scroll.height) scroll.smoothScrollTo(0, top)
        }
    }

    override fun isExpanded(): Boolean = editMode

    override fun getContent(): TranscriptionBlock? {
        val input = searchInput ?: return null
        // Returns null when edit mode has never built the editor. Otherwise the editor text is
        // returned without leading or trailing whitespace.
        return SummaryContent(input.text?.toString()?.trim().orEmpty())
    }

    override fun setExpanded(expanded: Boolean) {
        // Returns at once when the mode is unchanged, so repeated calls do not reload the editor
        // text or toggle the keyboard again.
        if (editMode == expanded) {
            return
        }
        editMode = expanded
        // Leaving edit mode hides the editor and keyboard, then refreshState picks the summary or
        // empty view again. refreshState does nothing while editMode is true, so the flag must be
        // cleared first.
        if (!expanded) {
            searchInput?.visibility = View.GONE
            hideKeyboard()
            refreshState()
            return
        }
        // The read-only text and action row are hidden while the editor is shown in their place.
        contentText?.let { TextSelectionSupport.clearSelection(it) }
        contentText?.visibility = View.GONE
        navLayout?.visibility = View.GONE
        var searchField = searchInput
        // The editor is built only once per view and reused on later entries into edit mode.
        if (searchField == null) {
            searchField = EditText(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                setTextColor(textColor)
                gravity = Gravity.TOP
                setBackground(null)
                setPadding(0, 0, 0, 0)
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                visibility = View.GONE
                contentLayout?.let { container ->
                    container.addView(this, container.indexOfChild(navLayout).takeIf { it >= 0 } ?: container.childCount)
                }
                searchInput = this
            }
        }
        // The editor always holds the original summaries' markdown joined by blank lines. A
        // missing summary gives empty text.
        searchField.setText(summary?.aiSummaries?.joinToString(separator = "\n\n") { it.contentMarkdown }?.trim().orEmpty())
        searchField.visibility = View.VISIBLE
        searchField.requestFocus()
        val imm = context?.getSystemService("input_method") as? InputMethodManager
        imm?.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT)
    }

    fun updateFeedbackIcons() {
        val liked = summaryState == 1
        val disliked = summaryState == -1
        prevButton?.setImageResource(if (liked) 2131165606 else R.drawable.ic_nav_up)
        nextButton?.setImageResource(if (disliked) 2131165600 else R.drawable.ic_nav_down)
        // Only one button shows while a vote is set: a like hides the dislike button and a dislike
        // hides the like button.
        prevButton?.visibility = if (disliked) View.GONE else View.VISIBLE
        nextButton?.visibility = if (liked) View.GONE else View.VISIBLE
    }

    fun createNavButton(size: Int, padding: Int, icon: Int, label: Int, onClick: () -> Unit): ImageView {
        return ImageView(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(size, size)
            setPadding(padding, padding, padding, padding)
            setImageResource(icon)
            contentDescription = getString(label)
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }
    }

    fun getDisplayedText(): String {
        val detail = summary ?: return ""
        val summaryText = detail.aiSummaries.joinToString(separator = "\n\n") { it.contentMarkdown }.trim()
        val translationText = detail.aiSummaries.joinToString(separator = "\n\n") { it.translatedContentMarkdown }.trim()
        // Translation appears only when a mode other than OFF is set and translated text exists.
        // Translation alone is used in TRANSLATION_ONLY mode or when there is no original, and
        // otherwise both are shown with a blank line between them.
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

    fun refreshState() {
        if (editMode) {
            return
        }
        // Text is shown if any exists, else the empty state.
        if (getDisplayedText().isNotEmpty()) {
            showSummary()
        } else {
            showEmpty()
        }
    }

    fun showEmpty() {
        contentText?.visibility = View.VISIBLE
        contentText?.let { TextSelectionSupport.clearSelection(it) }
        contentText?.text = ""
        navLayout?.visibility = View.GONE
    }

    fun showSummary() {
        val target = contentText ?: return
        target.visibility = View.VISIBLE
        displayedText = SpannableStringBuilder(Markwon.create(requireContext()).toMarkdown(getDisplayedText()))
        appliedSpans.clear()
        // Search matches are found in plainText, so it must be set from displayedText before
        // findMatch runs.
        plainText = displayedText.toString()
        TextSelectionSupport.clearSelection(target)
        // An active search is run again on the new text; findMatch shows that text through its
        // highlight pass, so it is only set directly when there is no keyword.
        if (searchKeyword.isNotEmpty()) {
            findMatch(searchKeyword)
        } else {
            target.setText(displayedText, TextView.BufferType.SPANNABLE)
        }
        navLayout?.visibility = if (!controlsHidden) View.VISIBLE else View.GONE
        updateFeedbackIcons()
    }

    fun toggleLike() {
        val summaryId = summary?.id ?: return
        // Tapping like while liked sends 0 to clear the feedback; otherwise it sends 1. The icons
        // update at once, and the engine calls run later on the IO dispatcher.
        val liked = summaryState == 1
        val feedback = if (liked) 0 else 1
        summaryState = feedback
        updateFeedbackIcons()
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                SelreTraEngine.updateFeedback(summaryId, feedback)
                SelreTraEngine.reportRecordLike(summaryId, !liked)
            }
        }
    }

    fun toggleDislike() {
        val summaryId = summary?.id ?: return
        // Dislike always sets -1. Tapping it again leaves it at -1, unlike the like button which
        // switches back and forth.
        summaryState = -1
        updateFeedbackIcons()
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                SelreTraEngine.updateFeedback(summaryId, -1)
            }
        }
    }

    private fun copyContent(text: String?) {
        // Null or empty text is not copied, so the clipboard keeps what it already holds.
        if (text.isNullOrEmpty()) {
            return
        }
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        clipboard ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText(requireContext().getString(R.string.easy_note_summary_clip_label), text))
    }
}
