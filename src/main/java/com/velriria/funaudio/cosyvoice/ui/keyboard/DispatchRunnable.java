package com.velriria.funaudio.cosyvoice.ui.keyboard;

/**
 * One Runnable class for several posted actions, selected by kind; each kind casts target to a
 * different type.
 *
 * Build copy: kind 2, the shift key's long press. The whole file stays in src/pending/java until
 * the delete key's swipe handler and the touch bookkeeping kinds join.
 */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        Object target = this.target;
        switch (this.kind) {
            // Long press on shift: clearing lastShiftTapTime keeps a following tap from counting
            // as a double tap.
            default:
                KeyboardView2 keyboardView2 = (KeyboardView2) target;
                keyboardView2.shiftLongPressed = true;
                keyboardView2.lastShiftTapTime = 0L;
                if (haptics.HapticState.isHapticEnabled) {
                    keyboardView2.performHapticFeedback(3);
                }
                if (keyboardView2.shiftKeyDown) {
                    // On the main layout, a long press toggles between caps lock and lowercase.
                    if (!keyboardView2.getAlternateLayout()) {
                        ShiftState shiftState = keyboardView2.shiftState;
                        ShiftState shiftState2 = ShiftState.CAPS_LOCK;
                        keyboardView2.shiftState = shiftState == shiftState2 ? ShiftState.LOWERCASE : shiftState2;
                        keyboardView2.refreshShiftState();
                        return;
                    }
                    // On the alternate layout, shifted and locked are always set or cleared
                    // together.
                    if (keyboardView2.alternateLocked) {
                        keyboardView2.alternateLocked = false;
                        keyboardView2.alternateShifted = false;
                    } else {
                        keyboardView2.alternateShifted = true;
                        keyboardView2.alternateLocked = true;
                    }
                    keyboardView2.refreshShiftState();
                    return;
                }
                return;
        }
    }
}
