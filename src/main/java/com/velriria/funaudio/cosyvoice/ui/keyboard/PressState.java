/*
 * Mutable pair of a count and a pressed flag; the no-argument constructor leaves them at 0 and
 * false.
 */
package com.velriria.funaudio.cosyvoice.ui.keyboard;

public final class PressState {
    public int count;
    public boolean pressed;

    public PressState(int count, boolean pressed) {
        this.count = count;
        this.pressed = pressed;
    }

    public PressState() {
    }
}
