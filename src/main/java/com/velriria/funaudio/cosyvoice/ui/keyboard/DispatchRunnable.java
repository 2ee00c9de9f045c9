/*
 * Runs one of two deferred keyboard actions, picked by kind. Kind 2 treats target as a
 * KeyboardView2 and handles a long press on shift. Every other kind treats target as a
 * DeleteKeySwipeHandler and turns a still-waiting delete press into a long press. Each kind must
 * be paired with the matching target type, or the cast in run throws ClassCastException.
 */
package com.velriria.funaudio.cosyvoice.ui.keyboard;

import com.velriria.funaudio.cosyvoice.R;
import android.view.View;

/**
 * One Runnable class for several posted actions, selected by kind; each kind casts target to a
 * different type.
 *
 * Build copy: kind 2, the shift key's long press, and the delete key's long press. The whole file
 * stays in src/pending/java until the touch bookkeeping kinds join.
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
            case 2:
                KeyboardView2 keyboardView2 = (KeyboardView2) target;
                // Records that this press became a long press and resets the stored shift tap time
                // to 0 before any state is toggled.
                keyboardView2.shiftLongPressed = true;
                keyboardView2.lastShiftTapTime = 0L;
                if (haptics.HapticState.isHapticEnabled) {
                    keyboardView2.performHapticFeedback(3);
                }
                // The toggle applies only while shift is still held; if the key was released
                // before this ran, only the two fields above change.
                if (keyboardView2.shiftKeyDown) {
                    if (!keyboardView2.getAlternateLayout()) {
                        ShiftState shiftState = keyboardView2.shiftState;
                        ShiftState shiftState2 = ShiftState.CAPS_LOCK;
                        // On the main layout a long press toggles caps lock: CAPS_LOCK goes to
                        // LOWERCASE, while LOWERCASE and UPPERCASE_ONCE both go to CAPS_LOCK.
                        keyboardView2.shiftState = shiftState == shiftState2 ? ShiftState.LOWERCASE : shiftState2;
                        keyboardView2.refreshShiftState();
                        return;
                    }
                    // On the alternate layout the lock flips. If locked, the lock and shift flags
                    // are both cleared; otherwise both are set, so here the two always move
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
            default:
                DeleteKeySwipeHandler swipeHandler = (DeleteKeySwipeHandler) target;
                // Only a press still in WAIT becomes a long press; if a swipe has already moved
                // the mode elsewhere, this late timer does nothing.
                if (swipeHandler.mode == DeleteKeySwipeHandler.Mode.WAIT) {
                    swipeHandler.mode = DeleteKeySwipeHandler.Mode.LONG_PRESS;
                    swipeHandler.longPressed = true;
                    // Boolean.TRUE.equals counts a null answer as false, so with no answer neither
                    // repeat nor the popup starts.
                    if (Boolean.TRUE.equals(swipeHandler.repeatEnabled.invoke())) {
                        // Starts key repeat 50 ms from now on the handler; the popup below is
                        // shown only when repeat is enabled.
                        swipeHandler.handler.postDelayed(swipeHandler.repeatRunnable, 50L);
                        if ((Boolean) swipeHandler.popupEnabled.invoke()) {
                            View view = swipeHandler.pressedView;
                            if (view != null) {
                                DeleteKeyActionPopup.Direction direction = DeleteKeyActionPopup.Direction.UP;
                                // Stores UP as the current swipe direction so that it matches the
                                // popup anchored upward just below.
                                swipeHandler.swipeDirection = direction;
                                kotlin.jvm.functions.Function0<String> labelSupplier = swipeHandler.upLabelProvider;
                                // A label from the supplier takes precedence over the default label.
                                swipeHandler.popupController.showAnchoredTo(view, direction, R.drawable.ic_metro_voice_future, labelSupplier != null ? labelSupplier.invoke() : swipeHandler.upLabel);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                }
                return;
        }
    }
}
