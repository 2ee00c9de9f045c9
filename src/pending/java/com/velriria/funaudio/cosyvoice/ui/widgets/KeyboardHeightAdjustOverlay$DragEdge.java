package com.velriria.funaudio.cosyvoice.ui.widgets;

/**
 * Draggable edges for height adjustment.
 */
enum KeyboardHeightAdjustOverlay$DragEdge {
    TOP,
    BOTTOM,
    LEFT,
    RIGHT,
}
