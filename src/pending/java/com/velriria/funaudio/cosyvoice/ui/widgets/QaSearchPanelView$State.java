package com.velriria.funaudio.cosyvoice.ui.widgets;

/**
 * Search panel states in flow order.
 */
public enum QaSearchPanelView$State {
    RECORDING,
    SEARCHING,
    RESULT,
}
