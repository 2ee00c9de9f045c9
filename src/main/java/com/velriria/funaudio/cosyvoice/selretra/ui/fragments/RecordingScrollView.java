/*
 * Scroll container whose height is capped by maxHeight and the parent's limit, minus the
 * fragment's bottom inset, but never below min(96dp, half the capped height).
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import android.content.Context;
import android.view.View;

import androidx.core.widget.NestedScrollView;

public final class RecordingScrollView extends NestedScrollView {

    public final RecordingMarkerSheetFragment recordingFragment;

    public final float density;
    public final int maxHeight;

    public RecordingScrollView(int maxHeight, RecordingMarkerSheetFragment recordingMarkerSheetFragment, float density, Context context) {
        super(context, null);
        this.maxHeight = maxHeight;
        this.recordingFragment = recordingMarkerSheetFragment;
        this.density = density;
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        int size = View.MeasureSpec.getSize(heightSpec);
        int mode = View.MeasureSpec.getMode(heightSpec);
        int height = this.maxHeight;
        // Mode 0 is UNSPECIFIED, which imposes no limit, so only a bounded, positive parent size
        // lowers the cap.
        if (mode != 0 && size > 0) {
            height = Math.min(height, size);
        }
        int inset = this.recordingFragment.bottomInset;
        int floor = (int) (96 * this.density);
        int half = height / 2;
        int minHeight = Math.min(floor, half >= 0 ? half : 0);
        int available = height - inset;
        // Example at density 3: cap 1000 and inset 800 give 200, below min(288, 500), so 288 is
        // used as the AT_MOST limit.
        if (available < minHeight) {
            available = minHeight;
        }
        super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(available, Integer.MIN_VALUE));
    }
}
