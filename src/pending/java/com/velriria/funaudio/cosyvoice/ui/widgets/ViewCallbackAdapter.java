/*
 * One ValueCallback2 serves three targets, chosen by mode. Mode 0 judges a MotionEvent for the
 * floating bubble and returns whether it was taken. Mode 1 drops a pointer id from a
 * KeyboardView's tracking maps. Any other mode refreshes a KeyboardContainerView's backspace
 * bubble. Each case casts the target and argument to the types it needs, so a mismatched pair
 * throws ClassCastException.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.velriria.funaudio.cosyvoice.tools.Logger;
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyboardView;

import functions.ValueCallback2;
import kotlin.Unit;

public final class ViewCallbackAdapter implements ValueCallback2 {
    public final int mode;
    public final View target;

    public ViewCallbackAdapter(View view, int i) {
        this.mode = i;
        this.target = view;
    }

    @Override
    public final Object invoke(Object p1) {
        switch (this.mode) {
            case 0:
                MotionEvent event = (MotionEvent) p1;
                FloatingBubblePanel panel = (FloatingBubblePanel) this.target;
                // With the panel disabled or no fan menu built, every event is declined.
                if (!panel.enabled) {
                    return Boolean.FALSE;
                }
                BubbleFanMenu fanMenu = panel.fanMenu;
                if (fanMenu == null) {
                    return Boolean.FALSE;
                }
                int actionMasked = event.getActionMasked();
                // ACTION_DOWN (0) starts a gesture only from IDLE or PENDING and only on the
                // bubble; every other DOWN is declined.
                if (actionMasked == 0) {
                    if (panel.bubbleGesture == FloatingPanelContainer$BubbleGesture.IDLE || panel.bubbleGesture == FloatingPanelContainer$BubbleGesture.PENDING) {
                        if (panel.isOnBubble(event)) {
                            Logger.INSTANCE.i("FloatingPanelContainer", "bubbleGesture: fan window DOWN on-bubble \u2192 handoff + fall through");
                            BubbleFanMenu bubbleFanMenu = panel.fanMenu;
                            // An open fan closes with cause bubble_touch, the selection resets to
                            // -1 and the pending phase flip clears, so the gesture starts without
                            // leftover fan state.
                            if (bubbleFanMenu.showing) {
                                bubbleFanMenu.dismiss("bubble_touch", false, true);
                                bubbleFanMenu.handoffWindowShown = true;
                                bubbleFanMenu.selectedIndex = -1;
                                bubbleFanMenu.phaseFlipPending = false;
                                // Restart the 10 s handoff timeout.
                                Handler handler = bubbleFanMenu.mainHandler;
                                BubbleFanMenuTask bubbleFanMenuTask = bubbleFanMenu.handoffRunnable;
                                // Removing first keeps at most one handoff task queued.
                                handler.removeCallbacks(bubbleFanMenuTask);
                                handler.postDelayed(bubbleFanMenuTask, 10000L);
                            }
                            panel.beginGesture(event, true);
                            return Boolean.TRUE;
                        }
                    }
                    return Boolean.FALSE;
                }
                // Every event other than DOWN feeds the running gesture, if there is one.
                if (panel.bubbleGesture != FloatingPanelContainer$BubbleGesture.IDLE) {
                    panel.continueGesture(event);
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            case 1:
                Integer pId = (Integer) p1;
                KeyboardView keyboardView = (KeyboardView) this.target;
                // The three removals are separate statements, so every map is cleared. Joined with
                // ||, the later ones would be skipped once an earlier one succeeded. A redraw
                // happens only if at least one entry was removed.
                boolean removedPopup = keyboardView.popups.remove(pId) != null;
                boolean removedKeyGroup = keyboardView.keyGroups.remove(pId) != null;
                boolean removedPressedKey = keyboardView.pressedKeys.remove(pId) != null;
                if (removedPopup || removedKeyGroup || removedPressedKey) {
                    keyboardView.invalidate();
                }
                return Unit.INSTANCE;
            default:
                ((Integer) p1).intValue();
                ((KeyboardContainerView) this.target).updateBackspaceBubble();
                return Unit.INSTANCE;
        }
    }
}
