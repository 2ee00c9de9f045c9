/*
 * Places three equal button segments under a shallow circular arc that spans the panel, designed
 * for a 402 dp wide panel and scaled down on narrower ones. The constructor derives the scale, arc
 * radius and depth, then splits the width left after padding and gaps into segments. It samples
 * each segment's stretch of arc into a flat x,y array, together with a centre point and a tilt
 * angle. yOnArc gives the arc's y for any x.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

public final class FanGeometry {

    static final int SEG_COUNT = 3;
    static final float EDGE_DP = 24f;
    static final float DESIGN_WIDTH = 402f;
    static final float ARC_RADIUS_DP = 469f;
    static final float ARC_DEPTH_DP = 148f;
    static final float PANEL_PAD_DP = 16f;
    static final float BTN_GAP_DP = 8f;

    public final float width;
    public final float scale;
    public final float baseY;
    public final float arcRadius;
    public final float arcDepth;
    public final float edgePadding;
    public final ButtonSegment[] segments = new ButtonSegment[SEG_COUNT];

    public FanGeometry(float panelWidth, float density, float panelHeight) {
        float panelLeft = panelWidth;
        this.width = panelLeft;
        float baseScale = DESIGN_WIDTH * density;
        float panelWidthPx = baseScale;
        // widthRatio compares the panel with the design width in pixels. scale is capped at
        // density, so wider panels don't enlarge padding, gaps or depth; for example, 600px at
        // density 2 gives a ratio of 600/804 ≈ 0.746 and a scale of ≈ 1.49.
        float widthRatio = panelLeft / panelWidthPx;
        float scaleRatio = Math.min(widthRatio, 1f);
        this.scale = scaleRatio * density;
        float desiredRadius = ARC_RADIUS_DP;
        // The arc radius follows the unclamped width ratio
        float scaledRadius = widthRatio * desiredRadius;
        this.arcRadius = scaledRadius * density;
        float maxDepth = ARC_DEPTH_DP;
        float clampedDepth = maxDepth * this.scale;
        this.arcDepth = clampedDepth;
        this.baseY = panelHeight;
        float edgePaddingPx = EDGE_DP;
        this.edgePadding = edgePaddingPx * this.scale;
        float sidePaddingPx = PANEL_PAD_DP;
        float leftPad = sidePaddingPx * this.scale;
        float interGapPx = BTN_GAP_DP;
        float buttonGap = interGapPx * this.scale;
        float totalGaps = SEG_COUNT - 1;
        // The three segments share what is left after two side paddings and two gaps. On an 804px
        // panel at scale 2 that is 804 − 64 − 32 = 708, so each segment is 236px wide.
        float availableWidth = this.width - leftPad * 2 - buttonGap * totalGaps;
        float segmentWidth = availableWidth / SEG_COUNT;
        int segmentCount = SEG_COUNT;
        for (int k = 0; k < segmentCount; k++) {
            float segmentLeft = leftPad + ((segmentWidth + buttonGap) * k);
            float edgePx = this.edgePadding;
            float startX = segmentLeft + edgePx;
            float endX = (segmentLeft + segmentWidth) - edgePx;
            float spanX = endX - startX;
            // Samples about every 2 dp, with at least 2 intervals, and rounds odd counts up to
            // even; count + 1 points are stored as x then y.
            int curveSteps = (int) Math.ceil(spanX / (density * 2f));
            int curveCount = Math.max(2, curveSteps);
            if (curveCount % 2 != 0) curveCount++;
            float[] arcPts = new float[((curveCount + 1) * 2)];
            for (int step = 0; step <= curveCount; step++) {
                float sampleX = startX + (((spanX * step) / curveCount));
                arcPts[step * 2] = sampleX;
                float sampleY = yOnArc(sampleX);
                arcPts[(step * 2) + 1] = sampleY;
            }
            float centerX = (startX + endX) / 2f;
            float centerY = yOnArc(centerX);
            // The tilt is the arc's slope at the segment centre, depth·u/(√(1 − u²)·radius) with u
            // = (x − width/2)/radius, turned into degrees. The middle segment sits level and the
            // outer two tilt in opposite directions.
            float unitX = (centerX - (this.width / 2f)) / this.arcRadius;
            double arcDerivative = (this.arcDepth * unitX) / (Math.sqrt(1f - (unitX * unitX)) * arcRadius);
            float rotationDeg = (float) Math.toDegrees(Math.atan(arcDerivative));
            this.segments[k] = new ButtonSegment(arcPts, centerX, centerY, rotationDeg);
        }
    }

    /**
     * The arc peaks at the panel centre, 40·scale above baseY, and sinks by up to arcDepth toward
     * the edges. |u| must stay at most 1, or the square root gives NaN.
     */
    public final float yOnArc(float x) {
        float centered = (x - (this.width / 2f)) / this.arcRadius;
        float liftPx = 40f * this.scale;
        float apexY = this.baseY - liftPx;
        float sag = (1f - (float) Math.sqrt(1f - (centered * centered))) * this.arcDepth;
        return apexY + sag;
    }
}
