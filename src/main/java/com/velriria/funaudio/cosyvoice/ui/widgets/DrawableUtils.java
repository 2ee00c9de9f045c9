/*
 * Static helpers for images and typefaces. One builds an ImageDecoder source for a fixed resource
 * id. Two create non-italic typefaces at a chosen weight. One makes an animated drawable loop
 * without end.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import android.content.res.Resources;
import android.graphics.ImageDecoder;
import android.graphics.Typeface;
import android.graphics.drawable.AnimatedImageDrawable;

public abstract class DrawableUtils {
    public static android.graphics.ImageDecoder.Source createResourceSource(Resources resources) {
        return ImageDecoder.createSource(resources, 2131820545);
    }

    public static Typeface createDefaultMediumTypeface() {
        // Weight 500 is the standard medium weight on the 100–900 typeface scale, and false keeps
        // the typeface upright.
        return Typeface.create(Typeface.DEFAULT, 500, false);
    }

    public static Typeface createWeightedTypeface(Typeface typeface, int weight) {
        return Typeface.create(typeface, weight, false);
    }

    public static void setInfiniteRepeat(AnimatedImageDrawable drawable) {
        // A repeat count of -1 is AnimatedImageDrawable.REPEAT_INFINITE, so the animation keeps
        // looping until it is stopped.
        drawable.setRepeatCount(-1);
    }
}
