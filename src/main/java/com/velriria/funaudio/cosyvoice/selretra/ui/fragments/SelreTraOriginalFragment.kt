package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.selretra.models.SelreTraAnnotation
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.SelreTraDetailActivity
import com.velriria.funaudio.cosyvoice.tools.Logger
import app.selretra.view.FontWeightSpan
import detail.DetailViewModel
import org.json.JSONArray
import org.json.JSONObject
import selretra.data.MeetingDetail
import selretra.data.ResultWord
import selretra.data.Transcript
import selretra.data.TranscriptEditItem

/**
 * Build copy: the transcript's rows by speaker, editing them and the edited paragraphs handed to
 * the save, a tapped word seeking the detail's player bar, the played sentence in bold, a long press's copy menu, the in-text
 * search (hits highlighted, next / previous seek the player), the translation under each row (or alone);
 * the record's markers in the text (AnnotationSpanApplier); the whole fragment (its own player bar) is in src/pending;
 * here the detail's player bar opens the record's marker sheet.
 */
class SelreTraOriginalFragment : Fragment(), TextMatchController, ExpandableSheet {

    val viewModel: DetailViewModel by activityViewModels()
    var recyclerView: RecyclerView? = null
    var adapter: OriginalTextAdapter? = null

    // Content data
    val sentences = mutableListOf<OriginalTextRow>()
    var annotationModel: MeetingDetail? = null
    var currentAnnotation: SelreTraAnnotation? = null
    /** The record's markers, as the engine's detail holds them. */
    val annotations: List<SelreTraAnnotation> get() = annotationModel?.annotations.orEmpty().map { it as SelreTraAnnotation }
    val speakerIndexByName = linkedMapOf<String, Int>()

    // Selection state
    var anchorRange: TextSpan? = null
    var pendingRange: TextSpan? = null
    var pendingHighlight: Int? = null

    // Search state
    var searchQuery = ""
    val searchHits = mutableListOf<OriginalMatch>()
    var currentHitIndex = -1

    // Translation mode
    var translationMode = TranslationMode.OFF

    enum class TranslationMode { OFF, BILINGUAL, TRANSLATION_ONLY }

    // Edit state
    var editMode = false
    var dirty = false
    var density = 1f
    var horizontalMargin = 0
    var bottomPadding = 0
    var extraBottomInset = 0

    // Colors
    val defaultTextColor by lazy {
        ContextCompat.getColor(requireContext(), R.color.text_primary)
    }
    val searchHighlightColor by lazy {
        ContextCompat.getColor(requireContext(), R.color.selretra_search_highlight_bg)
    }
    val highlightColor by lazy {
        ContextCompat.getColor(requireContext(), R.color.selretra_body_highlight_bg)
    }
    val activeHighlightColor by lazy {
        ContextCompat.getColor(requireContext(), R.color.selretra_body_active_highlight_bg)
    }
    val activeTextColor by lazy {
        ContextCompat.getColor(requireContext(), R.color.selretra_body_active_highlight_text)
    }

    // --- View Lifecycle ---

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        density = resources.displayMetrics.density
        bottomPadding = (12 * density).toInt()
        horizontalMargin = resources.getDimensionPixelSize(R.dimen.selretra_content_padding)
        adapter = OriginalTextAdapter(this)
        return RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            this.adapter = this@SelreTraOriginalFragment.adapter
            clipToPadding = false
            setPadding(horizontalMargin, 0, horizontalMargin, bottomPadding)
            itemAnimator = null
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            recyclerView = this
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.detail.observe(viewLifecycleOwner) { detail ->
            annotationModel = detail
            refreshView()
        }
        viewModel.translationMode.observe(viewLifecycleOwner) { mode ->
            translationMode = mode
            refreshView()
        }
        viewModel.isEditing.observe(viewLifecycleOwner) { editing ->
            if (editing) setExpanded(true)
        }
        playerView?.onRateClick = { OriginalFragmentValueProvider(this, 2).invoke() }
        playerView?.onBookmarkClick = { OriginalFragmentValueProvider(this, 1).invoke() }
        // The sentence being played (or sought to) is drawn in bold; its row and the row marked
        // before are redrawn.
        playerView?.playbackListener = { positionMs, _ ->
            (selectAtTime(positionMs, true) + setOfNotNull(pendingHighlight)).forEach { adapter?.notifyItemChanged(it, "highlight") }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        playerView?.onRateClick = null
        playerView?.onBookmarkClick = null
        playerView?.playbackListener = null
        recyclerView = null
        adapter = null
        sentences.clear()
        searchHits.clear()
        speakerIndexByName.clear()
        currentHitIndex = -1
    }

