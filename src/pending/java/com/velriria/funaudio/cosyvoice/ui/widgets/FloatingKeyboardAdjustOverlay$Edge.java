package com.velriria.funaudio.cosyvoice.ui.widgets;

/**
 * Adjustable overlay edges; NONE means no edge is being dragged.
 */
enum FloatingKeyboardAdjustOverlay$Edge {
    NONE,
    TOP,
    BOTTOM,
    LEFT,
    RIGHT,
}
