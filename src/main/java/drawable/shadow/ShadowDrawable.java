/*
 * Abstract drawable base with static helpers for shadow size and offset; the angle-related case
 * adds (1 - cos45) times shadowSize, e.g. fraction 2, shadowSize 10 gives size 3 + 2.93 ≈ 5.93.
 */
package drawable.shadow;

import android.graphics.drawable.Drawable;

public abstract class ShadowDrawable extends Drawable {
    public static final double   cos45 = Math.cos(Math.toRadians(45));

    public static float computeShadowSize(float fraction, float shadowSize,
            boolean shadowRelatedToAngle) {
        if (shadowRelatedToAngle)
            return (float) (1.5f * fraction + (1 - cos45) * shadowSize);
        return 1.5f * fraction;
    }

    public static float computeShadowOffset(float fraction, float shadowSize,
            boolean shadowRelatedToAngle) {
        if (shadowRelatedToAngle)
            return (float) (fraction + (1 - cos45) * shadowSize);
        return fraction;
    }
}
