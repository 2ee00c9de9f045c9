/*
 * Three popup placement options, whose ordinals follow declaration order.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

public enum PopupDirection {

    CENTER_END,

    BELOW_END,

    ABOVE_CENTER,

}
