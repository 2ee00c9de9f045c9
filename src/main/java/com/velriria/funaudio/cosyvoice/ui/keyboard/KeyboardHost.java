/*
 * Marker type for a keyboard view's host, with no members of its own.
 */
package com.velriria.funaudio.cosyvoice.ui.keyboard;

public interface KeyboardHost {
}
