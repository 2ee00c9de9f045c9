/*
 * Drives the size and scale of the voice panel's sound-wave view and mic image between an idle
 * shape and a recording circle. animateToIdle and animateToRecording cancel any running animator,
 * then start a 300 ms decelerating 0-to-1 animator whose update listener receives the starting
 * size. applyRecordingSize and reset instead set the final sizes at once. The recording diameter
 * follows the voice area's height within the minimum and maximum dimensions.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import binding.VoicePanelBinding;
import com.velriria.funaudio.cosyvoice.tools.Logger;

public final class VoiceButtonHelper {

    public VoiceButtonHelper(Context context, VoicePanelBinding views) {
        this.context = context;
        this.views = views;
        // Each dimension wraps a DimensionSupplier and is read later through getValue as a Number.
        this.defaultWidth = kotlin.c_2.b(new DimensionSupplier(this, 0));
        this.minDiameter = kotlin.c_2.b(new DimensionSupplier(this, 1));
        this.maxDiameter = kotlin.c_2.b(new DimensionSupplier(this, 2));
        this.bottomOffset = kotlin.c_2.b(new DimensionSupplier(this, 3));
        this.touchSlop = ViewConfiguration.get(this.context).getScaledTouchSlop();
        // 20 dp and 40 dp in pixels, truncated to int and raised to at least 1 px.
        int n = (int) (this.context.getResources().getDisplayMetrics().density * (float) 20);
        if (n < 1) {
            n = 1;
        }
        this.minSizePx = n;
        int n2 = (int) (this.context.getResources().getDisplayMetrics().density * (float) 40);
        if (n2 < 1) {
            n2 = 1;
        }
        this.maxSizePx = n2;
        // Kept as a float, 30 dp in pixels, unlike touchSlop, which comes from the system
        // configuration.
        this.dragThresholdPx = this.context.getResources().getDisplayMetrics().density * (float) 30;
        this.shrinkRatio = 0.3f;
    }

    /**
     * Scales return to 1 and the mic image is hidden at once; only the sound-wave size animates.
     * The start is the current layout size, so a size left by an interrupted animation becomes the
     * starting point.
     */
    public final void animateToIdle() {
        ValueAnimator it = this.animator;
        if (it != null) {
            it.cancel();
        }
        this.progress = 0.0f;
        View sw = (SoundWaveView) this.views.soundWaveView;
        sw.setScaleX(1.0f);
        sw.setScaleY(1.0f);
        View micImage = this.views.micImage;
        micImage.setScaleX(1.0f);
        micImage.setScaleY(1.0f);
        ViewGroup.LayoutParams lp = sw.getLayoutParams();
        // Start from the current layout size, falling back to the idle defaults
        int startWidth = lp != null && lp.width > 0
                ? lp.width : ((Number) this.defaultWidth.getValue()).intValue();
        // Height falls back to the minimum diameter, the same idle height that reset sets.
        int startHeight = lp != null && lp.height > 0 ? lp.height : this.getMinDiameter();
        ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);
        anim.setDuration(300);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addUpdateListener(new SizeAnimationListener(this, startWidth, startHeight));
        this.animator = anim;
        micImage.setVisibility(4);
        ValueAnimator current = this.animator;
        if (current != null) {
            current.start();
        }
    }

    /**
     * The target diameter is fixed before the animation starts, from the voice area's height at
     * that moment. The wave state switches to RECORDING and the mic shows straight away while the
     * size animates.
     */
    public final void animateToRecording() {
        ValueAnimator it = this.animator;
        if (it != null) {
            it.cancel();
        }
        int d = this.computeDiameter();
        SoundWaveView sw = (SoundWaveView) this.views.soundWaveView;
        ViewGroup.LayoutParams lp = sw.getLayoutParams();
        int startWidth = lp != null && lp.width > 0
                ? lp.width : ((Number) this.defaultWidth.getValue()).intValue();
        int startHeight = lp != null && lp.height > 0 ? lp.height : this.getMinDiameter();
        // The listener gets bottomOffset minus maxDiameter, the same base to which
        // applyRecordingSize adds the diameter when sizing the mic image.
        int n = ((Number) this.bottomOffset.getValue()).intValue() - this.getMaxDiameter();
        ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);
        anim.setDuration(300);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addUpdateListener(new RecordingSizeAnimationListener(startWidth, d, startHeight, this, n));
        this.animator = anim;
        sw.setState(SoundWaveView.State.RECORDING);
        this.views.micImage.setVisibility(0);
        Logger.INSTANCE.d("FunAudioIME", "animateToRecording: diameter=" + d + " availableH="
                + ((RelativeLayout) this.views.voiceArea).getHeight() + " start=" + startWidth + "x" + startHeight);
        ValueAnimator current = this.animator;
        if (current != null) {
            current.start();
        }
    }

    /**
     * Sets the recording size without animation. Layout params are rewritten only when they
     * differ, which avoids needless layout requests.
     */
    public final void applyRecordingSize() {
        ValueAnimator it = this.animator;
        if (it != null) {
            it.cancel();
        }
        int d = this.computeDiameter();
        View sw = (SoundWaveView) this.views.soundWaveView;
        ViewGroup.LayoutParams lp = sw.getLayoutParams();
        if (lp != null && (lp.width != d || lp.height != d)) {
            lp.width = d;
            lp.height = d;
            sw.setLayoutParams(lp);
        }
        // The mic side is bottomOffset − maxDiameter + diameter, for example 120 − 100 + 80 =
        // 100px; only its height is compared before both sides are rewritten.
        int n = ((Number) this.bottomOffset.getValue()).intValue() - this.getMaxDiameter() + d;
        View micImage = this.views.micImage;
        ViewGroup.LayoutParams imgLp = micImage.getLayoutParams();
        if (imgLp != null && imgLp.height != n) {
            imgLp.width = n;
            imgLp.height = n;
            micImage.setLayoutParams(imgLp);
        }
    }

    /**
     * Clamps the voice area's height into [min, max] diameter: with min 60 and max 100, a height
     * of 80 gives 80, 40 gives 60 and 150 gives 100. A height of 0, as before layout, uses the
     * maximum.
     */
    public final int computeDiameter() {
        int n = ((RelativeLayout) this.views.voiceArea).getHeight();
        if (n > 0) {
            return Math.min(this.getMaxDiameter(), Math.max(n, this.getMinDiameter()));
        }
        return this.getMaxDiameter();
    }

    public final int getMaxDiameter() {
        return ((Number) this.maxDiameter.getValue()).intValue();
    }

    public final int getMinDiameter() {
        return ((Number) this.minDiameter.getValue()).intValue();
    }

    /**
     * Snaps back to idle without animation: default width, minimum-diameter height, hidden mic and
     * unit scales. It expects the sound-wave view to already have layout params.
     */
    public final void reset() {
        ValueAnimator it = this.animator;
        if (it != null) {
            it.cancel();
        }
        View sw = (SoundWaveView) this.views.soundWaveView;
        ViewGroup.LayoutParams lp = sw.getLayoutParams();
        lp.width = ((Number) this.defaultWidth.getValue()).intValue();
        lp.height = this.getMinDiameter();
        sw.setLayoutParams(lp);
        View micImage = this.views.micImage;
        micImage.setVisibility(4);
        this.progress = 0.0f;
        sw.setScaleX(1.0f);
        sw.setScaleY(1.0f);
        micImage.setScaleX(1.0f);
        micImage.setScaleY(1.0f);
    }

    public final void setState2(SoundWaveView.State state) {
        ((SoundWaveView) this.views.soundWaveView).setState(state);
    }

    public VoiceInputPanelAction onPress;

    public VoiceInputPanelAction onLongPress;

    public HeightChangeListener heightListener;

    public HeightChangeListener recordingListener;

    public VoiceButtonHelper$Axis axis;

    public boolean dragging;

    public float startY;

    public float lastX;

    public float lastY;

    public ValueAnimator animator;

    /**
     * Set back to 0 whenever the idle state is restored.
     */
    public float progress;

    public float startX;

    public final Context context;

    public final VoicePanelBinding views;

    public final kotlin.b_2 defaultWidth;

    public final kotlin.b_2 maxDiameter;

    public final kotlin.b_2 minDiameter;

    public final kotlin.b_2 bottomOffset;

    public final float shrinkRatio;

    public final int touchSlop;

    public final float dragThresholdPx;

    public final int minSizePx;

    public final int maxSizePx;
}
