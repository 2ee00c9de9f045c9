package com.velriria.funaudio.cosyvoice.ui.widgets;

/**
 * Second-level pages of the function panel.
 */
public enum FunctionPanelView$Level2Page {
    KEYBOARD_LAYOUT,
    LANGUAGE_STYLE,
    INPUT_LANGUAGE
}
