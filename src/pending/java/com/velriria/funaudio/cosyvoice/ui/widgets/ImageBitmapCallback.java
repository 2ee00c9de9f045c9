/*
 * Puts a loaded bitmap into a WeeklyShareCardView's illustration view, but only while the request
 * id still equals the view's cardState.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import android.graphics.Bitmap;

import functions.ValueCallback2;
import kotlin.Unit;

public final class ImageBitmapCallback implements ValueCallback2 {
    public final int mode;
    public final int requestId;
    public final WeeklyShareCardView holder;

    public ImageBitmapCallback(int i, WeeklyShareCardView weeklyShareCardView, int i2) {
        this.mode = i2;
        this.requestId = i;
        this.holder = weeklyShareCardView;
    }

    @Override
    public final Object invoke(Object p1) {
        switch (this.mode) {
            case 0:
                Bitmap bitmap = (Bitmap) p1;
                WeeklyShareCardView weeklyShareCardView = this.holder;
                // A mismatch means the card moved on to a newer request since this load began, so
                // the result is dropped and cannot overwrite the current image.
                if (this.requestId == weeklyShareCardView.cardState) {
                    if (bitmap != null) {
                        weeklyShareCardView.illustrationView.setImageBitmap(bitmap);
                    } else {
                        // In mode 0, a null bitmap falls back to loadDefaultIllustration with the
                        // same request id.
                        weeklyShareCardView.loadDefaultIllustration(this.requestId);
                    }
                }
                return Unit.INSTANCE;
            default:
                Bitmap bitmap2 = (Bitmap) p1;
                WeeklyShareCardView weeklyShareCardView2 = this.holder;
                // Other modes apply a non-null bitmap only; a null result leaves the view as it
                // was.
                if (this.requestId == weeklyShareCardView2.cardState && bitmap2 != null) {
                    weeklyShareCardView2.illustrationView.setImageBitmap(bitmap2);
                }
                return Unit.INSTANCE;
        }
    }
}
