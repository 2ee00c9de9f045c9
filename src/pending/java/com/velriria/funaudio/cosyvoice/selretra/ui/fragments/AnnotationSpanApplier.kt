package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.text.Spannable
import callbacks.ValueCallback2

// Mode 0 styles the original text of a sentence, any other mode styles its translation.
class AnnotationSpanApplier(
    val fragment: SelreTraOriginalFragment,
    val position: Int,
    val mode: Int
) : ValueCallback2<Spannable, Unit> {
    /**
     * Spans are cleared first and then layered in a fixed order: bold anchor, pending-annotation
     * backgrounds, the current annotation's background, then search hits. Later spans are drawn
     * over earlier ones, so the current annotation and search hits win where ranges overlap.
     */
    override fun invoke(spannable: Spannable) {
        when (mode) {
            0 -> {
                fragment.clearSpans(spannable)
                if (
                    !fragment.editMode &&
                    fragment.pendingHighlight == position &&
                    fragment.pendingRange != null
                ) {
                    // The bold anchor is only drawn outside edit mode, so editing text never shows
                    // a stale bold range.
                    SelreTraOriginalFragment.applyBoldSpan(spannable, fragment.pendingRange!!)
                }
                val sentence = fragment.sentences.getOrNull(position)
                val hitRanges = if (sentence != null && fragment.pendingSentences.isNotEmpty()) {
                    val segments = sentence.segments
                    if (segments.isNotEmpty()) {
                        val ranges = mutableListOf<TextRange>()
                        // Several pending annotations can fall into the same segment; the set
                        // keeps one background span per segment instead of stacking duplicates.
                        val segmentsSeen = mutableSetOf<Int>()
                        fragment.pendingSentences.forEach { annotation ->
                            if (fragment.findSentenceIndex(annotation.timestamp) == position) {
                                val segmentIndex =
                                    SelreTraOriginalFragment.findSegmentIndex(annotation.timestamp, sentence)
                                if (segmentsSeen.add(segmentIndex)) {
                                    ranges += segments[segmentIndex].range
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
                    SelreTraOriginalFragment.applyBackgroundSpan(spannable, range, fragment.defaultTextColor.value)
                }
                // The currently selected annotation gets its own colour on top of the
                // pending-annotation backgrounds.
                val activeRanges = if (fragment.currentAnnotation == null || sentence == null) {
                    emptyList()
                } else {
                    val segments = sentence.segments
                    if (segments.isNotEmpty() && fragment.findSentenceIndex(fragment.currentAnnotation!!.timestamp) == position) {
                        listOf(segments[SelreTraOriginalFragment.findSegmentIndex(fragment.currentAnnotation!!.timestamp, sentence)].range)
                    } else {
                        emptyList()
                    }
                }
                activeRanges.forEach { range ->
                    SelreTraOriginalFragment.applyBackgroundSpan(spannable, range, fragment.searchHighlightColor.value)
                }
                // Search hits come last so they stay visible over annotation backgrounds; false
                // marks the original text.
                if (fragment.searchQuery.isNotEmpty()) {
                    fragment.applyHitSpans(spannable, position, false)
                }
                return
            }
            else -> {
                // A missing sentence leaves the existing spans untouched, unlike mode 0, which
                // clears them first.
                val sentence = fragment.sentences.getOrNull(position) ?: return
                fragment.clearSpans(spannable)
                if (fragment.pendingHighlight == position) {
                    // Only in translation-only mode is the anchor mapped onto the paired translated segment.
                    val target = if (fragment.translationMode == SelreTraOriginalFragment.TranslationMode.TRANSLATION_ONLY) {
                        val anchorRange = fragment.anchorRange
                        if (anchorRange == null) {
                            null
                        } else {
                            val translationSegments = sentence.segments
                            // The anchor range is matched exactly against original-text segments,
                            // so a range that only overlaps a segment maps to nothing and no bold
                            // span is drawn.
                            val segmentIndex = translationSegments.indexOfFirst { it.range == anchorRange }
                            if (segmentIndex == -1) {
                                null
                            } else {
                                val pairIndex = translationSegments[segmentIndex].pairId
                                sentence.translatedSegments.firstOrNull { it.pairId == pairIndex }?.range
                            }
                        }
                    } else {
                        null
                    }
                    if (target != null) {
                        SelreTraOriginalFragment.applyBoldSpan(spannable, target)
                    }
                }
                // Annotations are timed against original-text segments and reach the translation
                // only through a shared pairId. A segment without a translated pair is skipped,
                // and duplicates are not removed here.
                val hitRanges = if (fragment.pendingSentences.isNotEmpty()) {
                    val translationSegments = sentence.segments
                    val translatedSegments = sentence.translatedSegments
                    if (translationSegments.isNotEmpty() && translatedSegments.isNotEmpty()) {
                        val ranges = mutableListOf<TextRange>()
                        fragment.pendingSentences.forEach { annotation ->
                            if (fragment.findSentenceIndex(annotation.timestamp) == position) {
                                val segmentIndex =
                                    SelreTraOriginalFragment.findSegmentIndex(annotation.timestamp, sentence)
                                val translationSegment = translationSegments[segmentIndex]
                                val translatedPair =
                                    translatedSegments.firstOrNull { it.pairId == translationSegment.pairId }
                                if (translatedPair != null) {
                                    ranges += translatedPair.range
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
                    SelreTraOriginalFragment.applyBackgroundSpan(spannable, range, fragment.defaultTextColor.value)
                }
                val activeRanges = if (fragment.currentAnnotation == null) {
                    emptyList()
                } else {
                    val translationSegments = sentence.segments
                    val translatedSegments = sentence.translatedSegments
                    if (translationSegments.isNotEmpty() && translatedSegments.isNotEmpty() && fragment.findSentenceIndex(fragment.currentAnnotation!!.timestamp) == position) {
                        val translationSegment =
                            translationSegments[SelreTraOriginalFragment.findSegmentIndex(fragment.currentAnnotation!!.timestamp, sentence)]
                        val translatedPair =
                            translatedSegments.firstOrNull { it.pairId == translationSegment.pairId }
                        if (translatedPair == null) emptyList() else listOf(translatedPair.range)
                    } else {
                        emptyList()
                    }
                }
                activeRanges.forEach { range ->
                    SelreTraOriginalFragment.applyBackgroundSpan(spannable, range, fragment.searchHighlightColor.value)
                }
                if (fragment.searchQuery.isNotEmpty()) {
                    // true marks the translation text.
                    fragment.applyHitSpans(spannable, position, true)
                }
                return
            }
        }
    }
}
