package com.velriria.funaudio.cosyvoice.ui.keyboard;

/**
 * Direction in which the delete action popup is shown.
 */
public enum DeleteKeyActionPopup$Direction {
    UP,
    DOWN
}
