/*
 * Shows a recording's transcript as a scrolling list of speaker paragraphs above an audio player
 * bar, and keeps text, playback, search and editing in step. The activity-scoped view model
 * supplies the detail, translation mode and edit flag. refreshView groups transcripts into rows
 * whose sentence and word timings map text offsets to playback times. Playback ticks and search
 * hits both go through selectAtTime, which sets the row and range the adapter draws, and then
 * redraw rows with the "highlight" payload. In edit mode refreshes are ignored and the adapter's
 * cached editors hold the text until getContent turns each row into JSON edit items, while onPause
 * and onResume stop and restore audio depending on whether this tab is the current one.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.selretra.SelreTraPlayer.State
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.SelreTraDetailActivity
import com.velriria.funaudio.cosyvoice.selretra.models.SelreTraAnnotation
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.ScrollListener
import com.velriria.funaudio.cosyvoice.selretra.ui.widgets.ScrollEdgeFadeLayout
import com.velriria.funaudio.cosyvoice.tools.Logger
import detail.DetailViewModel
import selretra.data.MeetingDetail
import selretra.data.ResultWord
import selretra.data.Transcript
import selretra.data.TranscriptEditItem
import app.selretra.view.FontWeightSpan
import app.selretra.view.LoadingView
import app.selretra.view.PlaybackControlView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements the search hooks (TextMatchController) and the edit-mode hooks (ExpandableSheet);
 * their overrides are grouped in the sections below.
 */
class SelreTraOriginalFragment : Fragment(), TextMatchController, ExpandableSheet {

    /**
     * Scoped to the activity, so the detail, translation mode and edit flag observed here are the
     * activity's shared instances.
     */
    val viewModel: DetailViewModel by activityViewModels()
    /**
     * The views are nullable because they are created in onCreateView and cleared in
     * onDestroyView. Every use goes through a null check, so calls made after the view is
     * destroyed do nothing.
     */
    var recyclerView: RecyclerView? = null
    var fadeLayout: ScrollEdgeFadeLayout? = null
    var emptyView: LoadingView? = null
    var playerView: PlaybackControlView? = null
    var adapter: OriginalTextAdapter? = null

    // Content data
    val sentences = mutableListOf<OriginalTextRow>()
    /**
     * Latest detail from the view model. refreshView and rebuildSentences read it, and onResume
     * takes the audio URL from it.
     */
    var annotationModel: MeetingDetail? = null
    var currentAnnotation: SelreTraAnnotation? = null
    /** The record's markers, as the engine's detail holds them. */
    val annotations: List<SelreTraAnnotation> get() = annotationModel?.annotations.orEmpty().map { it as SelreTraAnnotation }
    /**
     * Maps each speaker key to a 1-based number in order of first appearance; the linked map keeps
     * that insertion order. The numbers give default speaker names and avatar colours.
     */
    val speakerIndexByName = linkedMapOf<String, Int>()

    // Selection state
    var anchorRange: TextSpan? = null
    /**
     * The row (pendingHighlight) and the sentence range inside it that selectAtTime last chose.
     * clearSelection resets both.
     */
    var pendingRange: TextSpan? = null
    var pendingHighlight: Int? = null
    var pendingSentences: List<Int> = emptyList()

    // Multi-selection
    var selectedIndices: Set<Int> = emptySet()
    /**
     * Rows that highlightVisible queued while highlightsDeferred was true; flushPending adds them
     * to the rows it redraws.
     */
    val pendingIndices = mutableSetOf<Int>()
    /**
     * While true, highlightVisible only collects row indices instead of notifying the adapter.
     * onDestroyView resets it.
     */
    var highlightsDeferred = false

    // Search state
    var searchQuery = ""
    /**
     * Filled by recomputeHits in row order, with a row's source hits before its translation hits.
     * currentHitIndex is -1 while the list is empty and points into it otherwise.
     */
    val searchHits = mutableListOf<OriginalMatch>()
    var currentHitIndex = -1

    // Scroll
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Scrolls to the last row. With an empty adapter, itemCount - 1 is coerced up to 0.
     * onDestroyView removes it from the handler.
     */
    val scrollRunnable = Runnable {
        val rv = recyclerView ?: return@Runnable
        rv.scrollToPosition(rv.adapter?.itemCount?.minus(1)?.coerceAtLeast(0) ?: 0)
    }

    // Edit state
    var editMode = false
    /**
     * When true, an empty detail shows the empty list instead of the shimmering loading view.
     */
    var emptyStateEnabled = false
    /**
     * Set only by replaceAll and cleared by setExpanded on every mode change; isExpanded reports
     * it.
     */
    var dirty = false
    /**
     * Extra bottom padding in pixels requested through setCursor, added on top of bottomPadding.
     */
    var extraBottomInset = 0
    var density = 1f
    var horizontalMargin = 0
    var bottomPadding = 0

    // Translation mode
    var translationMode = TranslationMode.OFF

    /**
     * OFF makes hasTranslation false for every row. TRANSLATION_ONLY makes search skip the source
     * text of any row that has a translation.
     */
    enum class TranslationMode { OFF, BILINGUAL, TRANSLATION_ONLY }

    // Colors
    val defaultTextColor by lazy {
        // Each colour is resolved through requireContext on first read, so that first read must
        // happen while the fragment is attached. The value is then kept for the fragment's
        // lifetime.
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
        // Besides colouring the current hit, this value is how clearHighlightSpans recognises that
        // hit's foreground span, so foreground spans of any other colour survive the clearing.
        ContextCompat.getColor(requireContext(), R.color.selretra_body_active_highlight_text)
    }

    // --- View Lifecycle ---

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Read first because every pixel size below scales from it: 12dp becomes 12 * density
        // pixels, for example 36 at density 3.
        density = resources.displayMetrics.density
        bottomPadding = (12 * density).toInt()
        horizontalMargin = resources.getDimensionPixelSize(R.dimen.selretra_content_padding)

