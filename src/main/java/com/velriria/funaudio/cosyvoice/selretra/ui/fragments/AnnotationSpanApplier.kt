/*
 * Styles one row's text after it is bound. It strips earlier highlight spans, then adds a bold
 * span for a pending highlight and a default-colored background on each segment that holds an
 * annotation. It then adds a search-colored background on the current annotation's segment, and
 * finally the search matches. An annotation is tied to a row by mapping its start time to a
 * sentence index, then to a segment index within that sentence. The translation branch uses the
 * same segment lookup but paints the translated segment whose sentenceId matches the found
 * segment.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.text.Spannable

// Mode 0 styles the original text of a sentence, any other mode styles its translation.
class AnnotationSpanApplier(
    val fragment: SelreTraOriginalFragment,
    val position: Int,
    val mode: Int
) : (Spannable) -> Unit {
    /**
     * Spans are rebuilt from scratch on each call, which lets the view holder run it on every
     * bind, even when the text itself is unchanged.
     */
    override fun invoke(spannable: Spannable) {
        when (mode) {
            0 -> {
                // Clearing happens before the sentence is looked up, so in this mode a row with no
                // sentence still loses its old highlights.
                fragment.clearHighlightSpans(spannable)
                // In edit mode no bold span is added, even when the pending highlight points at
                // this row.
                if (
                    !fragment.editMode &&
                    fragment.pendingHighlight == position &&
                    fragment.pendingRange != null
                ) {
                    SelreTraOriginalFragment.applyBoldSpan(spannable, fragment.pendingRange!!)
                }
                val sentence = fragment.sentences.getOrNull(position)
                val hitRanges = if (sentence != null && fragment.annotations.isNotEmpty()) {
                    val segments = sentence.sentenceTimings
                    if (segments.isNotEmpty()) {
                        val ranges = mutableListOf<TextSpan>()
                        // Holds the segment indexes already painted. Set.add returns false for a
                        // repeat, so several annotations in one segment add its range only once;
                        // annotations at 1200 ms and 1500 ms that both land in segment 2 give a
                        // single range.
                        val segmentsSeen = mutableSetOf<Int>()
                        fragment.annotations.forEach { annotation ->
                            if (fragment.findSentenceIndex(annotation.startTimeMs) == position) {
                                val segmentIndex =
                                    SelreTraOriginalFragment.findSegmentIndex(annotation.startTimeMs, sentence)
                                if (segmentsSeen.add(segmentIndex)) {
                                    ranges += segments[segmentIndex].rangeInRow
                                }
                            }
                        }
                        ranges
                    } else {
                        emptyList()
                    }
                } else {
                    emptyList()
                }
                hitRanges.forEach { range ->
                    SelreTraOriginalFragment.applyBackgroundSpan(spannable, range, fragment.defaultTextColor)
                }
                // The current annotation is painted after the annotation hits, so its segment
                // carries both backgrounds, the search highlight color added last.
                val activeRanges = if (fragment.currentAnnotation == null || sentence == null) {
                    emptyList()
                } else {
                    val segments = sentence.sentenceTimings
                    if (segments.isNotEmpty() && fragment.findSentenceIndex(fragment.currentAnnotation!!.startTimeMs) == position) {
                        listOf(segments[SelreTraOriginalFragment.findSegmentIndex(fragment.currentAnnotation!!.startTimeMs, sentence)].rangeInRow)
                    } else {
                        emptyList()
                    }
                }
                activeRanges.forEach { range ->
                    SelreTraOriginalFragment.applyBackgroundSpan(spannable, range, fragment.searchHighlightColor)
                }
                // Search matches go on last, over the backgrounds; this branch passes false and
                // the translation branch passes true.
                if (fragment.searchQuery.isNotEmpty()) {
                    fragment.applySearchHighlights(spannable, position, false)
                }
                return
            }
            else -> {
                // With no sentence at this position the translation branch returns before
                // clearing, leaving any earlier spans in place.
                val sentence = fragment.sentences.getOrNull(position) ?: return
                fragment.clearHighlightSpans(spannable)
                if (fragment.pendingHighlight == position) {
                    // Only in translation-only mode is the anchor mapped onto the paired translated segment.
                    val target = if (fragment.translationMode == SelreTraOriginalFragment.TranslationMode.TRANSLATION_ONLY) {
                        val anchorRange = fragment.anchorRange
                        if (anchorRange == null) {
                            null
                        } else {
                            val translationSegments = sentence.sentenceTimings
                            // The anchor is compared with each segment's rangeInRow using ==; when
                            // nothing matches, indexOfFirst gives -1 and no bold is drawn.
                            val segmentIndex = translationSegments.indexOfFirst { it.rangeInRow == anchorRange }
                            if (segmentIndex == -1) {
                                null
                            } else {
                                // sentenceId links the two timing lists: the found segment's id
                                // selects the translated segment with the same id, and a missing
                                // pair leaves target null.
                                val pairIndex = translationSegments[segmentIndex].sentenceId
                                sentence.translationSentenceTimings.firstOrNull { it.sentenceId == pairIndex }?.rangeInRow
                            }
                        }
                    } else {
                        null
                    }
                    if (target != null) {
                        SelreTraOriginalFragment.applyBoldSpan(spannable, target)
                    }
                }
                val hitRanges = if (fragment.annotations.isNotEmpty()) {
                    val translationSegments = sentence.sentenceTimings
                    val translatedSegments = sentence.translationSentenceTimings
                    // Both timing lists must be non-empty, otherwise no annotation background is
                    // drawn in the translation.
                    if (translationSegments.isNotEmpty() && translatedSegments.isNotEmpty()) {
                        val ranges = mutableListOf<TextSpan>()
                        fragment.annotations.forEach { annotation ->
                            if (fragment.findSentenceIndex(annotation.startTimeMs) == position) {
                                val segmentIndex =
                                    SelreTraOriginalFragment.findSegmentIndex(annotation.startTimeMs, sentence)
                                // An annotation whose segment has no translated pair adds nothing.
                                val translationSegment = translationSegments[segmentIndex]
                                val translatedPair =
                                    translatedSegments.firstOrNull { it.sentenceId == translationSegment.sentenceId }
                                if (translatedPair != null) {
                                    ranges += translatedPair.rangeInRow
                                }
                            }
                        }
                        ranges
                    } else {
                        emptyList()
                    }
                } else {
                    emptyList()
                }
                hitRanges.forEach { range ->
                    SelreTraOriginalFragment.applyBackgroundSpan(spannable, range, fragment.defaultTextColor)
                }
                val activeRanges = if (fragment.currentAnnotation == null) {
                    emptyList()
                } else {
                    val translationSegments = sentence.sentenceTimings
                    val translatedSegments = sentence.translationSentenceTimings
                    // Same pairing as the hits above, applied only to the current annotation and
                    // painted with the search highlight color after them.
                    if (translationSegments.isNotEmpty() && translatedSegments.isNotEmpty() && fragment.findSentenceIndex(fragment.currentAnnotation!!.startTimeMs) == position) {
                        val translationSegment =
                            translationSegments[SelreTraOriginalFragment.findSegmentIndex(fragment.currentAnnotation!!.startTimeMs, sentence)]
                        val translatedPair =
                            translatedSegments.firstOrNull { it.sentenceId == translationSegment.sentenceId }
                        if (translatedPair == null) emptyList() else listOf(translatedPair.rangeInRow)
                    } else {
                        emptyList()
                    }
                }
                activeRanges.forEach { range ->
                    SelreTraOriginalFragment.applyBackgroundSpan(spannable, range, fragment.searchHighlightColor)
                }
                if (fragment.searchQuery.isNotEmpty()) {
                    fragment.applySearchHighlights(spannable, position, true)
                }
                return
            }
        }
    }
}
