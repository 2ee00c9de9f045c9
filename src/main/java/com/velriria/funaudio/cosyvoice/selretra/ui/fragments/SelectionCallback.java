package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import functions.UnaryFunction;

/**
 * Maps a selected offset in a paragraph row to a seek; a row that has lost its position does
 * nothing.
 *
 * Build copy: the transcript text's kinds (0, 1); the translation label's (2) is in the whole file
 * in src/pending.
 */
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
        int intValue = (Integer) obj;
        switch (this.kind) {
            case 0: {
                ParagraphViewHolder paragraphViewHolder = this.holder;
                int position = paragraphViewHolder.currentPosition();
                // -1 means the holder is no longer bound to a position.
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
        }
        return kotlin.Unit.INSTANCE;
    }
}
