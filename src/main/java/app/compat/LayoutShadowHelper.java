/*
 * Static wrappers that give a LinearLayout's outline shadows one fixed colour and create
 * precomputed-text parameter builders from a paint.
 */
package app.compat;

import android.text.PrecomputedText;
import android.text.TextPaint;
import android.widget.LinearLayout;

public abstract class LayoutShadowHelper {

    public static void setAmbientShadow(LinearLayout linearLayout) {
        // An ARGB value: black with alpha 0x1A out of 0xFF, about 10% opacity. setSpotShadow uses
        // the same colour.
        linearLayout.setOutlineAmbientShadowColor(0x1A000000);
    }

    public static PrecomputedText.Params.Builder newParamsBuilder(TextPaint textPaint) {
        return new PrecomputedText.Params.Builder(textPaint);
    }

    public static void buildParams(PrecomputedText.Params.Builder builder) {
        builder.build();
    }

    public static void setSpotShadow(LinearLayout linearLayout) {
        linearLayout.setOutlineSpotShadowColor(0x1A000000);
    }
}
