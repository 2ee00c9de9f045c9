/*
 * Turns a flat list of transcript sentences into grouped rows for a RecyclerView and draws them
 * with styled, clickable spans. rebuildRows first ties each speaker segment to the sentence whose
 * time window holds its anchor. It then walks the sentences and groups runs that share a speaker
 * number and segmentIndex. flushGroup turns each run into a SentenceRow through buildRow and
 * records which row each sentence landed in. updateRow uses that record to rebuild one row in
 * place and sends a text-only payload, which the three-argument onBindViewHolder answers by
 * rerunning only bindSpans.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.selretra.AnnotationData
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.widgets.CustomLineHeightSpan
import timeutil.TimeFormatter

import kotlin.jvm.internal.Ref

internal class SentenceAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** 翻译/普通模式切换状态 */
    var showTranslation = false

    /** 富文本分行结果 */
    var rows = mutableListOf<SentenceRow>()
    val pendingRows = HashMap<Int, Int>()

    /**
     * Source for all rows: each rebuildRows regroups this whole list, tailText reads its end and
     * updateTranslation edits entries in place. Its order sets the row order and the time windows
     * used to place speaker segments.
     */
    val sentences = mutableListOf<DetailItem>()

    /** 写入 rebuildRows 日志的 segIdx */
    var rebuildCount = 0
    /**
     * Keyed by DetailItem.index. flushGroup fills it with the position of each sentence's row,
     * rebuildRows clears it first, and updateRow reads it to find the single row to redraw.
     */
    val rowIndexById = HashMap<Int, Int>()  // item.id -> row index

    /**
     * Read only by rebuildRows, which matches each entry's anchorMs against sentence start times.
     */
    var speakerSegments: List<AnnotationData> = emptyList()
    /**
     * Maps a sentence index to the annotationId of the first segment placed in that sentence.
     * rebuildRows recomputes it, and bindSpans highlights and makes clickable only the sentences
     * found here.
     */
    var speakerNames: Map<Int, String> = emptyMap()
    /**
     * Maps speakerId to a 1-based number in order of first appearance within the current rebuild,
     * so "A", "B", "A" give 1, 2, 1. Cleared and refilled by each rebuildRows.
     */
    val speakerIds = mutableMapOf<String, Int>()

    /**
     * Both start at -1, which no real count can equal, so the first rebuildRows always logs.
     */
    var lastRowCount = -1
    var lastSpeakerCount = -1

    var rowsListener: SearchResultHandler? = null

    /** Set while the screen shows in picture-in-picture. */
    var isPipRecording = false

    override fun getItemCount(): Int = rows.size

    /** Empties the transcript. */
    fun clearAll() {
        // Observers are not notified here. speakerNames and speakerIds keep their values until the
        // next rebuildRows replaces them.
        sentences.clear()
        pendingRows.clear()
        rows.clear()
        rowIndexById.clear()
        rebuildCount = 0
    }

    /** Sets the translation of the sentence with [index]. */
    fun updateTranslation(index: Int, text: String) {
        // Only the first sentence with that index changes, and nothing is redrawn. The text
        // reaches the screen only once buildRow runs again for its row, and only while
        // showTranslation is true.
        sentences.firstOrNull { it.index == index }?.translatedText = text
    }

    /** The next sentences belong to a new paragraph, so they start a new row. */
    fun onParagraphDone() {
        // rebuildCount is read only by the rebuildRows log line and reset by clearAll, so this
        // call changes no grouping by itself.
        rebuildCount++
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        // The pixel sizes below are dp values multiplied by this density and truncated, e.g. 8 dp
        // at density 2.75 gives 22 px.
        val d = context.resources.displayMetrics.density
        // 整个 item 容器：不固定高度，完全由内容撑开
        val itemView = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            // This bottom padding matches the 8 dp that onBindViewHolder applies again whenever it
            // changes the top padding.
            setPadding(0, 0, 0, (8 * d).toInt())
        }

        // ── Header（头部） ──
        val headerLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val dotView = View(context).apply {
            // An 18 dp square; onBindViewHolder gives it a 9 dp corner radius, which makes it a
            // circle.
            layoutParams = LinearLayout.LayoutParams((18 * d).toInt(), (18 * d).toInt())
        }
        val numberView = TextView(context).apply {
            textSize = 14f
            setTextColor(context.getColor(R.color.brabetix_text_secondary))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { marginStart = (8 * d).toInt() }
        }
        val separatorView = View(context).apply {
            layoutParams = LinearLayout.LayoutParams((4 * d).toInt(), (4 * d).toInt()).apply {
                marginStart = (12 * d).toInt()
            }
            background = GradientDrawable().apply {
                setColor(context.getColor(R.color.brabetix_divider))
                cornerRadius = 2 * d
            }
        }
        val timeView = TextView(context).apply {
            textSize = 12f
            setTextColor(context.getColor(R.color.brabetix_record_completion_text))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { marginStart = (8 * d).toInt() }
        }
        headerLayout.addView(dotView)
        headerLayout.addView(numberView)
        headerLayout.addView(separatorView)
        headerLayout.addView(timeView)

        // ── 文本区域：TextView 排入 item 自身高度 ──
        val textView = TextView(context).apply {
            textSize = 14f
            setTextColor(context.getColor(R.color.brabetix_text_primary))
            setLetterSpacing(0.01f)
            // LinkMovementMethod makes clickable spans in this text respond to taps, and the
            // transparent highlightColor hides the press highlight.
            movementMethod = LinkMovementMethod.getInstance()
            highlightColor = Color.TRANSPARENT
            // height = WRAP_CONTENT，TextView 排入 item 自身的高度
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = (8 * d).toInt()
            }
        }

        // ── Translation（翻译文本）：非翻译模式时隐藏 ──
        val translationView = TextView(context).apply {
            textSize = 14f
            setTextColor(context.getColor(R.color.brabetix_primary))
            setLetterSpacing(0.01f)
            movementMethod = LinkMovementMethod.getInstance()
            highlightColor = Color.TRANSPARENT
            // Starts hidden; bindSpans shows it only for rows that have translation text.
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = (8 * d).toInt()
            }
        }

        itemView.addView(headerLayout)
        itemView.addView(textView)
        itemView.addView(translationView)

        // The holder keeps direct references to every child view, so binding never searches the
        // view tree.
        return RowViewHolder(
            itemView = itemView,
            header = headerLayout,
            dot = dotView,
            numberView = numberView,
            timeView = timeView,
            textView = textView,
            translationView = translationView
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val h = holder as RowViewHolder
        val context = h.itemView.context
        val d = context.resources.displayMetrics.density

        val row = rows[position]

        // 彩点：依据当前 Item 所在组，绑定到所属轂色
        // header 显示状态同步
        if (row.showHeader) {
            h.header.visibility = View.VISIBLE
            h.dot.background = GradientDrawable().apply {
                // The modulo keeps colorIndex inside the 10-entry palette, e.g. 12 picks entry 2.
                // colorIndex must not be negative, or the index lookup throws.
                setColor(SPEAKER_COLORS[row.colorIndex % SPEAKER_COLORS.size])
                cornerRadius = 9 * d  // 圆点
            }
            h.numberView.text = context.getString(R.string.audio_sentence_index, row.number)
            h.timeView.text = TimeFormatter.format(row.startTimeMs)
        } else {
            // Rows that continue the previous row's number hide the whole header.
            h.header.visibility = View.GONE
        }

        // 文本区域间距 + item padding 动态更新
        val textLp = h.textView.layoutParams as? LinearLayout.LayoutParams
        val topMargin = if (row.showHeader) (8 * d).toInt() else 0
        // Assigning layoutParams requests a new layout, so this is done only when the recycled
        // view's margin actually differs.
        if (textLp != null && textLp.topMargin != topMargin) {
            textLp.topMargin = topMargin
            h.textView.layoutParams = textLp
        }
        val itemPaddingTop = if (row.showHeader) (12 * d).toInt() else 0
        if (h.itemView.paddingTop != itemPaddingTop) {
            // 12 dp of top padding separates a row that has a header from the row above;
            // continuation rows get none.
            h.itemView.setPadding(0, itemPaddingTop, 0, (8 * d).toInt())
        }

        // Recycled holders may carry an alpha or background set elsewhere, so both are reset
        // before the spans are bound.
        h.textView.alpha = 1f  // reset alpha
        h.textView.background = null

        bindSpans(h, row)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        val h = holder as RowViewHolder
        // An empty payload list means a full bind.
        if (payloads.isEmpty()) {
            onBindViewHolder(h, position)
            return
        }

        // 仅更新文字时走轻量 payload 路径，避免重建 Header/分隔线。
        val onlyTextPayload = payloads.all { it == PAYLOAD_TEXT_ONLY }
        // Any payload other than PAYLOAD_TEXT_ONLY, even when mixed with it, falls back to a full
        // bind.
        if (!onlyTextPayload) {
            onBindViewHolder(h, position)
            return
        }

        val row = rows[position]
        // The header, margins and padding keep what the last full bind set. This is correct for
        // updateRow, which keeps number, color and showHeader unchanged.
        bindSpans(h, row)
    }

    companion object {
        private const val PAYLOAD_TEXT_ONLY = "payload_text"

        /**
         * Turns the pending group into one row and empties it; an empty group adds nothing. A
         * header is shown only when the group's number differs from the previous row's. A speaker
         * split by a segmentIndex change therefore keeps one header: numbers 1, 1, 2 show headers
         * on rows 0 and 2.
         */
        fun flushGroup(
            g: MutableList<DetailItem>,
            out: MutableList<SentenceRow>,
            groupNum: Ref.IntRef,
            adapter: SentenceAdapter,
            groupColor: Ref.IntRef
        ) {
            if (g.isEmpty()) return
            val showHeader = out.isEmpty() || out.last().number != groupNum.element  // 新组首行显示 header
            // g.toList() copies the items because the row keeps its list and g is cleared below.
            out.add(adapter.buildRow(g.toList(), groupNum.element, groupColor.element, showHeader))
            // Every sentence in the group maps to the row just appended, at out.size - 1.
            g.forEach { adapter.rowIndexById[it.index] = out.size - 1 }
            g.clear()
        }

        /**
         * 为富文本字符串添加 LineHeightSpan，行高固定为 20sp。
         */
        fun buildTitleSpan(context: Context, text: String): SpannableString {
            // An empty string gets no line-height span.
            if (text.isEmpty()) return SpannableString(text)

            val displayMetrics = context.resources.displayMetrics
            // 20 sp is converted to pixels with the font scale applied and then truncated, e.g. 40
            // px at a scaled density of 2.0.
            val lineHeight = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                20f,
                displayMetrics
            ).toInt()

            return SpannableString(text).apply {
                // INCLUSIVE_INCLUSIVE means text inserted at either end would also be covered by
                // the span.
                setSpan(
                    CustomLineHeightSpan(lineHeight, 1),
                    0, length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
            }
        }

        /**
         * Indexed by colorIndex modulo its 10 entries. rebuildRows sets colorIndex to the speaker
         * number minus one, so speaker 11 reuses the first entry.
         */
        val SPEAKER_COLORS = intArrayOf(
            0xFFFFE033.toInt(),
            0xFFFF8C1A.toInt(),
            0xFFFF5533.toInt(),
            0xFFFE758E.toInt(),
            0xFFFF3333.toInt(),
            0xFF6666FF.toInt(),
            0xFFB423FD.toInt(),
            0xFF4DA6FF.toInt(),
            0xFF149AA8.toInt(),
            0xFF02A736.toInt(),
        )
    }

    /**
     * textSpans[j] belongs to textItems[j] because buildRow appends both together. Final items get
     * a white foreground, while partial items keep the view's default color. Any item listed in
     * speakerNames gets a background and a ClickSpan carrying its annotationId.
     */
    fun bindSpans(h: RowViewHolder, row: SentenceRow) {
        val context = h.itemView.context

        val textSpan: CharSequence
        val captionText = row.text
        val captionLength = captionText.length
        if (captionLength != 0) {
            val textSpan2 = buildTitleSpan(context, captionText)
            textSpan = textSpan2
            row.textItems.forEachIndexed { j, item ->
                val (start, end) = row.textSpans[j]
                if (item.isFinal) {
                    // 非临时结果的句子——白色前景色
                    textSpan2.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.font_white)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }

                speakerNames[item.index]?.let { speakerLabel ->
                    textSpan2.setSpan(BackgroundColorSpan(ContextCompat.getColor(context, R.color.theme_text_primary_inverted)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    textSpan2.setSpan(ClickSpan(0, this, speakerLabel), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        } else {
            // Empty text is set as it is, without spans.
            textSpan = captionText
        }
        h.textView.text = textSpan

        val translationSpan: CharSequence
        val translationText = row.translation
        val translationLength = translationText.length
        // The translation is non-empty only when showTranslation was true at the last buildRow.
        // Toggling the flag therefore needs a row rebuild before this view appears or hides.
        if (translationLength > 0) {
            h.translationView.visibility = View.VISIBLE

            if (translationText.isNotEmpty()) {
                val textSpan2 = buildTitleSpan(context, translationText)
                translationSpan = textSpan2
                row.translationItems.forEachIndexed { j, item ->
                    val (start, end) = row.translationSpans[j]
                    speakerNames[item.index]?.let { speakerLabel ->
                        textSpan2.setSpan(BackgroundColorSpan(ContextCompat.getColor(context, R.color.theme_text_primary_inverted)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        // Translation spans use LinkClickableSpan instead of ClickSpan, and
                        // partial items get no foreground color here.
                        textSpan2.setSpan(LinkClickableSpan(this, speakerLabel, context), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            } else {
                translationSpan = translationText
            }
            h.translationView.text = translationSpan


        } else {
            translationSpan = translationText
            // Hiding the view when there is no translation keeps a recycled holder from showing an
            // older translation.
            h.translationView.visibility = View.GONE
        }
    }

    /** 取最后 count 句并拼接其文本 */
    fun tailText(count: Int): String {
        // Joins texts with no separator, unlike the single spaces in buildRow. With 5 sentences,
        // count 2 returns sentences 3 and 4, and any count of 5 or more returns all. A count of 0
        // gives an empty string, and a negative count throws.
        val total = sentences.size
        val tail = when {
            count < 0 -> throw IllegalArgumentException("Requested element count $count is less than zero.")
            count == 0 -> emptyList()
            count >= total -> sentences.toList()
            count == 1 -> listOf(sentences.last())
            else -> (total - count until total).map { sentences[it] }
        }
        return tail.joinToString(separator = "") { segment -> segment.text }
    }



    fun buildRow(
        items: List<DetailItem>,
        number: Int,
        colorIndex: Int,
        showHeader: Boolean
    ): SentenceRow {
        val text = StringBuilder()
        val textSpans = mutableListOf<Pair<Int, Int>>()
        val textItems = mutableListOf<DetailItem>()
        val translation = StringBuilder()
        val translationSpans = mutableListOf<Pair<Int, Int>>()
        val translationItems = mutableListOf<DetailItem>()

        // Each text is trimmed and joined with one space. Items whose trimmed text is empty are
        // left out of both text and textItems, so spans and items stay paired. Example: "Hi " and
        // " there" give "Hi there" with spans (0,2) and (3,8).
        items.forEach { item ->
            val isPartial = !item.isFinal
            val trimmedText = item.text.trim()
            if (trimmedText.isNotEmpty()) {
                if (text.isNotEmpty()) {
                    text.append(' ')
                }
                val start = text.length
                text.append(trimmedText)
                textSpans.add(Pair(start, text.length))
                textItems.add(item)
            }

            // Translations are gathered only while showTranslation is true; otherwise the row's
            // translation stays empty.
            if (showTranslation) {
                val trimmedTranslation = item.translatedText.trim()
                if (trimmedTranslation.isNotEmpty()) {
                    if (translation.isNotEmpty()) {
                        translation.append(' ')
                    }
                    val tStart = translation.length
                    translation.append(trimmedTranslation)
                    translationSpans.add(Pair(tStart, translation.length))
                    translationItems.add(item)
                }
            }
        }

        // items must not be empty, because first() throws on an empty list. flushGroup never
        // passes an empty group, and updateRow reuses items that came from it.
        val startTime = items.first().timeMs
        return SentenceRow(
            number = number,
            colorIndex = colorIndex,
            showHeader = showHeader,
            startTimeMs = startTime,
            text = text.toString(),
            textSpans = textSpans,
            textItems = textItems,
            translation = translation.toString(),
            translationSpans = translationSpans,
            translationItems = translationItems,
            items = items
        )
    }

    fun rebuildRows(focusId: Int? = null) {
        val oldCount = rows.size

        // Each segment attaches to the sentence whose window [timeMs, next timeMs) holds its
        // anchorMs, and the last window has no end. With starts 0, 3000 and 7000, an anchor of
        // 4500 lands on the second sentence. An anchor earlier than every start falls back to
        // index 0. Only the first segment per sentence is kept.
        val segmentMap = mutableMapOf<Int, String>()
        if (speakerSegments.isNotEmpty() && sentences.isNotEmpty()) {
            for (seg in speakerSegments) {
                val segStart = seg.anchorMs
                // 找到包含该 segment 起始时间的句子；找不到时取起始时间不晚于它的最后一句
                var bestIndex = -1
                var fallbackIndex = 0
                for (i in sentences.indices) {
                    val s = sentences[i].timeMs
                    val e = if (i < sentences.size - 1) sentences[i + 1].timeMs else Long.MAX_VALUE
                    if (segStart >= s && segStart < e) {
                        bestIndex = i
                        break
                    }
                    if (segStart >= s) fallbackIndex = i
                }
                if (bestIndex < 0) {
                    bestIndex = fallbackIndex
                }
                val sentenceId = sentences[bestIndex].index
                if (!segmentMap.containsKey(sentenceId)) {
                    segmentMap[sentenceId] = seg.annotationId
                }
            }
        }
        // When either list is empty, the map ends up empty and no sentence is highlighted.
        speakerNames = segmentMap
        // Speaker numbers restart from 1 on each rebuild, so they follow first appearance among
        // the current sentences.
        speakerIds.clear()
        rowIndexById.clear()

        val newRows = mutableListOf<SentenceRow>()
        val currentGroup = mutableListOf<DetailItem>()
        var groupNum = Ref.IntRef().apply { element = 1 }
        var groupColor = Ref.IntRef().apply { element = 0 }
        var lastSpeaker = 0

        sentences.forEach { item ->
            val speakerColorIndex = if (item.speakerId.isNotEmpty()) {
                speakerIds.getOrPut(item.speakerId) { speakerIds.size + 1 }
            } else {
                groupNum.element  // fallback to number
            }
            // lastSpeaker holds the segmentIndex of the group's first item. Speakers A, A, B with
            // segmentIndex 0, 0, 0 give rows [A, A] numbered 1 and [B] numbered 2. A, A with
            // segmentIndex 0, 1 give two rows both numbered 1, and the second has no header.
            val shouldStartNewGroup = currentGroup.isNotEmpty() && (
                    speakerColorIndex != groupNum.element || item.segmentIndex != lastSpeaker)
            if (shouldStartNewGroup) {
                flushGroup(currentGroup, newRows, groupNum, this, groupColor)
            }
            if (currentGroup.isEmpty()) {
                groupNum.element = speakerColorIndex  // 使用说话人颜色索引
                // The color is the speaker number minus one, so speaker 1 uses palette entry 0.
                groupColor.element = (speakerColorIndex - 1) % SPEAKER_COLORS.size
                lastSpeaker = item.segmentIndex
            }

            currentGroup.add(item)
        }
        // Flushes the final run, which the loop never closes.
        flushGroup(currentGroup, newRows, groupNum, this, groupColor)

        rows = newRows

        // 仅在变化时记录日志
        if (rows.size != lastRowCount || speakerIds.size != lastSpeakerCount) {
            lastRowCount = rows.size
            lastSpeakerCount = speakerIds.size
            val tag = "NewRecordActivity"
            val msg =
                "rebuildRows: sentences=${sentences.size} rows=${rows.size} speakers=${speakerIds.size} segIdx=$rebuildCount"
            Logger.i(tag, msg)
        }

        // 行数不变时只刷新包含 focusId 的那一行
        if (focusId != null && oldCount == rows.size) {
            // Only textItems and translationItems are searched, so a focus sentence with blank
            // text is not found and a full refresh follows. A changed row count always forces the
            // full refresh, since positions may have shifted.
            val affectedIndex = rows.indexOfFirst { row ->
                row.textItems.any { it.index == focusId } || row.translationItems.any { it.index == focusId }
            }
            if (affectedIndex >= 0) {
                notifyItemChanged(affectedIndex)
                return
            }
        }

        notifyDataSetChanged()
    }

    fun updateRow(focusId: Int) {
        val rowIndex = rowIndexById[focusId]

        // A missing entry, or an index left stale after rows shrank, falls back to
        // rebuildRows(focusId).
        if (rowIndex == null || rowIndex !in rows.indices) {
            // 找不到对应行时退回全量重排
            rebuildRows(focusId)
        } else {
            val row = rows[rowIndex]
            // The row is rebuilt from the same items with the same number, color and header. Text
            // and translation changes show, but a changed speakerId or segmentIndex waits for the
            // next rebuildRows.
            val updatedRow = buildRow(
                items = row.items,
                number = row.number,
                colorIndex = row.colorIndex,
                showHeader = row.showHeader
            )

            rows[rowIndex] = updatedRow
            // PAYLOAD_TEXT_ONLY routes to the three-argument onBindViewHolder, which reruns only
            // bindSpans.
            notifyItemRangeChanged(rowIndex, 1, PAYLOAD_TEXT_ONLY)

        }
    }
}
