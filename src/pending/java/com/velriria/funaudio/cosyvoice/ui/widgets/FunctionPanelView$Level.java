package com.velriria.funaudio.cosyvoice.ui.widgets;

/**
 * Function panel depth: top level or a second-level page.
 */
public enum FunctionPanelView$Level {
    LEVEL1,
    LEVEL2
}
