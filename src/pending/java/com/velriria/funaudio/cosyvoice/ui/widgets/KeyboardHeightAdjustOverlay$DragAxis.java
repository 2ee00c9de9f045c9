package com.velriria.funaudio.cosyvoice.ui.widgets;

/**
 * Drag axes for height adjustment.
 */
enum KeyboardHeightAdjustOverlay$DragAxis {
    VERTICAL,
    HORIZONTAL,
}
