package com.velriria.funaudio.cosyvoice.ui.widgets;

/**
 * Float layout states; NONE is the non-floating case.
 */
public enum FloatingPanelContainer$FloatState {
    NONE,
    LANDSCAPE,
    FOLDABLE_PORTRAIT,
    FOLDABLE_LANDSCAPE
}
