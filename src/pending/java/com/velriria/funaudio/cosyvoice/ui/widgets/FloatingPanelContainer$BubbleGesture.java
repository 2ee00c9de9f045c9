package com.velriria.funaudio.cosyvoice.ui.widgets;

/**
 * Bubble gesture states; IDLE and PENDING are the only ones that accept a new DOWN.
 */
enum FloatingPanelContainer$BubbleGesture {
    IDLE,
    PENDING,
    DRAGGING,
    FAN_DRAG,
}