        val ctx = requireContext()

        // The layout is built in code: a vertical column in which the fade layout takes the
        // remaining height (height 0, weight 1) and the player bar sits below it.
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, (24 * density).toInt(), 0, 0)
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            // Content area with edge fade
            fadeLayout = ScrollEdgeFadeLayout(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)

                // RecyclerView
                adapter = OriginalTextAdapter(this@SelreTraOriginalFragment)
                recyclerView = RecyclerView(ctx).apply {
                    layoutManager = NoFocusScrollLinearLayoutManager(ctx, LinearLayoutManager.VERTICAL)
                    this.adapter = this@SelreTraOriginalFragment.adapter
                    // Lets rows scroll into the bottom padding, which setCursor can enlarge,
                    // instead of being clipped above it.
                    clipToPadding = false
                    setPadding(horizontalMargin, 0, horizontalMargin, bottomPadding)
                    // No item animator, so the partial "highlight" rebinds redraw in place without
                    // change animations.
                    itemAnimator = null
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    addOnScrollListener(ScrollListener(3, this@SelreTraOriginalFragment))
                    // A layout change can alter whether the list can scroll without any scroll
                    // event, so the edge fades are rechecked here.
                    addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updateEdgeFade() }
                }
                addView(recyclerView)

                // Empty/loading view
                emptyView = LoadingView(ctx).apply {
                    visibility = View.GONE
                }
                // Added after the list inside the frame, so the loading view draws on top of it.
                addView(emptyView, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).also { lp ->
                    lp.marginStart = horizontalMargin
                    lp.marginEnd = horizontalMargin
                })
            }

            // Playback control
            playerView = PlaybackControlView(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).also { lp ->
                    lp.marginStart = horizontalMargin
                    lp.marginEnd = horizontalMargin
                    lp.topMargin = (12 * density).toInt()
                }
                visibility = View.VISIBLE
            }
            // The fade layout is added before the player, which keeps the player bar at the
            // bottom.
            addView(fadeLayout)
            addView(playerView)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each emission replaces annotationModel and refreshes the list. The player is prepared
        // only while it has no MediaPlayer, so later emissions do not reload the audio.
        viewModel.detail.observe(viewLifecycleOwner) { detail ->
            annotationModel = detail
            // The record's audio is loaded once (a player stopped as the tab went out of view is
            // prepared again as it comes back, onResume); the player bar plays it.
            playerView?.let { bar ->
                if (detail.audioUrl.isNotEmpty() && bar.player.mediaPlayer == null) {
                    bar.audioUrl = detail.audioUrl
                    bar.player.prepare(detail.audioUrl)
                }
            }
            refreshView()
        }
        // A mode change rebuilds the rows and reruns the search, because the mode decides which
        // texts are searched and shown.
        viewModel.translationMode.observe(viewLifecycleOwner) { mode ->
            translationMode = mode
            refreshView()
        }
        // Only entering edit mode is driven from here; a false value is ignored by this observer.
        viewModel.isEditing.observe(viewLifecycleOwner) { editing ->
            if (editing) setExpanded(true)
        }
        playerView?.onRateClick = { OriginalFragmentValueProvider(this, 2).invoke() }
        playerView?.onBookmarkClick = { OriginalFragmentValueProvider(this, 1).invoke() }
        // The sentence being played (or sought to) is drawn in bold; its row and the rows marked
        // before are redrawn.
        playerView?.playbackListener = { positionMs, _ ->
            highlightAll(selectAtTime(positionMs, true) + setOfNotNull(pendingHighlight))
        }
    }

    override fun onPause() {
        super.onPause()
        // Runs only when this tab is not the current one. It saves the position, stops a player
        // that is in a playable state, and resets it to IDLE. The MediaPlayer object is kept so
        // onResume can prepare it again.
        if (!isPageActive()) {
            playerView?.let { view ->
                val player = view.player
                // The position is read before stop, because a stopped MediaPlayer no longer
                // reports a usable position.
                player.positionMs = (player.mediaPlayer?.currentPosition ?: 0).toLong()
                // MediaPlayer.stop throws IllegalStateException in some states; runCatching keeps
                // such a failure from escaping onPause.
                if (listOf(State.READY, State.PLAYING, State.PAUSED, State.COMPLETED).contains(player.state)) {
                    runCatching { player.mediaPlayer?.stop() }
                }
                player.setState(State.IDLE)
                player.cancelProgressTask()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs only for the current tab and only when the detail has a non-empty audio URL and the
        // player bar exists.
        if (isPageActive()) {
            val audioUrl = annotationModel?.audioUrl?.takeIf { it.isNotEmpty() } ?: return
            val view = playerView ?: return
            val player = view.player
            // Re-prepare the existing player, or reload the URL, depending on its state
            when (player.state.ordinal) {
                0 -> {
                    view.audioUrl = audioUrl
                    val mediaPlayer = player.mediaPlayer ?: return
                    player.setState(State.LOADING)
                    player.autoPlay = true
                    // If prepareAsync throws, the error is logged, the player is marked FAILED and
                    // the button shows the play icon again.
                    val error = runCatching { mediaPlayer.prepareAsync() }.exceptionOrNull()
                    if (error != null) {
                        Logger.e("SelreTraPlayer", "replay prepareAsync failed: ${error.message}")
                        player.setState(State.FAILED)
                        player.view?.playButton?.setImageResource(R.drawable.ic_play)
                    }
                }
                6 -> {
                    view.audioUrl = audioUrl
                    player.prepare(audioUrl)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes a pending scroll so it cannot run after the list is gone.
        mainHandler.removeCallbacks(scrollRunnable)
        emptyView?.stop()
        highlightsDeferred = false
        // Clears the bar's callbacks so they no longer hold this fragment after its view is
        // destroyed.
        playerView?.playbackListener = null
        playerView?.onBookmarkClick = null
        playerView?.onRateClick = null
        playerView?.onUserSeek = null
        playerView?.let { view ->
            val player = view.player
            player.cancelProgressTask()
            // Releasing the MediaPlayer frees its native resources; nulling it and resetting
            // position, autoPlay and state leaves the player fully idle.
            player.mediaPlayer?.release()
            player.mediaPlayer = null
            player.positionMs = 0L
            player.autoPlay = false
            player.setState(State.IDLE)
        }
        playerView = null
        recyclerView = null
        fadeLayout = null
        emptyView = null
        adapter = null
        // Row, hit and speaker data are dropped; the next detail emission rebuilds them.
        sentences.clear()
        searchHits.clear()
        speakerIndexByName.clear()
        currentHitIndex = -1
        clearSelection()
    }

    // --- TextMatchController ---

    override fun findMatch(keyword: String): Int {
        // Returns 0 in edit mode and leaves the query and hits unchanged. Otherwise it recomputes
        // the hits, seeks playback to the first hit's time, scrolls that hit into view and returns
        // the hit count.
        if (editMode) return 0
        searchQuery = keyword
        recomputeHits()
        // Redraws every row with the "highlight" payload, so old hit spans are cleared and new
        // ones drawn.
        adapter?.notifyItemRangeChanged(0, sentences.size, "highlight")
        val target = searchHits.getOrNull(currentHitIndex)?.matchTimeMs
        target?.let { seekTo(it) }
        searchHits.getOrNull(currentHitIndex)?.let { scrollHitIntoView(it, true) }
        return searchHits.size
    }

    /**
     * Ignored in edit mode. Otherwise it empties the query and hits and redraws every row's
     * highlights.
     */
    override fun clearSearch() {
        if (editMode) return
        searchQuery = ""
        searchHits.clear()
        currentHitIndex = -1
        adapter?.notifyItemRangeChanged(0, sentences.size, "highlight")
    }

    /**
     * Moves to the next hit and stops at the last one: with 5 hits at index 4 it stays at 4.
     * Returns false when there are no hits.
     */
    override fun hasMatches(): Boolean {
        if (searchHits.isEmpty()) return false
        selectHit((currentHitIndex + 1).coerceAtMost(searchHits.size - 1))
        return true
    }

    /**
     * Rebinds every row.
     */
    override fun onHidden() {
        adapter?.notifyDataSetChanged()
    }

    /**
     * Moves to the previous hit and stops at index 0. Returns false when there are no hits.
     */
    override fun isActive(): Boolean {
        if (searchHits.isEmpty()) return false
        selectHit((currentHitIndex - 1).coerceAtLeast(0))
        return true
    }

    /**
     * A 1-based counter: index 2 of 7 hits gives "3/7", and no hits gives "0/0".
     */
    override fun getQuery(): String {
        return if (searchHits.isEmpty()) "0/0" else "${currentHitIndex + 1}/${searchHits.size}"
    }

    // --- FragmentCallback ---

    override fun setCursor(position: Int) {
        // The position is taken as an extra bottom inset in pixels; negative values count as 0.
        // The padding becomes bottomPadding + inset, for example 24 + 300 = 324 at density 2. When
        // the inset grows, the current hit is scrolled into view again, since the bar may now
        // cover it.
        val rv = recyclerView ?: return
        val pos = position.coerceAtLeast(0)
        val previous = extraBottomInset
        if (pos != previous) {
            extraBottomInset = pos
            rv.setPadding(rv.paddingLeft, rv.paddingTop, rv.paddingRight, bottomPadding + pos)
            if (pos > previous) {
                searchHits.getOrNull(currentHitIndex)?.let { hit ->
                    scrollHitIntoView(hit, true)
                }
            }
        }
    }

    /**
     * Reports the dirty flag, which only replaceAll sets and setExpanded clears.
     */
    override fun isExpanded(): Boolean = dirty

    /**
     * Builds one TranscriptEditItem per row, each holding a JSON array of
     * Text/Start/End/SentenceId objects. A row's text comes from its cached editor if there is
     * one, otherwise from its source text. Returns null only when there are no rows.
     */
    override fun getContent(): TranscriptionBlock? {
        val paragraphs = mutableListOf<TranscriptEditItem>()
        for (i in sentences.indices) {
            val rowModel = sentences[i]
            // The adapter's layoutCache holds, by row index, the Editable of a row that was bound
            // or replaced in edit mode.
            val editor: Editable? = adapter?.layoutCache?.get(i)
            val text = editor?.toString() ?: rowModel.sourceText
            val changed = text != rowModel.sourceText
            val segments = rowModel.sentenceTimings
            val speakerId = rowModel.speakerId
            val paragraphId = rowModel.paragraphId
            val segmentIndex = rowModel.segmentIndex

            if (changed) {
                // setExpanded and replaceAll put a SentenceIndex span over each sentence. Spans
                // move with the edits, so their current positions show where each sentence's
                // edited text lies. If two spans carry the same index, the last one read wins.
                val spansByIndex = HashMap<Int, SentenceIndex>()
                if (editor != null) {
                    val spans = editor.getSpans(0, editor.length, SentenceIndex::class.java)
                    if (spans != null) {
                        for (span in spans) {
                            spansByIndex[span.index] = span
                        }
                    }
                }

                // Text range of each segment as marked by its span in the edited text
                val regions = segments.indices.map { si ->
                    val span = spansByIndex[si]
                    if (span != null && editor != null) {
                        // Offsets are clamped so the substrings below cannot go out of range. A
                        // sentence that has no span gets a null region and is skipped when the
                        // array is built.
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
                        // Text between this region's end and the next region's start (or the end
                        // of the text) is appended to this sentence, and text before the first
                        // region goes to the first sentence, so no typed character is dropped. For
                        // "Hi there!" with regions (0,2) and (3,9), the outputs are "Hi " and
                        // "there!".
                        val afterEnd = regions
                            .drop(si + 1)
                            .firstOrNull { it != null }
                            ?.first ?: text.length
                        val mergedTail = if (afterEnd > endIndex) text.substring(endIndex, afterEnd) else ""
                        val head = if (isFirstRegion && startIndex > 0) text.substring(0, startIndex) else ""
                        val body = text.substring(startIndex, endIndex)
                        val output = head + body + mergedTail
                        // If the sentence's text equals its original words joined together, the
                        // word-level entries are kept. Otherwise the sentence collapses into one
                        // entry with the sentence's start and end times.
                        val expected = segment.wordTimings.joinToString("") { it.text }
                        if (output == expected) {
                            for (word in segment.wordTimings) {
                                editArray.put(buildEditJson(word.text, segment.sentenceId, word.startTimeMs, word.endTimeMs))
                            }
                        } else {
                            editArray.put(buildEditJson(output, segment.sentenceId, segment.startTimeMs, segment.endTimeMs))
                        }
                        // Cleared after the first region that is emitted, so the leading text is
                        // prepended only once.
                        isFirstRegion = false
                    }
                } else if (text.isNotEmpty()) {
                    // No per-sentence region found → whole-paragraph edit
                    val first = segments.first()
                    // The whole text goes to the row's first sentence id and times. A changed row
                    // whose text is now empty adds an empty array.
                    editArray.put(buildEditJson(text, first.sentenceId, first.startTimeMs, first.endTimeMs))
                }
                paragraphs.add(TranscriptEditItem(segmentIndex, paragraphId, speakerId, editArray.toString()))
            } else {
                // Unchanged
                val array = JSONArray()
                // For an unchanged row, each sentence's text is cut from the row by its
                // rangeInRow; empty sentences are skipped. Word timings are kept only when they
                // join to exactly that text; otherwise a warning is logged and one sentence-level
                // entry is written.
                for (segment in segments) {
                    val words = segment.wordTimings
                    val start = segment.rangeInRow.start.coerceIn(0, text.length)
                    val end = segment.rangeInRow.end.coerceIn(start, text.length)
                    val actualText = text.substring(start, end)
                    if (actualText.isNotEmpty()) {
                        val agg = words.joinToString("") { word -> word.text }
                        if (agg == actualText) {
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
        // The edits are wrapped in a new ArrayList copy of the collected items.
        return if (paragraphs.isEmpty()) null else Transcription(ArrayList(paragraphs))
    }

    override fun setExpanded(expanded: Boolean) {
        // Does nothing when the mode is unchanged.
        if (editMode == expanded) return
        // On entering edit mode, the rows holding the playback or selection highlight are cleared
        // and redrawn first.
        if (expanded) flushPending()
        editMode = expanded
        // Both directions reset the dirty flag, so isExpanded is false right after any mode
        // change.
        dirty = false
        adapter?.let { a ->
            a.selectionEnabled = expanded
            // Holders are looked up for every position, but only bound ones are found. Off-screen
            // rows get no setEditing call here.
            val rv = a.recyclerView
            for (i in 0 until a.itemCount) {
                val vh = rv?.findViewHolderForAdapterPosition(i) as? ParagraphViewHolder
                vh?.setEditing(expanded)
            }
            // Leaving edit mode throws away the cached editors. After that, getContent reads
            // rowModel.sourceText and reports no changes.
            if (!expanded) a.layoutCache.clear()
        }
        // The bookmark button is disabled while editing and enabled again afterwards.
        playerView?.setBookmarkEnabled(!expanded)

        // Rebind SentenceIndex spans for visible items
        if (expanded) {
            val rv = recyclerView ?: return
            val lm = rv.layoutManager as? LinearLayoutManager ?: return
            // If nothing is visible, -1 becomes 0 and last is raised to first, so at least
            // position 0 is tried.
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

    /**
     * The more menu's replace: every occurrence of [find] in the rows' texts, as edit mode holds
     * them (rows off screen too), becomes [replacement] and the tab shows it in edit mode, for Save
     * to keep. False, and nothing changes, when no row holds [find].
     */
    fun replaceAll(find: String, replacement: String): Boolean {
        val a = adapter ?: return false
        // Rows are chosen by their current text: the cached editor if present, otherwise the
        // source text.
        val rows = sentences.indices.filter { (a.layoutCache.get(it) ?: sentences[it].sourceText).contains(find) }
        if (rows.isEmpty()) return false
        (activity as SelreTraDetailActivity).enterEditMode()
        for (i in rows) {
            // A row not edited yet gets its text with the sentence spans edit mode gives it.
            val text = a.layoutCache.get(i) ?: SpannableStringBuilder(sentences[i].sourceText).also { t ->
                sentences[i].sentenceTimings.forEachIndexed { si, s ->
                    t.setSpan(SentenceIndex(si), s.rangeInRow.start.coerceIn(0, t.length), s.rangeInRow.end.coerceIn(0, t.length), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            // The search resumes after the inserted replacement, so a replacement that contains
            // the searched text is not matched again. For find "a" and replacement "aa" in "a b",
            // the text becomes "aa b" and the next search starts at index 2 and finds nothing.
            var at = text.indexOf(find)
            while (at >= 0) {
                text.replace(at, at + find.length, replacement)
                at = text.indexOf(find, at + replacement.length)
            }
            // Cached, so the adapter shows the new text and getContent reads it.
            a.layoutCache.put(i, text)
        }
        // Marks the content as changed, so isExpanded reports true until the mode changes.
        dirty = true
        a.notifyDataSetChanged()
        return true
    }

    // --- Data Refresh ---

    fun refreshView() {
        // In edit mode the call is dropped rather than queued, so an incoming detail or mode
        // change does not overwrite the editors. annotationModel is still updated by the observer.
        if (editMode) return
        val model = annotationModel
        // With transcripts present, the loading view is hidden, the rows are rebuilt and redrawn,
        // and an active search runs again because row indices may have changed.
        if (model != null && model.transcripts.isNotEmpty()) {
            emptyView?.stop()
            emptyView?.visibility = View.GONE
            recyclerView?.visibility = View.VISIBLE
            rebuildSentences()
            adapter?.notifyDataSetChanged()
            if (searchQuery.isNotEmpty()) {
                recomputeHits()
                adapter?.notifyItemRangeChanged(0, sentences.size, "highlight")
            }
        } else {
            // With no detail or no transcripts, all row, hit and selection state is cleared.
            sentences.clear()
            searchHits.clear()
            currentHitIndex = -1
            clearSelection()
            adapter?.notifyDataSetChanged()
            // When emptyStateEnabled is false, the shimmering loading view replaces the list. When
            // it is true, the empty list stays visible.
            if (!emptyStateEnabled) {
                recyclerView?.visibility = View.GONE
                emptyView?.let { ev ->
                    ev.visibility = View.VISIBLE
                    val shimmer = ev.shimmer
                    shimmer.running = true
                    shimmer.shimmer.start(shimmer)
                }
            } else {
                emptyView?.stop()
                emptyView?.visibility = View.GONE
                recyclerView?.visibility = View.VISIBLE
            }
        }
        // The fades are rechecked because the content height may have changed.
        updateEdgeFade()
    }

    fun rebuildSentences() {
        sentences.clear()
        speakerIndexByName.clear()

        val transcripts = annotationModel?.transcripts ?: emptyList()
        if (transcripts.isEmpty()) return

        // Build speaker index
        for (transcript in transcripts) {
            // Numbers speakers in order of first appearance: keys A, B, A, C give A=1, B=2, C=3.
            // An empty key gets no number.
            val key = sentenceKey(transcript)
            if (key.isNotEmpty() && !speakerIndexByName.containsKey(key)) {
                speakerIndexByName[key] = speakerIndexByName.size + 1
            }
        }

        var index = 0
        // Consecutive transcripts with the same speaker key and segmentIndex merge into one row; a
        // change in either starts a new row. For example, A/seg1, A/seg1, A/seg2 give two rows.
        while (index < transcripts.size) {
            val first = transcripts[index]
            val key = sentenceKey(first)

            val texts = StringBuilder()
            val translated = StringBuilder()
            val wordSegments = ArrayList<OriginalSentenceTiming>()
            val translationSegments = ArrayList<OriginalSentenceTiming>()

            // Group consecutive transcripts for this row
            var j = index
            while (j < transcripts.size) {
                val current = transcripts[j]
                val currentKey = sentenceKey(current)
                if (j > index && (currentKey != key || current.segmentIndex != first.segmentIndex)) break

                // Each transcript's range covers its part of the joined row text: "Hello " then
                // "world" give (0,6) and (6,11).
                texts.append(current.resultText)
                val timings = current.words
                val fallback = current.offsetTimeMs
                // A sentence starts at its first word's time, or at the transcript offset when it
                // has no words. It ends at its last word's time, and never before its start.
                val start = timings.firstOrNull()?.startTimeMs ?: fallback
                val end = maxOf(timings.lastOrNull()?.endTimeMs ?: fallback, start)
                val range = TextSpan(texts.length - current.resultText.length, texts.length)

                val wordTimings = buildWordTimings(
                    current.resultText, range.start, timings, current.segmentIndex, current.sentenceId
                )
                wordSegments.add(OriginalSentenceTiming(
                    sentenceId = current.sentenceId,
                    startTimeMs = start,
                    endTimeMs = end,
                    rangeInRow = range,
                    wordTimings = wordTimings
                ))

                // Translations are joined the same way, with ranges into the joined translation
                // and no word timings. Transcripts without a translation add no entry, so this
                // list can be shorter than the source list.
                val translatedText = current.translatedText
                if (translatedText.isNotEmpty()) {
                    val labelStart = translated.length
                    translated.append(translatedText)
                    translationSegments.add(OriginalSentenceTiming(
                        sentenceId = current.sentenceId,
                        startTimeMs = start,
                        endTimeMs = end,
                        rangeInRow = TextSpan(labelStart, translated.length),
                        wordTimings = emptyList()
                    ))
                }
                j++
            }

            // The speaker's colour number.
            val colorIdx = speakerIndexByName[key] ?: 1
            // An empty speaker name becomes the numbered speaker string formatted with the
            // speaker's number, or the default speaker string when the key has no number.
            val speakerName = first.speakerName.ifEmpty {
                speakerIndexByName[sentenceKey(first)]?.let { idx -> getString(R.string.detail_speaker_format_text, idx) }
                    ?: getString(R.string.easy_memo_default_speaker)
            }

            // avatarColor uses table entry 0 for an empty key. Otherwise it uses (number - 1)
            // modulo the table size, so speaker 12 with 10 entries gets index 1.
            sentences.add(OriginalTextRow(
                speakerId = sentenceKey(first),
                speakerName = speakerName,
                startTimeMs = first.offsetTimeMs,
                sourceText = texts.toString(),
                translation = if (translated.isEmpty()) null else translated.toString(),
                sentenceTimings = wordSegments,
                translationSentenceTimings = translationSegments,
                showHeader = true,
                avatarColor = HIGHLIGHT_COLORS[if (sentenceKey(first).isEmpty()) 0 else (speakerIndexByName[sentenceKey(first)] ?: 1).minus(1) % HIGHLIGHT_COLORS.size],
                segmentIndex = first.segmentIndex,
                paragraphId = first.paragraphId,
                speakerNumber = colorIdx
            ))

            // Continues from the first transcript not merged into this row.
            index = j
        }
    }

    /**
     * Finds each word's place in the transcript text with a forward-moving cursor, then shifts the
     * place by rangeStart into row offsets. Empty words are skipped, missing words are logged and
     * skipped, and the loop stops once the cursor reaches the end. For "ab cd" with words "ab" and
     * "cd", "ab" is at 0; "cd" does not match at 2, so indexOf finds it at 3.
     */
    fun buildWordTimings(
        text: String, rangeStart: Int, timings: List<ResultWord>,
        segment: Int, sentenceId: Int
    ): List<FragmentItem> {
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
            val remaining = text.length - cursor
            if (remaining <= 0) break

            var at = -1
            // Tries the cursor position first and searches forward only when the word is not
            // there.
            if (cursor + slice.length <= text.length && text.regionMatches(cursor, word.text, 0, word.text.length, ignoreCase = false)) {
                at = cursor
            } else {
                at = text.indexOf(slice, cursor, ignoreCase = false)
            }

            if (at < 0) {
                Logger.w(TAG, "buildWordTimings: word not found in text cause=protocol_error segment=$segment sentenceId=$sentenceId")
                continue
            }

            // An end time earlier than the start is raised to the start below.
            val absolute = rangeStart + at
            items.add(FragmentItem(
                text = word.text,
                startTimeMs = word.startTimeMs,
                endTimeMs = maxOf(word.endTimeMs, word.startTimeMs),
                rangeInRow = TextSpan(absolute, absolute + word.text.length)
            ))
            cursor = at + word.text.length
        }
        return items
    }

    // --- Search ---

    fun recomputeHits() {
        // Every call resets the hits and index. An empty query leaves no hits.
        searchHits.clear()
        currentHitIndex = -1
        val query = searchQuery
        if (query.isEmpty()) return
        // Matching ignores case because both the query and the text are lowercased.
        val lowerQuery = query.lowercase()
        val queryLen = query.length

        for (i in sentences.indices) {
            val row = sentences[i]
            // A row's source text is searched unless the mode is TRANSLATION_ONLY and the row has
            // a translation. The translation is searched whenever hasTranslation is true.
            if (translationMode != TranslationMode.TRANSLATION_ONLY || !hasTranslation(row)) {
                collectMatches(row.sourceText, lowerQuery, queryLen, i, false, row)
            }
            if (hasTranslation(row)) {
                collectMatches(row.translation.orEmpty(), lowerQuery, queryLen, i, true, row)
            }
        }
        // After a search with hits, the first hit becomes current.
        if (searchHits.isNotEmpty()) currentHitIndex = 0
    }

    fun collectMatches(
        text: String, query: String, queryLen: Int,
        rowIndex: Int, isTranslation: Boolean, row: OriginalTextRow
    ) {
        if (text.isEmpty()) return
        val lowerText = text.lowercase()
        var start = 0
        while (true) {
            // Hits do not overlap, because the search resumes at the end of each hit: "aaa"
            // searched for "aa" gives one hit at 0.
            val idx = lowerText.indexOf(query, start)
            if (idx < 0) break
            start = idx + queryLen
            val hitRange = TextSpan(idx, start)
            var seekMs = row.startTimeMs

            // The seek time for a translation hit comes from the translated sentence holding the
            // hit's start. A source hit uses the first word overlapping the hit, then the sentence
            // holding its start, then the row's start.
            if (isTranslation) {
                val seg = row.translationSentenceTimings.firstOrNull { s -> idx in s.rangeInRow }
                if (seg != null) seekMs = seg.startTimeMs
            } else {
                var matched = false
                for (seg in row.sentenceTimings) {
                    val word = seg.wordTimings.firstOrNull { w ->
                        w.rangeInRow.start < hitRange.end && idx < w.rangeInRow.end
                    }
                    if (word != null) {
                        seekMs = word.startTimeMs
                        matched = true
                        break
                    }
                }
                if (!matched) {
                    val seg = row.sentenceTimings.firstOrNull { s -> idx in s.rangeInRow }
                    if (seg != null) seekMs = seg.startTimeMs
                }
            }
            searchHits.add(OriginalMatch(rowIndex, isTranslation, hitRange, seekMs))
        }
    }

    /**
     * Every hit in this row and text kind gets a background span. The current hit gets the active
     * background and the active text colour.
     */
    fun applySearchHighlights(spannable: Spannable, rowIndex: Int, isTranslation: Boolean) {
        searchHits.forEachIndexed { hitIndex, hit ->
            if (hit.rowIndex == rowIndex && hit.isTranslation == isTranslation) {
                val isCurrent = hitIndex == currentHitIndex
                val color = if (isCurrent) activeHighlightColor else highlightColor
                val range = hit.range
                applyBackgroundSpan(spannable, range, color)
                if (isCurrent) {
                    val textColor = activeTextColor
                    val start = range.start.coerceIn(0, spannable.length)
                    val end = range.end.coerceIn(start, spannable.length)
                    if (end > start) {
                        spannable.setSpan(ForegroundColorSpan(textColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }
        }
    }

    fun buildStyledText(text: String): SpannableString = SpannableString(text)

    /**
     * Removes every FontWeightSpan and background span, but only those foreground spans whose
     * colour equals activeTextColor.
     */
    fun clearHighlightSpans(spannable: Spannable) {
        if (spannable.length == 0) return
        for (span in spannable.getSpans(0, spannable.length, FontWeightSpan::class.java)) {
            spannable.removeSpan(span)
        }
        for (span in spannable.getSpans(0, spannable.length, BackgroundColorSpan::class.java)) {
            spannable.removeSpan(span)
        }
        val activeSpans = spannable.getSpans(0, spannable.length, ForegroundColorSpan::class.java)
            .filter { it.foregroundColor == activeTextColor }
        for (span in activeSpans) {
            spannable.removeSpan(span)
        }
    }

    /**
     * Redraws the rows of the old and new hits plus the rows selectAtTime had marked, and seeks
     * the player to the new hit's time. An out-of-range index finds no hit, so there is no seek or
     * scroll.
     */
    fun selectHit(index: Int) {
        val previousIndex = currentHitIndex
        val previousHit = searchHits.getOrNull(previousIndex)
        val previousRow = previousHit?.rowIndex
        currentHitIndex = index
        val currentHit = searchHits.getOrNull(currentHitIndex)
        val nextRow = currentHit?.rowIndex

        val updated = mutableSetOf<Int>()
        previousRow?.let { updated.add(it) }
        nextRow?.let { updated.add(it) }
        val seekMs = searchHits.getOrNull(currentHitIndex)?.matchTimeMs
        if (seekMs != null) {
            updated.addAll(selectAtTime(seekMs, true))
            playerView?.seekTo(seekMs)
        }
        highlightAll(updated)
        val hit = searchHits.getOrNull(currentHitIndex) ?: return
        scrollHitIntoView(hit, true)
    }

    // --- Selection ---

    fun highlightVisible(indices: Set<Int>) {
        // Only rows inside the visible range are notified; off-screen rows are redrawn when
        // RecyclerView binds them again on scrolling in. With no layout manager, maxV is -1 and
        // nothing is notified.
        if (indices.isEmpty()) return
        if (highlightsDeferred) {
            pendingIndices.addAll(indices)
            return
        }
        val lm = recyclerView?.layoutManager as? LinearLayoutManager
        val minV = lm?.findFirstVisibleItemPosition() ?: 0
        val maxV = lm?.findLastVisibleItemPosition() ?: -1
        val visible = indices.filter { it in 0 until sentences.size && it in minV..maxV }
        visible.forEach { idx ->
            adapter?.notifyItemChanged(idx, "highlight")
        }
    }

    /**
     * Notifies every index inside the row range, visible or not.
     */
    fun highlightAll(indices: Set<Int>) {
        val valid = indices.filter { it in 0 until sentences.size }
        valid.forEach { idx ->
            adapter?.notifyItemChanged(idx, "highlight")
        }
    }

    /**
     * Resets state only; it redraws nothing.
     */
    fun clearSelection() {
        pendingHighlight = null
        pendingRange = null
        anchorRange = null
        selectedIndices = emptySet()
        pendingIndices.clear()
    }

    fun flushPending() {
        // Returns early when there is no playback row, no range and no selected rows; queued
        // pendingIndices alone do not trigger a redraw.
        if (pendingHighlight == null && pendingRange == null && selectedIndices.isEmpty()) return
        // The rows are gathered before clearSelection empties the sets, then redrawn without their
        // highlight.
        val combined = HashSet<Int>(selectedIndices)
        pendingHighlight?.let { combined.add(it) }
        combined.addAll(pendingIndices)
        clearSelection()
        highlightAll(combined)
    }

    // --- Navigation ---

    fun seekTo(timeMs: Long) {
        // Not silent, so the rows marked before are redrawn here; the player then seeks.
        selectAtTime(timeMs, false)
        playerView?.seekTo(timeMs)
    }

    /**
     * Marks the sentence played at [timeMs] (the row and its sentence timed there) as the anchor
     * the text draws, and returns the rows marked before, which are redrawn here unless [silent].
     */
    fun selectAtTime(timeMs: Long, silent: Boolean): Set<Int> {
        // Nothing changes when there are no rows or the found row has no sentences.
        if (sentences.isEmpty()) return emptySet()
        val rowIdx = findSentenceIndex(timeMs)
        val row = sentences[rowIdx]
        if (row.sentenceTimings.isEmpty()) return emptySet()
        // Earlier selected rows and the earlier playback row are returned, limited to valid
        // indices.
        val previous = (selectedIndices + setOfNotNull(pendingHighlight)).filter { it in sentences.indices }.toSet()
        selectedIndices = emptySet()
        val segment = row.sentenceTimings[findSegmentIndex(timeMs, row)]
        pendingHighlight = rowIdx
        pendingRange = segment.rangeInRow
        anchorRange = segment.rangeInRow
        if (!silent) highlightAll(previous)
        return previous
    }

    /**
     * Seeks to the word that holds the text offset, then to the sentence that holds it, then to
     * the row's start.
     */
    fun seekToWordOffset(rowIndex: Int, offset: Int) {
        val row = sentences.getOrNull(rowIndex) ?: return
        var timeMs: Long? = null
        for (seg in row.sentenceTimings) {
            val word = seg.wordTimings.firstOrNull { w -> offset in w.rangeInRow }
            if (word != null) {
                timeMs = word.startTimeMs
                break
            }
        }
        if (timeMs == null) {
            val seg = row.sentenceTimings.firstOrNull { s -> offset in s.rangeInRow }
            timeMs = seg?.startTimeMs ?: row.startTimeMs
        }
        seekTo(timeMs)
    }

    /**
     * A row spans from its first word's start (or the row start) to the next row's first word
     * start; the last row runs to Long.MAX_VALUE. With rows beginning at 0, 5000 and 9000, 6200
     * gives 1 and 20000 gives 2. A time before every row gives 0. When no span contains the time,
     * the last row that has begun is returned.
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
            if (timeMs in begin..<end) return i
            if (timeMs >= begin) best = i
        }
        return best
    }

    /**
     * Does nothing when the row is bound and lies fully inside the viewport with an 8dp margin.
     * The margin is dropped for the first or last row when the list cannot scroll further that
     * way. Otherwise it smooth-scrolls to the row.
     */
    fun scrollToSentence(index: Int) {
        val rv = recyclerView ?: return
        if (index < 0 || index >= sentences.size) return
        val vh = rv.findViewHolderForAdapterPosition(index)
        if (vh != null) {
            val padding = (density * 8).toInt()
            val isFirst = index == 0 && !rv.canScrollVertically(-1)
            val isLast = index == sentences.lastIndex && !rv.canScrollVertically(1)
            val topLimit = rv.paddingTop + if (isFirst) 0 else padding
            val bottomLimit = rv.height - rv.paddingBottom - if (isLast) 0 else padding
            val view = vh.itemView
            if (view.top >= topLimit && view.bottom <= bottomLimit) return
        }
        rv.let { r -> (r.layoutManager as? LinearLayoutManager)?.startSmoothScroll(LinearSmoothScroller(r.context).apply { targetPosition = index }) }
    }

    /**
     * Works in up to three stages and retries each on the next pre-draw when defer is set. An
     * unbound row is first jumped to, a missing text layout is waited for, and a line still
     * outside the viewport is scrolled by the overflow and then checked again.
     */
    fun scrollHitIntoView(hit: OriginalMatch, defer: Boolean) {
        val rv = recyclerView ?: return
        val pos = hit.rowIndex
        val vh = rv.findViewHolderForAdapterPosition(pos) as? ParagraphViewHolder

        if (vh == null || vh.itemView.isLayoutRequested) {
            if (vh == null) {
                (rv.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(pos, rv.paddingTop)
            }
            if (defer) {
                retryOnPreDraw(rv, OriginalMatchAction(this, hit, 0))
            }
            return
        }

        val tv = if (hit.isTranslation) vh.labelView else vh.editor
        val layout = tv.layout
        if (layout == null) {
            if (defer) {
                retryOnPreDraw(rv, OriginalMatchAction(this, hit, 1))
            }
            return
        }

        val range = hit.range
        val startLine = layout.getLineForOffset(range.start.coerceIn(0, tv.text.length))
        val endLine = layout.getLineForOffset((range.end - 1).coerceIn(0, tv.text.length))
        // Adds the text view's top in its parent, the parent's top in the row and the row's top in
        // the list to get the text view's top in list coordinates.
        val tvTop = tv.top + (tv.parent as View).top + vh.itemView.top
        val lineTop = tvTop + layout.getLineTop(startLine)
        val lineBottom = tvTop + layout.getLineBottom(endLine)
        val padding = (12 * density).toInt()
        val viewportTop = rv.paddingTop + padding
        val viewportBottom = rv.height - rv.paddingBottom - padding

        // Bottom overflow is checked first, so a hit taller than the viewport is aligned by its
        // bottom. A lineBottom of 1500 against a viewportBottom of 1400 scrolls by 100.
        if (lineTop < viewportTop || lineBottom > viewportBottom) {
            val offset = when {
                lineBottom > viewportBottom -> lineBottom - viewportBottom
                lineTop < viewportTop -> lineTop - viewportTop
                else -> 0
            }
            rv.scrollBy(0, offset)
            if (defer) {
                retryOnPreDraw(rv, OriginalMatchAction(this, hit, 2))
            }
        }
    }

    /**
     * The listener runs once: it removes itself before calling the action, and returning true lets
     * the frame draw.
     */
    fun retryOnPreDraw(rv: RecyclerView, action: () -> Unit) {
        rv.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                rv.viewTreeObserver.removeOnPreDrawListener(this)
                action()
                return true
            }
        })
    }

    /**
     * Invalidates the fade layout only when either fade actually changes.
     */
    fun updateEdgeFade() {
        val rv = recyclerView ?: return
        val fade = fadeLayout ?: return
        val canScrollUp = rv.canScrollVertically(-1)
        val canScrollDown = rv.canScrollVertically(1)
        if (fade.showTopFade != canScrollUp || fade.showBottomFade != canScrollDown) {
            fade.showTopFade = canScrollUp
            fade.showBottomFade = canScrollDown
            fade.invalidate()
        }
    }

    // --- Helpers ---

    fun isPageActive(): Boolean {
        // Fragment tags in the "f<position>" form are matched against the detail's current tab.
        // Any other tag counts as active.
        val position = tag?.removePrefix("f")?.toIntOrNull() ?: return true
        // A host that is missing or is not SelreTraDetailActivity makes the page count as
        // inactive.
        return (activity as? SelreTraDetailActivity)?.currentTab == position
    }

    /**
     * False in OFF mode or when the row's translation is null or empty.
     */
    fun hasTranslation(row: OriginalTextRow): Boolean {
        return translationMode != TranslationMode.OFF && !row.translation.isNullOrEmpty()
    }

    // --- Constants ---

    companion object {
        private const val TAG = "SelreTraOriginalFragment"

        /**
         * rebuildSentences indexes its 10 entries with the speaker number, modulo the size, for
         * each row's avatarColor.
         */
        val HIGHLIGHT_COLORS = intArrayOf(
            -8141, -29670, -43725,
            -100978, -52429, -10066177,
            -4971523, -11688193, -15426904,
            -16603338
        )

        /**
         * Within a row, works like findSentenceIndex but uses each sentence's startTimeMs. A time
         * before the first sentence, or a row with no sentences, gives 0.
         */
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

        /**
         * The range is clamped to the text, and an empty range adds no span.
         */
        fun applyBoldSpan(spannable: Spannable, range: TextSpan) {
            val start = range.start.coerceIn(0, spannable.length)
            val end = range.end.coerceIn(start, spannable.length)
            if (end > start) {
                spannable.setSpan(FontWeightSpan(700), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        /**
         * The range is clamped the same way as for bold, and an empty range adds no span.
         */
        fun applyBackgroundSpan(spannable: Spannable, range: TextSpan, color: Int) {
            val start = range.start.coerceIn(0, spannable.length)
            val end = range.end.coerceIn(start, spannable.length)
            if (end > start) {
                spannable.setSpan(BackgroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        /**
         * The base argument is written as the SentenceId field next to the text and its start and
         * end times.
         */
        fun buildEditJson(text: String, base: Int, startMs: Long, endMs: Long): JSONObject {
            return JSONObject().apply {
                put("Text", text)
                put("Start", startMs)
                put("End", endMs)
                put("SentenceId", base)
            }
        }

        /**
         * Uses the speaker id, or the speaker name when the id is empty. If both are empty the key
         * is "", which gets no speaker number.
         */
        fun sentenceKey(transcript: Transcript): String {
            return transcript.speakerId.ifEmpty { transcript.speakerName }
        }

        /**
         * Sends a click event through Stat.track with the original tab, the copy position and the
         * given action.
         */
        fun trackCopy(action: String) {
            Stat.track("click", 110, mapOf(
                "position" to "easy_note_detail_text_copy",
                "tab" to "original",
                "action" to action
            ))
        }
    }
}
