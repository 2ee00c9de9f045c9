package app.bridge.core;

import android.view.MotionEvent;
import android.view.View;

/**
 * (Build copy: only mode 0, the web container's scroll lock; modes 1 and 2 stay in the full file in
 * src/pending.)
 */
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
            default:
                // Mode 0 consumes move events only while scrolling is disabled, blocking scroll.
                return !((WebContainerView) target).config.scrollEnabled && event.getAction() == 2;
        }
    }
}
