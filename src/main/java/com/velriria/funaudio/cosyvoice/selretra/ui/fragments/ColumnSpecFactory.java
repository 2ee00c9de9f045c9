/*
 * Creates the heading span for one of three levels, taking that level's value from the values
 * array. Mode 0 gives level 1 from index 0, mode 1 gives level 2 from index 1, and any other mode
 * gives level 3 from index 2.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import io.noties.markwon.editor.PersistedSpans;

public final class ColumnSpecFactory implements PersistedSpans.SpanFactory<Object> {
    public final int mode;
    /**
     * Must be long enough for the mode's index, or create throws ArrayIndexOutOfBoundsException.
     */
    public final int[] values;

    public ColumnSpecFactory(int[] values, int mode) {
        this.mode = mode;
        this.values = values;
    }

    @Override
    public final Object create() {
        switch (this.mode) {
            case 0:
                return new FirstSpanStyle(1, this.values[0]);
            case 1:
                return new SecondSpanStyle(2, this.values[1]);
            default:
                return new ThirdSpanStyle(3, this.values[2]);
        }
    }
}
