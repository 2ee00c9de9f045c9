package com.velriria.funaudio.cosyvoice.ui.widgets;

/**
 * Long-press highlight targets; NONE means nothing highlighted.
 */
public enum LongPressGestureOverlay$HighlightState {
    NONE,
    CANCEL,
    TRANSLATION,
    LOCK,
}
