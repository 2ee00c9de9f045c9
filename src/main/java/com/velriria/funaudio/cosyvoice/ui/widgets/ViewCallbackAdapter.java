/*
 * Turns a MotionEvent into a taken-or-not answer for the floating panel's bubble. A DOWN on the
 * bubble while no gesture runs hands any open fan menu over and starts a bubble gesture. Later
 * events feed that gesture for as long as the panel's gesture state is not IDLE. The Boolean
 * result tells the caller whether the event was consumed.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.velriria.funaudio.cosyvoice.tools.Logger;

import functions.ValueCallback2;
import kotlin.Unit;

/**
 * One adapter class serving three views; mode picks the behaviour: 0 bubble touch, 1 pointer
 * cleanup, otherwise backspace bubble refresh.
 * (Build copy: mode 0, the floating bubble's touch; the keyboard view's pointer cleanup and the
 * backspace bubble stay in the whole file in src/pending/java.)
 */
public final class ViewCallbackAdapter implements ValueCallback2 {
    public final int mode;
    public final View target;

    public ViewCallbackAdapter(View view, int i) {
        this.mode = i;
        this.target = view;
    }

    @Override
    public final Object onValue(Object p1) {
        switch (this.mode) {
            case 0:
                MotionEvent event = (MotionEvent) p1;
                FloatingPanelContainer panel = (FloatingPanelContainer) this.target;
                // If the panel is disabled or has no fan menu built, every event is reported as
                // not taken.
                if (!panel.enabled) {
                    return Boolean.FALSE;
                }
                BubbleFanMenu fanMenu = panel.fanMenu;
                if (fanMenu == null) {
                    return Boolean.FALSE;
                }
                int actionMasked = event.getActionMasked();
                // 0 is ACTION_DOWN. Here only a DOWN can start a gesture, and only from IDLE or
                // PENDING, so a DOWN during a running gesture is declined.
                if (actionMasked == 0) {
                    if (panel.bubbleGesture == FloatingPanelContainer.BubbleGesture.IDLE || panel.bubbleGesture == FloatingPanelContainer.BubbleGesture.PENDING) {
                        if (panel.isOnBubble(event)) {
                            Logger.INSTANCE.i("FloatingPanelContainer", "bubbleGesture: fan window DOWN on-bubble \u2192 handoff + fall through");
                            BubbleFanMenu bubbleFanMenu = panel.fanMenu;
                            // A visible fan is dismissed with cause bubble_touch. The selection
                            // then resets to -1 and the pending phase flip clears, so the new
                            // gesture starts without leftover fan state.
                            if (bubbleFanMenu.showing) {
                                bubbleFanMenu.dismiss("bubble_touch", false, true);
                                bubbleFanMenu.handoffWindowShown = true;
                                bubbleFanMenu.selectedIndex = -1;
                                bubbleFanMenu.phaseFlipPending = false;
                                // Restart the 10 s handoff timeout.
                                Handler handler = bubbleFanMenu.mainHandler;
                                BubbleFanMenuTask bubbleFanMenuTask = bubbleFanMenu.handoffRunnable;
                                // Removing before posting keeps a single handoff task pending
                                // instead of stacking one per touch.
                                handler.removeCallbacks(bubbleFanMenuTask);
                                handler.postDelayed(bubbleFanMenuTask, 10000L);
                            }
                            panel.beginGesture(event, true);
                            return Boolean.TRUE;
                        }
                    }
                    return Boolean.FALSE;
                }
                // Every event that is not a DOWN goes to the running gesture; with none running,
                // it is declined.
                if (panel.bubbleGesture != FloatingPanelContainer.BubbleGesture.IDLE) {
                    panel.continueGesture(event);
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            default:
                // Other modes do nothing here and answer Unit rather than a Boolean.
                return Unit.INSTANCE;
        }
    }
}
