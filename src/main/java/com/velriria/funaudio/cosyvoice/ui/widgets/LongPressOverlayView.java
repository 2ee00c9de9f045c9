/*
 * Paints the long-press zones over the voice panel. The zone geometry is rebuilt from the view's
 * size, and onDraw walks three zones in a fixed order that must match the policy's stroke list.
 * Callers change the highlight through setHighlightState, which redraws, and set revealProgress
 * for the highlighted bar's opacity.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.velriria.funaudio.cosyvoice.R;

/**
 * Draws the long-press zones of its LongPressZonePolicy, each a rounded bar as wide as its hit
 * area with its name on it; the highlighted zone is drawn solid and breathes with revealProgress.
 */
public final class LongPressOverlayView extends View {

    /**
     * These three arrays are indexed together with zonePolicy.zones: 0 is cancel, 1 is
     * translation, 2 is lock.
     */
    private static final int[] COLORS = {R.color.voice_zone_cancel, R.color.voice_zone_translation, R.color.voice_zone_lock};
    private static final int[] LABELS = {R.string.voice_long_press_cancel, R.string.voice_long_press_translate, R.string.voice_long_press_lock};
    private static final LongPressGestureOverlay.HighlightState[] TARGETS = {
            LongPressGestureOverlay.HighlightState.CANCEL,
            LongPressGestureOverlay.HighlightState.TRANSLATION,
            LongPressGestureOverlay.HighlightState.LOCK};

    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LongPressGestureOverlay.HighlightState highlightState = LongPressGestureOverlay.HighlightState.NONE;

    public LongPressZonePolicy zonePolicy;
    public ValueAnimator breathingAnimator;
    public float revealProgress;

    public LongPressOverlayView(Context context) {
        super(context);
        bar.setStyle(Paint.Style.STROKE);
        bar.setStrokeCap(Paint.Cap.ROUND);
        text.setColor(0xFFFFFFFF);
        text.setTextAlign(Paint.Align.CENTER);
        // The size is 14 sp through the scaled density, so labels follow the user's font size.
        text.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public LongPressGestureOverlay.HighlightState getHighlightState() {
        return highlightState;
    }

    public void setHighlightState(LongPressGestureOverlay.HighlightState state) {
        highlightState = state;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The policy is rebuilt on every size change so the zones match the current bounds; until
        // the first change onDraw draws nothing.
        zonePolicy = new LongPressZonePolicy(w, h, getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (zonePolicy == null) return;
        // A round-capped stroke twice hitRadius wide covers exactly the area within hitRadius of
        // the segment; hitRadius 50 gives a 100 px bar.
        bar.setStrokeWidth(zonePolicy.hitRadius * 2);
        for (int i = 0; i < TARGETS.length; i++) {
            float[] p = zonePolicy.zones.get(i).points;
            bar.setColor(getContext().getColor(COLORS[i]));
            // The highlighted zone breathes between 80 % and full opacity; the others stay faint.
            bar.setAlpha(TARGETS[i] == highlightState ? (int) (204 + 51 * Math.abs(1 - 2 * revealProgress)) : 90);
            // Worked values for the alpha set above: revealProgress 0 or 1 gives 255 and 0.5 gives
            // 204, so one pass from 0 to 1 dims and then brightens.
            canvas.drawLine(p[0], p[1], p[2], p[3], bar);
            // The label is centred on the bar: x at the segment's midpoint, and the baseline
            // shifted by half of ascent plus descent so the text's middle sits on y.
            canvas.drawText(getContext().getString(LABELS[i]), (p[0] + p[2]) / 2,
                    p[1] - (text.ascent() + text.descent()) / 2, text);
        }
    }
}
