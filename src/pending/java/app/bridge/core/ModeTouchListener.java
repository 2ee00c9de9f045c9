/*
 * Routes each touch event by mode, casting target to the type that mode expects, so a mismatched
 * pair throws ClassCastException. Mode 0 checks web container scrolling, mode 1 times taps on an
 * alpha holder, and any other mode mirrors press state on a list item.
 */
package app.bridge.core;

import android.view.MotionEvent;
import android.view.View;

import app.ui.lists.PressableListItem;

import widget.AlphaHolderImpl;

public final class ModeTouchListener implements android.view.View.OnTouchListener {
    public final int mode;
    public final Object target;

    public ModeTouchListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (mode) {
            case 0:
                // This consumes only move events (action 2) while scrolling is disabled, so taps
                // still reach the page.
                return !((WebContainerView) target).config.scrollEnabled && event.getAction() == 2;
            case 1:
                {
                    AlphaHolderImpl holder = (AlphaHolderImpl) target;
                    if (event.getAction() == 1) {
                        // For example, a previous tap 250 ms ago keeps the holder armed, while one
                        // 400 ms ago, or a negative gap after a clock change, disarms it first.
                        long elapsed = System.currentTimeMillis() - holder.lastTapTimeMs;
                        // disarm unless the previous tap was at most 300 ms ago
                        if (elapsed < 0L || elapsed > 300L) {
                            holder.armed = false;
                        }
                        holder.resetState();
                        holder.armed = true;
                        holder.lastTapTimeMs = System.currentTimeMillis();
                    }
                    // Returning false lets the view still receive every event.
                    return false;
                }
            default:
                {
                    int action = event.getAction();
                    PressableListItem item = (PressableListItem) target;
                    switch (action) {
                        case 0:
                            item.setPressed(true);
                            return false;
                        case 1:
                        case 3:
                            // Both up (1) and cancel (3) clear the pressed state, so a gesture
                            // stolen by a parent does not leave the item highlighted.
                            item.setPressed(false);
                            return false;
                        default:
                            return false;
                    }
                }
        }
    }
}
