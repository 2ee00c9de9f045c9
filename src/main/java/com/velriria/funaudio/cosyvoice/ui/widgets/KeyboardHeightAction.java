/*
 * A no-argument Kotlin callback for the keyboard height adjust overlay: kind 0 resets height,
 * bottom gap and side insets to defaults, and any other kind confirms the overlay's last applied
 * height and the manager's gap. Both paths store ratios in the "keyboard_height_prefs" preferences
 * under a landscape or portrait key. They then hide the overlay, clear its dragging flag and
 * notify the overlay listener, first with the height and then with the insets. A missing
 * heightManager stops the work after an error log.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import android.content.Context;
import android.view.View;

import com.velriria.funaudio.cosyvoice.tools.Logger;

import listeners.HeightChangeListener;

/** Reset (kind 0) and confirm (other kinds) actions of the keyboard height adjust overlay. */
public final class KeyboardHeightAction implements kotlin.jvm.functions.Function0<kotlin.Unit> {
    public final int kind;
    public final KeyboardHeightAdjustOverlay overlay;

    public KeyboardHeightAction(KeyboardHeightAdjustOverlay overlay, int kind) {
        this.kind = kind; this.overlay = overlay;
    }

    @Override
    public final kotlin.Unit invoke() {
        switch (this.kind) {
            case 0: {
                KeyboardHeightAdjustOverlay o = overlay;
                KeyboardHeightManager m = o.heightManager;
                if (m == null) {
                    Logger.INSTANCE.e("KeyboardHeightAdjustOverlay",
                            "reset: heightManager is null, abort");
                } else {
                    // A ratio of 1.0 means the base height. The key depends on the current
                    // orientation, so portrait and landscape each keep their own stored ratio.
                    m.heightRatio = 1.0F;
                    Context context = m.service;
                    context.getSharedPreferences("keyboard_height_prefs", 0).edit()
                            .putFloat(KeyViewUtils.isLandscape(context) ? "keyboard_height_ratio_land" : "keyboard_height_ratio", 1.0F)
                            .apply();
                    m.bottomGapRatio = 0.0F;
                    context.getSharedPreferences("keyboard_height_prefs", 0).edit()
                            .putFloat(KeyViewUtils.isLandscape(context) ? "keyboard_bottom_gap_ratio_land" : "keyboard_bottom_gap_ratio",
                                    0.0F).apply();

                    // Captured before zeroing so the gap listener fires only when a gap was
                    // actually removed: a 24px gap leads to onHeightChanged(0), while a gap
                    // already at 0 sends nothing.
                    boolean gapWasSet = m.bottomGapPx != 0;
                    m.bottomGapPx = 0;

                    // Applied after the ratio is set back to 1.0, so the live height matches the
                    // stored default.
                    m.setHeight(m.baseHeight);

                    // 重置 insets
                    m.leftInsetRatio = 0f;
                    m.rightInsetRatio = 0f;
                    m.saveInsets(0f, 0f);
                    m.leftInsetPx = 0;
                    m.rightInsetPx = 0;

                    // 仅在实际改变了 gap 时才通知监听器
                    if (gapWasSet) {
                        HeightChangeListener gapListener = m.pendingListener;
                        if (gapListener != null) {
                            gapListener.onHeightChanged(0);
                        }
                    }

                    Logger logger = Logger.INSTANCE;
                    logger.i("KeyboardHeightManager",
                            "resetToDefault: height=" + m.baseHeight
                                    + "px, gap=0"
                                    + ", insets=0");
                    o.refreshHandleAlpha();
                    // Read from currentHeight after setHeight, so a later confirm reapplies the
                    // reset height rather than a value left over from dragging.
                    int appliedHeight = o.lastAppliedHeight = m.currentHeight;
                    o.leftInset = 0;
                    o.rightInset = 0;
                    logger.i("KeyboardHeightAdjustOverlay",
                            "reset: B=" + appliedHeight + " G=0");

                    o.setVisibility(View.GONE);
                    o.dragging = false;

                    // OverlayListener declares no methods, so the listener is cast to
                    // HeightChangeListener; any other implementation would throw
                    // ClassCastException here.
                    OverlayListener l = o.listener;
                    if (l != null) {
                        int newHeight = m.currentHeight;
                        ((HeightChangeListener) l).onHeightChanged(newHeight);
                    }

                    // Read again after the height callback, so a listener that the callback
                    // cleared or replaced is respected.
                    l = o.listener;
                    if (l != null) {
                        HeightChangeListener heightListener = (HeightChangeListener) l;
                        Integer zeroLeft = 0;
                        Integer zeroRight = 0;
                        heightListener.insetsCallback.onInsetsChanged(zeroLeft, zeroRight);
                    }
                }

                return kotlin.Unit.INSTANCE;
            }
            default: {
                KeyboardHeightAdjustOverlay o = overlay;
                KeyboardHeightManager m = o.heightManager;
                if (m == null) {
                    Logger.INSTANCE.e("KeyboardHeightAdjustOverlay",
                            "confirm: heightManager is null, abort");
                    // Unlike reset, confirm still hides the overlay and ends dragging when no
                    // manager exists.
                    o.setVisibility(View.GONE);
                    o.dragging = false;
                } else {
                    // The height comes from the overlay's last applied value, while the gap is
                    // whatever the manager currently holds.
                    int targetHeight = o.lastAppliedHeight;
                    int targetGap = m.bottomGapPx;
                    m.setHeight(targetHeight);

                    // 应用 gap
                    Context context = m.service;
                    int keyboardMaxHeight = context.getResources().getDisplayMetrics().heightPixels;
                    // Clamps the gap to the range 0 to screen height, with a negative height
                    // treated as 0. For example, a 3000px request on a 2400px-tall screen becomes
                    // 2400 and is logged as out of range.
                    int finalGapPx = androidx.core.math.MathUtils.clamp(targetGap, 0, keyboardMaxHeight < 0 ? 0 : keyboardMaxHeight);
                    if (finalGapPx != targetGap) {
                        Logger.INSTANCE.e("KeyboardHeightManager",
                                "setGap: out-of-range request=" + targetGap + "px clamped=" + finalGapPx +
                                        "px (max=" + keyboardMaxHeight + "px)");
                    }
                    m.bottomGapPx = finalGapPx;
                    // The gap is stored as a fraction of screen height: 120px on a 2400px screen
                    // gives 0.05. A zero height gives 0 instead of dividing by zero.
                    float gapRatio = keyboardMaxHeight > 0 ? (float) finalGapPx / keyboardMaxHeight : 0f;
                    m.bottomGapRatio = gapRatio;
                    context.getSharedPreferences("keyboard_height_prefs", 0).edit()
                            .putFloat(KeyViewUtils.isLandscape(context) ? "keyboard_bottom_gap_ratio_land" : "keyboard_bottom_gap_ratio",
                                    gapRatio).apply();
                    Logger logger = Logger.INSTANCE;
                    logger.i("KeyboardHeightManager",
                            "setGap: " + finalGapPx + "px (ratio=" + m.bottomGapRatio + ")");
                    HeightChangeListener gapListener = m.pendingListener;
                    if (gapListener != null) {
                        // Unlike reset, confirm notifies the gap listener every time, even when
                        // the gap did not change.
                        gapListener.onHeightChanged(finalGapPx);
                    }

                    // This log shows the requested targetGap, not the clamped finalGapPx.
                    logger.i("KeyboardHeightAdjustOverlay",
                            "confirm: B=" + targetHeight + " G=" + targetGap);

                    o.setVisibility(View.GONE);
                    o.dragging = false;

                    OverlayListener l = o.listener;
                    if (l != null) {
                        int newHeight = targetHeight;
                        ((HeightChangeListener) l).onHeightChanged(newHeight);
                    }

                    l = o.listener;
                    if (l != null) {
                        // Insets come from the overlay's own leftInset and rightInset rather than
                        // from the manager.
                        int newLeft = o.leftInset;
                        int newRight = o.rightInset;
                        HeightChangeListener heightListener = (HeightChangeListener) l;
                        Integer left = newLeft;
                        Integer right = newRight;
                        heightListener.insetsCallback.onInsetsChanged(left, right);
                    }
                }

                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
