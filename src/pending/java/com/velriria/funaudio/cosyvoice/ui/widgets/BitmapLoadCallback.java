/*
 * Puts a loaded bitmap into a WeeklyFunCard's illustration view, keeping only results whose
 * request id still matches the card's offsetPx.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import android.graphics.Bitmap;

import functions.ValueCallback2;
import kotlin.Unit;

public final class BitmapLoadCallback implements ValueCallback2 {
    public final int mode;
    public final int requestId;
    public final WeeklyFunCard holder;

    public BitmapLoadCallback(int i, WeeklyFunCard weeklyFunCard, int i2) {
        this.mode = i2;
        this.requestId = i;
        this.holder = weeklyFunCard;
    }

    @Override
    public final Object invoke(Object p1) {
        switch (this.mode) {
            case 0:
                Bitmap bitmap = (Bitmap) p1;
                WeeklyFunCard weeklyFunCard = this.holder;
                // A result whose requestId differs from the card's current offsetPx is dropped, so
                // an older load cannot overwrite a newer one.
                if (this.requestId == weeklyFunCard.offsetPx) {
                    if (bitmap != null) {
                        weeklyFunCard.illustrationView.setImageBitmap(bitmap);
                    } else {
                        // In mode 0, a null bitmap calls loadIllustration again with the same id
                        // instead of clearing the view.
                        weeklyFunCard.loadIllustration(this.requestId);
                    }
                }
                return Unit.INSTANCE;
            default:
                Bitmap bitmap2 = (Bitmap) p1;
                WeeklyFunCard weeklyFunCard2 = this.holder;
                // Other modes apply only a non-null bitmap; a null one leaves the view unchanged.
                if (this.requestId == weeklyFunCard2.offsetPx && bitmap2 != null) {
                    weeklyFunCard2.illustrationView.setImageBitmap(bitmap2);
                }
                return Unit.INSTANCE;
        }
    }
}
