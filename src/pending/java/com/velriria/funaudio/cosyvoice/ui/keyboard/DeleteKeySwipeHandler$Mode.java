package com.velriria.funaudio.cosyvoice.ui.keyboard;

/**
 * Gesture state of the delete key, starting in WAIT.
 */
enum DeleteKeySwipeHandler$Mode {
    WAIT,
    LONG_PRESS,
    PAN_UP,
    PAN_DOWN,
    PAN_NOOP
}
