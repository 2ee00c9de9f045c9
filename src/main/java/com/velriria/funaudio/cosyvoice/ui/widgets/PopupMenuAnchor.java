/*
 * Enum of two popup menu anchors, BELOW_END and BELOW_MID_CENTER.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

public enum PopupMenuAnchor {
    BELOW_END,
    BELOW_MID_CENTER
}
