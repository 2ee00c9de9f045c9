/*
 * Computes three horizontal segments across the overlay's vertical middle, plus the radius within
 * which a finger counts as inside one.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import java.util.Arrays;
import java.util.List;

/**
 * Where the long-press zones lie on an overlay of the given size: a finger within hitRadius of a
 * zone's stroke is in that zone (LongPressOverlayController hit-tests them in this order: cancel,
 * translation, lock); anywhere else is NEUTRAL. Cancel lies to the left, lock in the middle and
 * translation to the right, over the voice button's row.
 */
public final class LongPressZonePolicy {

    /**
     * Long-press zones; NEUTRAL triggers no action.
     */
    enum Zone {
        NEUTRAL,
        CANCEL,
        TRANSLATION,
        LOCK,
    }

    /** A zone's stroke as flat x,y pairs, in the overlay's own coordinates. */
    public static final class Stroke {
        public final float[] points;

        Stroke(float... points) {
            this.points = points;
        }
    }

    public final List<Stroke> zones;
    public final float hitRadius;

    public LongPressZonePolicy(int width, int height, float density) {
        // 24 dp, capped at a third of the height; with density 3 and height 150 this is min(72,
        // 50) = 50.
        hitRadius = Math.min(24 * density, height / 3f);
        float y = height / 2f;
        // The list order is cancel, translation, lock, and the overlay view's arrays rely on it; a
        // width of 1000 gives spans 100–250, 750–900 and 450–550.
        zones = Arrays.asList(
                new Stroke(width * 0.1f, y, width * 0.25f, y),
                new Stroke(width * 0.75f, y, width * 0.9f, y),
                new Stroke(width * 0.45f, y, width * 0.55f, y));
    }
}
