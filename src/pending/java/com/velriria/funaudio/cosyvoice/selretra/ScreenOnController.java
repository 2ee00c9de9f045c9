/*
 * Keeps the screen awake during recording by setting bit 128 in an attached window's flags, and
 * returns that bit to its earlier value when the request ends. The activity and the window are
 * held through weak references, so the controller does not keep either alive. Field b of
 * savedFlags holds the window's original bit, and it is null while no request is active.
 * setKeepScreenOn has no effect until attachWindow has run, and switching windows first releases
 * the old one.
 */
package com.velriria.funaudio.cosyvoice.selretra;

import android.app.Activity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

/**
 * 录音期间保持屏幕常亮的控制器。
 */
public final class ScreenOnController {

    private static final String TAG = "SelreTraScreenOn";

    public final WeakReference activityRef;
    /**
     * Null until attachWindow runs; until then, and after the window is collected, setKeepScreenOn
     * returns at once.
     */
    public WeakReference windowRef;
    public com.uc.webview.export.internal.utility.e_2 savedFlags;

    public ScreenOnController(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
        this.savedFlags = new com.uc.webview.export.internal.utility.e_2(8);
    }

    /** 按请求添加 FLAG_KEEP_SCREEN_ON；取消时恢复之前保存的标志位。 */
    public final void setKeepScreenOn(boolean keep) {
        Window w;
        WeakReference wr = this.windowRef;
        if (wr == null || (w = (Window) wr.get()) == null) return;
        WindowManager.LayoutParams attrs = w.getAttributes();
        int oldFlags = attrs.flags;
        com.uc.webview.export.internal.utility.e_2 saved = this.savedFlags;
        int newFlags;
        if (keep) {
            // Only the first request saves the original bit, so repeated keep calls do not
            // overwrite it with the already forced value.
            if (((Integer) saved.b) == null) {
                saved.b = oldFlags & 128;
            }
            newFlags = oldFlags | 128;
        } else {
            Integer prev = (Integer) saved.b;
            if (prev != null) {
                saved.b = null;
                // Restores the saved bit instead of always clearing it: a saved 128 leaves the bit
                // set and the window unchanged, while a saved 0 clears the bit.
                newFlags = (oldFlags & (-129)) | prev.intValue();
            } else {
                newFlags = oldFlags;
            }
        }
        // Only bit 128 is ever written, through addFlags or clearFlags; the other flags take part
        // in the comparison but are never changed.
        if (oldFlags != newFlags) {
            int newKeepFlag = newFlags & 128;
            if (newKeepFlag != 0) {
                w.addFlags(128);
            } else {
                w.clearFlags(128);
            }
            Log.d(TAG, "window=" + System.identityHashCode(w)
                    + " from=" + (oldFlags & 128) + " to=" + newKeepFlag
                    + " reason=recording_screen_request requested=" + keep);
        }
    }

    public final void attachWindow(Window window) {
        Window current;
        WeakReference wr = this.windowRef;
        if (wr != null) {
            current = (Window) wr.get();
        } else {
            current = null;
        }
        // Attaching the same window again keeps any active request and its saved bit.
        if (current == window) return;
        // Releasing while the old window is still referenced gives that window its bit back, and
        // the fresh savedFlags keeps the old saved value from applying to the new window.
        setKeepScreenOn(false);
        this.windowRef = new WeakReference<>(window);
        this.savedFlags = new com.uc.webview.export.internal.utility.e_2(8);
    }
}
