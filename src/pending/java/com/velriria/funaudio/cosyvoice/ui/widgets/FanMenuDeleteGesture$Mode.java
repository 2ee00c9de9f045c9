package com.velriria.funaudio.cosyvoice.ui.widgets;

/**
 * Delete gesture modes; the name alone fixes what each constant selects.
 */
public enum FanMenuDeleteGesture$Mode {
    WAIT,
    LONG_PRESS,
    PAN_UP,
    PAN_DOWN,
    PAN_NOOP,
}
