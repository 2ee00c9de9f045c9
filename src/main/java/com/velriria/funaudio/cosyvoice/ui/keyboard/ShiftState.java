/*
 * Three shift states; the shift long press toggles between CAPS_LOCK and LOWERCASE.
 */
package com.velriria.funaudio.cosyvoice.ui.keyboard;

public enum ShiftState {
    LOWERCASE,
    UPPERCASE_ONCE,
    CAPS_LOCK
}