    // --- TextMatchController ---

    override fun findMatch(keyword: String): Int {
        // Search is ignored while editing, and 0 is reported as the hit count.
        if (editMode) return 0
        searchQuery = keyword
        recomputeHits()
        adapter?.notifyItemRangeChanged(0, sentences.size, "highlight")
        val target = searchHits.getOrNull(currentHitIndex)?.matchTimeMs
        target?.let { seekTo(it) }
        searchHits.getOrNull(currentHitIndex)?.let { scrollHitIntoView(it, true) }
        return searchHits.size
    }

    override fun clearSearch() {
        if (editMode) return
        searchQuery = ""
        searchHits.clear()
        currentHitIndex = -1
        adapter?.notifyItemRangeChanged(0, sentences.size, "highlight")
    }

    override fun hasMatches(): Boolean {
        if (searchHits.isEmpty()) return false
        // Moving to the next hit stops at the last one; it does not wrap around.
        selectHit((currentHitIndex + 1).coerceAtMost(searchHits.size - 1))
        return true
    }

    override fun isActive(): Boolean {
        if (searchHits.isEmpty()) return false
        // Moving to the previous hit stops at the first one; it does not wrap around.
        selectHit((currentHitIndex - 1).coerceAtLeast(0))
        return true
    }

    override fun getQuery(): String {
        // The position shown is 1-based, for example "2/5". "0/0" means there are no hits.
        return if (searchHits.isEmpty()) "0/0" else "${currentHitIndex + 1}/${searchHits.size}"
    }

    override fun setCursor(position: Int) {
        val rv = recyclerView ?: return
        val pos = position.coerceAtLeast(0)
        val previous = extraBottomInset
        // Padding is changed only when the inset actually changes. Only a growing inset re-scrolls
        // the current hit, since only that can hide it.
        if (pos != previous) {
            extraBottomInset = pos
            rv.setPadding(rv.paddingLeft, rv.paddingTop, rv.paddingRight, bottomPadding + pos)
            if (pos > previous) {
                searchHits.getOrNull(currentHitIndex)?.let { hit -> scrollHitIntoView(hit, true) }
            }
        }
    }

    // --- FragmentCallback ---

    override fun isExpanded(): Boolean = dirty

