/*
 * Holds only the highlight enum; the private constructor keeps the class from being instantiated.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

/**
 * The long-press gesture's overlay over the voice panel: which of its zones is highlighted.
 */
public final class LongPressGestureOverlay {
    private LongPressGestureOverlay() {}

    /**
     * Long-press highlight targets; NONE means nothing highlighted.
     */
    public enum HighlightState {
        /**
         * The overlay view starts in NONE.
         */
        NONE,
        CANCEL,
        TRANSLATION,
        LOCK,
    }
}
