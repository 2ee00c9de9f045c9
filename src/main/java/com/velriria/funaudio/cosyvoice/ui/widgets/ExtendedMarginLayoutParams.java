/*
 * Margin layout params extended with per-child offsetX, offsetY and scale fields. Neither
 * constructor sets them, so all three start at 0 until the parent assigns them.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public final class ExtendedMarginLayoutParams extends ViewGroup.MarginLayoutParams {
    public float offsetX;
    public float offsetY;
    public float scale;

    public ExtendedMarginLayoutParams(int width, int height) {
        super(width, height);
    }

    public ExtendedMarginLayoutParams(Context context, AttributeSet set) {
        super(context, set);
    }
}
