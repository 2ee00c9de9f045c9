/*
 * Wraps a bitmap and a ValueCallback2 as a Runnable, so handing the bitmap to the callback can be
 * queued as a task and run later.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import android.graphics.Bitmap;

import functions.ValueCallback2;

public final class BitmapDeliveryTask implements Runnable {
    public final ValueCallback2 callback;
    public final Bitmap bitmap;
    public final int mode;

    public BitmapDeliveryTask(ValueCallback2 valueCallback2, Bitmap bitmap, int i) {
        this.mode = i;
        this.callback = valueCallback2;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        // Mode 0 and every other mode end in the same onValue call with the stored bitmap.
        switch (this.mode) {
            case 0:
                this.callback.onValue(this.bitmap);
                return;
            default:
                this.callback.onValue(this.bitmap);
                return;
        }
    }
}
