package com.velriria.funaudio.cosyvoice.ui.widgets;

/**
 * Fan menu phases; the name alone fixes what each constant selects.
 */
public enum BubbleFanMenuWindow$Phase {
    DRAG,
    TAP,
    AUTO,
}