    override fun getContent(): TranscriptionBlock? {
        val paragraphs = mutableListOf<TranscriptEditItem>()
        for (i in sentences.indices) {
            val rowModel = sentences[i]
            val editor: Editable? = adapter?.layoutCache?.get(i)
            val text = editor?.toString() ?: rowModel.sourceText
            val changed = text != rowModel.sourceText
            val segments = rowModel.sentenceTimings
            val speakerId = rowModel.speakerId
            val paragraphId = rowModel.paragraphId
            val segmentIndex = rowModel.segmentIndex

            if (changed) {
                val spansByIndex = HashMap<Int, SentenceIndex>()
                if (editor != null) {
                    for (span in editor.getSpans(0, editor.length, SentenceIndex::class.java)) {
                        spansByIndex[span.index] = span
                    }
                }

                // Text range of each segment as marked by its span in the edited text
                val regions = segments.indices.map { si ->
                    val span = spansByIndex[si]
                    if (span != null && editor != null) {
                        val start = editor.getSpanStart(span).coerceIn(0, text.length)
                        val end = editor.getSpanEnd(span).coerceIn(start, text.length)
                        Pair(start, end)
                    } else {
                        null
                    }
                }

                val editArray = JSONArray()
                if (regions.any { it != null }) {
                    var isFirstRegion = true
                    for (si in segments.indices) {
                        val region = regions[si] ?: continue
                        val segment = segments[si]
                        val startIndex = region.first
                        val endIndex = region.second
                        // Text typed up to the next surviving region belongs to this segment, and
                        // text typed before the first surviving region to that region.
                        val afterEnd = regions.drop(si + 1).firstOrNull { it != null }?.first ?: text.length
                        val mergedTail = if (afterEnd > endIndex) text.substring(endIndex, afterEnd) else ""
                        val head = if (isFirstRegion && startIndex > 0) text.substring(0, startIndex) else ""
                        val output = head + text.substring(startIndex, endIndex) + mergedTail
                        val expected = segment.wordTimings.joinToString("") { it.text }
                        // A segment whose text still matches its words keeps the word timings;
                        // otherwise it becomes one entry with the segment's own times.
                        if (output == expected) {
                            for (word in segment.wordTimings) {
                                editArray.put(buildEditJson(word.text, segment.sentenceId, word.startTimeMs, word.endTimeMs))
                            }
                        } else {
                            editArray.put(buildEditJson(output, segment.sentenceId, segment.startTimeMs, segment.endTimeMs))
                        }
                        isFirstRegion = false
                    }
                } else if (text.isNotEmpty()) {
                    // No per-sentence region found → whole-paragraph edit
                    val first = segments.first()
                    editArray.put(buildEditJson(text, first.sentenceId, first.startTimeMs, first.endTimeMs))
                }
                paragraphs.add(TranscriptEditItem(segmentIndex, paragraphId, speakerId, editArray.toString()))
            } else {
                // Unchanged
                val array = JSONArray()
                for (segment in segments) {
                    val words = segment.wordTimings
                    val start = segment.rangeInRow.start.coerceIn(0, text.length)
                    val end = segment.rangeInRow.end.coerceIn(start, text.length)
                    val actualText = text.substring(start, end)
                    if (actualText.isNotEmpty()) {
                        if (words.joinToString("") { word -> word.text } == actualText) {
                            for (word in words) {
                                array.put(buildEditJson(word.text, segment.sentenceId, word.startTimeMs, word.endTimeMs))
                            }
                        } else {
                            Logger.w(TAG, "collectEdits: word timings mismatch, collapse sentence cause=protocol_error segment=$segmentIndex sentenceId=${segment.sentenceId}")
                            array.put(buildEditJson(actualText, segment.sentenceId, segment.startTimeMs, segment.endTimeMs))
                        }
                    }
                }
                paragraphs.add(TranscriptEditItem(segmentIndex, paragraphId, speakerId, array.toString()))
            }
        }
        // Returns null when there are no rows, so an empty transcript produces no edit block.
        return if (paragraphs.isEmpty()) null else Transcription(ArrayList(paragraphs))
    }

