/*
 * Turns a character offset chosen inside a paragraph row into a playback seek on the original-text
 * fragment. Every kind first reads the holder's current position and does nothing when it is -1.
 * Kinds 0 and 1 pass the row position and offset to seekToWordOffset; other kinds resolve the time
 * from the row's translation sentence timings.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import java.util.ArrayList;

import functions.UnaryFunction;

public final class SelectionCallback implements UnaryFunction {

    public final ParagraphViewHolder holder;

    public final OriginalTextAdapter adapter;

    public final int kind;

    public SelectionCallback(ParagraphViewHolder paragraphViewHolder, OriginalTextAdapter originalTextAdapter, int kind) {
        this.kind = kind;
        this.holder = paragraphViewHolder;
        this.adapter = originalTextAdapter;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument must be a non-null Integer; it is the offset tested against each timing's
        // range in the row.
        int intValue = (Integer) obj;
        switch (this.kind) {
            case 0: {
                ParagraphViewHolder paragraphViewHolder = this.holder;
                int position = paragraphViewHolder.currentPosition();
                if (position != -1) {
                    this.adapter.getFragment().seekToWordOffset(position, intValue);
                    break;
                }
                break;
            }
            case 1: {
                ParagraphViewHolder paragraphViewHolder = this.holder;
                int position = paragraphViewHolder.currentPosition();
                if (position != -1) {
                    this.adapter.getFragment().seekToWordOffset(position, intValue);
                    break;
                }
                break;
            }
            default: {
                ParagraphViewHolder paragraphViewHolder = this.holder;
                int position = paragraphViewHolder.currentPosition();
                if (position != -1) {
                    SelreTraOriginalFragment selreTraOriginalFragment = this.adapter.getFragment();
                    // getOrNull returns null for an index outside the sentence list, which skips
                    // the seek.
                    OriginalTextRow originalTextRow = kotlin.collections.CollectionsKt.getOrNull(selreTraOriginalFragment.getSentences(), position);
                    if (originalTextRow != null) {
                        ArrayList<OriginalSentenceTiming> entries = originalTextRow.getTranslationSentenceTimings();
                        int size = entries.size();
                        int i = 0;
                        Object next;
                        // first entry whose range covers the selected offset
                        do {
                            if (i >= size) {
                                next = null;
                                break;
                            }
                            // Entries must be non-null, since each is cast and queried.
                            next = entries.get(i);
                            i++;
                        } while (!((OriginalSentenceTiming) next).getRangeInRow().contains(intValue));
                        // The first timing whose half-open range holds the offset wins: with
                        // [0,10) at 1000 ms and [10,25) at 4000 ms, offset 12 seeks to 4000, while
                        // offset 30 finds none and falls back to the row's start.
                        OriginalSentenceTiming matchEntry = (OriginalSentenceTiming) next;
                        selreTraOriginalFragment.seekTo(matchEntry != null ? matchEntry.getStartTimeMs() : originalTextRow.getStartTimeMs());
                    }
                    break;
                }
                break;
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