    override fun setExpanded(expanded: Boolean) {
        if (editMode == expanded) return
        editMode = expanded
        dirty = false
        adapter?.let { a ->
            a.selectionEnabled = expanded
            val rv = a.recyclerView
            for (i in 0 until a.itemCount) {
                val vh = rv?.findViewHolderForAdapterPosition(i) as? ParagraphViewHolder
                vh?.setEditing(expanded)
            }
            // Leaving edit mode throws away the cached editors. After that, getContent reads
            // the row's text and reports no changes.
            if (!expanded) a.layoutCache.clear()
        }
        playerView?.setBookmarkEnabled(!expanded)

        // Rebind SentenceIndex spans for visible items
        if (expanded) {
            val rv = recyclerView ?: return
            val lm = rv.layoutManager as? LinearLayoutManager ?: return
            var first = lm.findFirstVisibleItemPosition()
            var last = lm.findLastVisibleItemPosition()
            if (first < 0) first = 0
            if (last < first) last = first
            for (position in first..last) {
                val row = sentences.getOrNull(position) ?: continue
                val vh = rv.findViewHolderForAdapterPosition(position) as? ParagraphViewHolder ?: continue
                val editable: Editable = vh.editor.text ?: continue
                row.sentenceTimings.forEachIndexed { si, segment ->
                    val start = segment.rangeInRow.start.coerceIn(0, editable.length)
                    val end = segment.rangeInRow.end.coerceIn(0, editable.length)
                    editable.setSpan(SentenceIndex(si), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
    }

    // --- Data Refresh ---

    fun refreshView() {
        if (editMode) return
        val model = annotationModel
        if (model != null && model.transcripts.isNotEmpty()) {
            rebuildSentences()
            if (searchQuery.isNotEmpty()) recomputeHits()
        } else {
            sentences.clear()
            searchHits.clear()
            currentHitIndex = -1
        }
        adapter?.notifyDataSetChanged()
    }

    fun rebuildSentences() {
        sentences.clear()
        speakerIndexByName.clear()

        val transcripts = annotationModel?.transcripts ?: emptyList()
        if (transcripts.isEmpty()) return

        for (transcript in transcripts) {
            val key = sentenceKey(transcript)
            if (key.isNotEmpty() && !speakerIndexByName.containsKey(key)) {
                // Speaker numbers are 1-based, in order of first appearance.
                speakerIndexByName[key] = speakerIndexByName.size + 1
            }
        }

        var index = 0
        while (index < transcripts.size) {
            val first = transcripts[index]
            val key = sentenceKey(first)

            val texts = StringBuilder()
            val translated = StringBuilder()
            val wordSegments = ArrayList<OriginalSentenceTiming>()
            val translationSegments = ArrayList<OriginalSentenceTiming>()

            // Rows group consecutive transcripts with the same speaker key and segmentIndex.
            var j = index
            while (j < transcripts.size) {
                val current = transcripts[j]
                if (j > index && (sentenceKey(current) != key || current.segmentIndex != first.segmentIndex)) break

                texts.append(current.resultText)
                val timings = current.words
                val fallback = current.offsetTimeMs
                val start = timings.firstOrNull()?.startTimeMs ?: fallback
                val end = maxOf(timings.lastOrNull()?.endTimeMs ?: fallback, start)
                val range = TextSpan(texts.length - current.resultText.length, texts.length)

                val wordTimings = buildWordTimings(current.resultText, range.start, timings, current.segmentIndex, current.sentenceId)
                wordSegments.add(OriginalSentenceTiming(current.sentenceId, start, end, range, wordTimings))

                val translatedText = current.translatedText
                if (translatedText.isNotEmpty()) {
                    val labelStart = translated.length
                    translated.append(translatedText)
                    translationSegments.add(OriginalSentenceTiming(current.sentenceId, start, end, TextSpan(labelStart, translated.length), emptyList()))
                }
                j++
            }

            val colorIdx = speakerIndexByName[key] ?: 1
            val speakerName = first.speakerName.ifEmpty {
                speakerIndexByName[key]?.let { idx -> getString(R.string.detail_speaker_format_text, idx) }
                    ?: getString(R.string.easy_memo_default_speaker)
            }

            sentences.add(OriginalTextRow(
                speakerId = key,
                speakerName = speakerName,
                startTimeMs = first.offsetTimeMs,
                sourceText = texts.toString(),
                translation = if (translated.isEmpty()) null else translated.toString(),
                sentenceTimings = wordSegments,
                translationSentenceTimings = translationSegments,
                showHeader = true,
                avatarColor = HIGHLIGHT_COLORS[if (key.isEmpty()) 0 else (colorIdx - 1) % HIGHLIGHT_COLORS.size],
                segmentIndex = first.segmentIndex,
                paragraphId = first.paragraphId,
                speakerNumber = colorIdx
            ))

            index = j
        }
    }

    fun buildWordTimings(text: String, rangeStart: Int, timings: List<ResultWord>, segment: Int, sentenceId: Int): List<FragmentItem> {
        if (timings.isEmpty()) {
            if (text.isNotEmpty()) {
                Logger.w(TAG, "buildWordTimings: empty words with non-empty text cause=protocol_error segment=$segment sentenceId=$sentenceId")
            }
            return emptyList()
        }

        val items = mutableListOf<FragmentItem>()
        var cursor = 0
        for (word in timings) {
            val slice = word.text
            if (slice.isEmpty()) continue
            if (text.length - cursor <= 0) break
            // The next word usually starts at the cursor; else it is searched for after it, so
            // spaces and punctuation between words are skipped.
            val at = if (cursor + slice.length <= text.length && text.regionMatches(cursor, slice, 0, slice.length, ignoreCase = false)) {
                cursor
            } else {
                text.indexOf(slice, cursor, ignoreCase = false)
            }
            if (at < 0) {
                Logger.w(TAG, "buildWordTimings: word not found in text cause=protocol_error segment=$segment sentenceId=$sentenceId")
                continue
            }
            val absolute = rangeStart + at
            items.add(FragmentItem(slice, word.startTimeMs, maxOf(word.endTimeMs, word.startTimeMs), TextSpan(absolute, absolute + slice.length)))
            cursor = at + slice.length
        }
        return items
    }

    // --- Search ---

    fun recomputeHits() {
        searchHits.clear()
        currentHitIndex = -1
        val query = searchQuery
        if (query.isEmpty()) return
        val lowerQuery = query.lowercase()
        for (i in sentences.indices) {
            collectMatches(sentences[i].sourceText, lowerQuery, query.length, i, sentences[i])
        }
        if (searchHits.isNotEmpty()) currentHitIndex = 0
    }

    fun collectMatches(text: String, query: String, queryLen: Int, rowIndex: Int, row: OriginalTextRow) {
        if (text.isEmpty()) return
        val lowerText = text.lowercase()
        var start = 0
        while (true) {
            val idx = lowerText.indexOf(query, start)
            if (idx < 0) break
            // The next search starts after the hit, so hits never overlap.
            start = idx + queryLen
            val hitRange = TextSpan(idx, start)
            var seekMs = row.startTimeMs
            // The first word that overlaps the hit sets the seek time, else the segment holding
            // the hit start, else the row's start.
            val word = row.sentenceTimings.firstNotNullOfOrNull { seg ->
                seg.wordTimings.firstOrNull { w -> w.rangeInRow.start < hitRange.end && idx < w.rangeInRow.end }
            }
            if (word != null) {
                seekMs = word.startTimeMs
            } else {
                row.sentenceTimings.firstOrNull { s -> s.rangeInRow.contains(idx) }?.let { seekMs = it.startTimeMs }
            }
            searchHits.add(OriginalMatch(rowIndex, false, hitRange, seekMs))
        }
    }

    fun applySearchHighlights(spannable: Spannable, rowIndex: Int, isTranslation: Boolean) {
        searchHits.forEachIndexed { hitIndex, hit ->
            if (hit.rowIndex == rowIndex && hit.isTranslation == isTranslation) {
                val isCurrent = hitIndex == currentHitIndex
                val start = hit.range.start.coerceIn(0, spannable.length)
                val end = hit.range.end.coerceIn(start, spannable.length)
                if (end > start) {
                    spannable.setSpan(BackgroundColorSpan(if (isCurrent) activeHighlightColor else highlightColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    if (isCurrent) spannable.setSpan(ForegroundColorSpan(activeTextColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
    }

    fun clearHighlightSpans(spannable: Spannable) {
        if (spannable.length == 0) return
        for (span in spannable.getSpans(0, spannable.length, FontWeightSpan::class.java)) {
            spannable.removeSpan(span)
        }
        for (span in spannable.getSpans(0, spannable.length, BackgroundColorSpan::class.java)) {
            spannable.removeSpan(span)
        }
        for (span in spannable.getSpans(0, spannable.length, ForegroundColorSpan::class.java).filter { it.foregroundColor == activeTextColor }) {
            spannable.removeSpan(span)
        }
    }

    fun selectHit(index: Int) {
        val previousRow = searchHits.getOrNull(currentHitIndex)?.rowIndex
        currentHitIndex = index
        val hit = searchHits.getOrNull(currentHitIndex)
        // The previous hit's row and the new hit's row are redrawn.
        setOfNotNull(previousRow, hit?.rowIndex).forEach { adapter?.notifyItemChanged(it, "highlight") }
        if (hit == null) return
        hit.matchTimeMs?.let { playerView?.seekTo(it) }
        scrollHitIntoView(hit, true)
    }

    fun scrollHitIntoView(hit: OriginalMatch, defer: Boolean) {
        val rv = recyclerView ?: return
        val pos = hit.rowIndex
        val vh = rv.findViewHolderForAdapterPosition(pos) as? ParagraphViewHolder
        // A row that is not yet laid out is first scrolled to. After the next pre-draw, the hit is
        // retried once with defer=false, so the retry cannot loop.
        val layout = vh?.editor?.layout
        if (vh == null || vh.itemView.isLayoutRequested || layout == null) {
            if (vh == null) (rv.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(pos, rv.paddingTop)
            if (defer) retryOnPreDraw(rv, OriginalMatchAction(this, hit, 0))
            return
        }
        val tv = vh.editor
        val startLine = layout.getLineForOffset(hit.range.start.coerceIn(0, tv.text.length))
        // end - 1 is used because the range end is exclusive.
        val endLine = layout.getLineForOffset((hit.range.end - 1).coerceIn(0, tv.text.length))
        val tvTop = tv.top + (tv.parent as View).top + vh.itemView.top
        val lineTop = tvTop + layout.getLineTop(startLine)
        val lineBottom = tvTop + layout.getLineBottom(endLine)
        val padding = (12 * density).toInt()
        val viewportTop = rv.paddingTop + padding
        val viewportBottom = rv.height - rv.paddingBottom - padding
        if (lineTop < viewportTop || lineBottom > viewportBottom) {
            // A hit taller than the viewport is aligned by its bottom.
            rv.scrollBy(0, if (lineBottom > viewportBottom) lineBottom - viewportBottom else lineTop - viewportTop)
            if (defer) retryOnPreDraw(rv, OriginalMatchAction(this, hit, 2))
        }
    }

    /**
     * Rows are assumed to be in time order. A time before every row gives row 0, and a time past
     * the last row start gives the last row.
     */
    fun findSentenceIndex(timeMs: Long): Int {
        var best = 0
        for (i in sentences.indices) {
            val row = sentences[i]
            val firstWord = row.sentenceTimings.firstOrNull()?.wordTimings?.firstOrNull()
            val begin = firstWord?.startTimeMs ?: row.startTimeMs
            val end = if (i < sentences.size - 1) {
                val nextRow = sentences[i + 1]
                nextRow.sentenceTimings.firstOrNull()?.wordTimings?.firstOrNull()?.startTimeMs ?: nextRow.startTimeMs
            } else {
                Long.MAX_VALUE
            }
            // The interval is half-open, [begin, end), so a time equal to the next row's start
            // belongs to the next row.
            if (timeMs in begin..<end) return i
            if (timeMs >= begin) best = i
        }
        return best
    }

    fun retryOnPreDraw(rv: RecyclerView, action: () -> Unit) {
        rv.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                rv.viewTreeObserver.removeOnPreDrawListener(this)
                action()
                return true
            }
        })
    }

    fun buildStyledText(text: String): SpannableString = SpannableString(text)

    /** The detail's player bar plays the record's audio. */
    val playerView get() = (activity as? SelreTraDetailActivity)?.binding?.playerView

    fun seekTo(timeMs: Long) {
        playerView?.seekTo(timeMs)
    }

    /**
     * Marks the sentence played at [timeMs] (the row and its sentence timed there) as the anchor
     * the text draws, and returns the row marked before, which is redrawn here unless [silent].
     */
    fun selectAtTime(timeMs: Long, silent: Boolean): Set<Int> {
        if (sentences.isEmpty()) return emptySet()
        val rowIndex = findSentenceIndex(timeMs)
        val row = sentences[rowIndex]
        if (row.sentenceTimings.isEmpty()) return emptySet()
        val previous = setOfNotNull(pendingHighlight).filter { it in sentences.indices }.toSet()
        val segment = row.sentenceTimings[findSegmentIndex(timeMs, row)]
        pendingHighlight = rowIndex
        pendingRange = segment.rangeInRow
        anchorRange = segment.rangeInRow
        if (!silent) previous.forEach { adapter?.notifyItemChanged(it, "highlight") }
        return previous
    }

    /** Seeks to the word at the row's text offset, else its sentence, else the row's start. */
    fun seekToWordOffset(rowIndex: Int, offset: Int) {
        val row = sentences.getOrNull(rowIndex) ?: return
        var timeMs: Long? = null
        for (seg in row.sentenceTimings) {
            val word = seg.wordTimings.firstOrNull { w -> w.rangeInRow.contains(offset) }
            if (word != null) {
                timeMs = word.startTimeMs
                break
            }
        }
        if (timeMs == null) {
            val seg = row.sentenceTimings.firstOrNull { s -> s.rangeInRow.contains(offset) }
            timeMs = seg?.startTimeMs ?: row.startTimeMs
        }
        seekTo(timeMs)
    }

    // --- Constants ---

    companion object {
        private const val TAG = "SelreTraOriginalFragment"

        val HIGHLIGHT_COLORS = intArrayOf(
            -8141, -29670, -43725,
            -100978, -52429, -10066177,
            -4971523, -11688193, -15426904,
            -16603338
        )

        fun findSegmentIndex(timeMs: Long, row: OriginalTextRow): Int {
            var best = 0
            for (i in row.sentenceTimings.indices) {
                val segBegin = row.sentenceTimings[i].startTimeMs
                val segEnd = if (i < row.sentenceTimings.size - 1) row.sentenceTimings[i + 1].startTimeMs else Long.MAX_VALUE
                if (timeMs in segBegin..<segEnd) return i
                if (timeMs >= segBegin) best = i
            }
            return best
        }

        fun applyBoldSpan(spannable: Spannable, range: TextSpan) {
            val start = range.start.coerceIn(0, spannable.length)
            val end = range.end.coerceIn(start, spannable.length)
            if (end > start) {
                spannable.setSpan(FontWeightSpan(700), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        fun applyBackgroundSpan(spannable: Spannable, range: TextSpan, color: Int) {
            val start = range.start.coerceIn(0, spannable.length)
            val end = range.end.coerceIn(start, spannable.length)
            if (end > start) {
                spannable.setSpan(BackgroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        fun buildEditJson(text: String, base: Int, startMs: Long, endMs: Long): JSONObject {
            return JSONObject().apply {
                put("Text", text)
                put("Start", startMs)
                put("End", endMs)
                put("SentenceId", base)
            }
        }

        fun sentenceKey(transcript: Transcript): String {
            return transcript.speakerId.ifEmpty { transcript.speakerName }
        }

        fun trackCopy(action: String) {
            Stat.track("click", 110, mapOf(
                "position" to "easy_note_detail_text_copy",
                "tab" to "original",
                "action" to action
            ))
        }
    }

    fun hasTranslation(row: OriginalTextRow): Boolean {
        // A row counts as translated only when translation mode is on and the row has non-empty
        // translated text.
        return translationMode != TranslationMode.OFF && !row.translation.isNullOrEmpty()
    }
}
