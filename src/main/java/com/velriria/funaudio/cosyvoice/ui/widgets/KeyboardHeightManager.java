/*
 * Keeps the keyboard's height, bottom gap and side insets. They are stored as ratios in private
 * preferences, with separate keys for landscape and portrait. loadPrefs derives pixel limits from
 * the menu size and the screen, turns the stored ratios into pixels and mirrors the height ratio
 * into the static globalHeightRatio. setHeight clamps a new height, saves its ratio, updates the
 * static and notifies heightListener only when the height really changed. Limits and keys are read
 * only in loadPrefs, so they reflect the orientation as of its last run.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService;
import com.velriria.funaudio.cosyvoice.tools.Logger;

import androidx.core.math.MathUtils;
import listeners.HeightChangeListener;

public final class KeyboardHeightManager {
    public final FunAudioInputMethodService service;
    /**
     * Height relative to baseHeight, where 1.0 means the base size.
     */
    public float heightRatio;
    public float bottomGapRatio;
    public float leftInsetRatio;
    public float rightInsetRatio;
    public int bottomGapPx;
    public int leftInsetPx;
    public int rightInsetPx;
    public int minHeight;
    public int maxHeight;
    public int baseHeight;
    public int currentHeight;
    public HeightChangeListener heightListener;
    public HeightChangeListener pendingListener;

    public KeyboardHeightManager(FunAudioInputMethodService service) {
        this.service = service;
        heightRatio = 1.0f;
        loadPrefs();
    }

    public final void loadPrefs() {
        var svc = service;
        baseHeight = FoldableScreenUtils.INSTANCE.getMenuSize(svc);
        // Height may drop to 80% of the base. The upper bound is the base itself in landscape and
        // 55% of the screen height otherwise, so a base of 800 and a screen of 2400 in portrait
        // give [640, 1320].
        minHeight = (int) (baseHeight * 0.80f);
        DisplayMetrics metrics = svc.getResources().getDisplayMetrics();
        maxHeight = svc.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? baseHeight : (int) (metrics.heightPixels * 0.55f);

        var s = svc.getSharedPreferences("keyboard_height_prefs", Context.MODE_PRIVATE);
        var landSuffix = KeyViewUtils.isLandscape(svc);

        heightRatio = s.getFloat(landSuffix ? KEY_HEIGHT_RATIO_LAND : KEY_HEIGHT_RATIO, 1.0f);
        bottomGapRatio = s.getFloat(landSuffix ? KEY_BOTTOM_GAP_RATIO_LAND : KEY_BOTTOM_GAP_RATIO, 0.0f);
        leftInsetRatio = s.getFloat(landSuffix ? KEY_LEFT_INSET_RATIO_LAND : KEY_LEFT_INSET_RATIO, 0.0f);
        rightInsetRatio = s.getFloat(landSuffix ? KEY_RIGHT_INSET_RATIO_LAND : KEY_RIGHT_INSET_RATIO, 0.0f);

        // A ratio of exactly 1.0 uses baseHeight without float rounding. Any other ratio is scaled
        // and then clamped: 1.5 on a base of 800 asks for 1200, which fits [640, 1320], while 2.0
        // asks for 1600 and is cut to 1320.
        var target = heightRatio == 1.0f ? baseHeight : (int) (baseHeight * heightRatio);
        currentHeight = MathUtils.clamp(target, minHeight, maxHeight);
        updateGlobalRatio();

        // The gap is a fraction of the screen height, with zero or negative meaning no gap, and it
        // is capped at the full screen height.
        var gapPx = bottomGapRatio <= 0 ? 0 : (int) (bottomGapRatio * metrics.heightPixels);
        bottomGapPx = MathUtils.clamp(gapPx, 0, metrics.heightPixels);

        // Insets are fractions of the screen width and are not clamped.
        leftInsetPx = (int) (leftInsetRatio * metrics.widthPixels);
        rightInsetPx = (int) (rightInsetRatio * metrics.widthPixels);
    }

    /**
     * Only saves the ratios under the current orientation's keys; leftInsetPx and rightInsetPx
     * change only on the next loadPrefs.
     */
    public final void saveInsets(float leftInset, float rightInset) {
        var svc = service;
        svc.getSharedPreferences("keyboard_height_prefs", Context.MODE_PRIVATE)
                .edit()
                .putFloat(KeyViewUtils.isLandscape(svc) ? KEY_LEFT_INSET_RATIO_LAND : KEY_LEFT_INSET_RATIO, leftInset)
                .putFloat(KeyViewUtils.isLandscape(svc) ? KEY_RIGHT_INSET_RATIO_LAND : KEY_RIGHT_INSET_RATIO, rightInset)
                .apply();
    }

    /**
     * Out-of-range requests are logged and clamped rather than rejected. The ratio is saved even
     * when the height did not change, but the listener hears only real changes. With a base of 0,
     * the ratio falls back to 1.0.
     */
    public final void setHeight(int heightPx) {
        var clamped = MathUtils.clamp(heightPx, minHeight, maxHeight);
        if (clamped != heightPx) {
            Logger.INSTANCE.e(TAG, "setHeight: out-of-range request=" + heightPx
                    + "px clamped=" + clamped + "px range=[" + minHeight + ", " + maxHeight + "]");
        }
        var changed = clamped != currentHeight;
        currentHeight = clamped;
        heightRatio = baseHeight > 0 ? (float) clamped / baseHeight : 1.0f;

        var svc = service;
        svc.getSharedPreferences("keyboard_height_prefs", Context.MODE_PRIVATE)
                .edit()
                .putFloat(KeyViewUtils.isLandscape(svc) ? KEY_HEIGHT_RATIO_LAND : KEY_HEIGHT_RATIO, heightRatio)
                .apply();
        updateGlobalRatio();
        Logger.INSTANCE.i(TAG, "setHeight: " + clamped + "px (ratio=" + heightRatio + ")");
        if (changed) {
            var listener = heightListener;
            if (listener != null) listener.onHeightChanged(clamped);
        }
    }

    public final void updateGlobalRatio() {
        // A non-positive base publishes -1, the same value the static holds before any manager has
        // loaded.
        globalHeightRatio = baseHeight > 0 ? (float) currentHeight / baseHeight : -1.0f;
    }

    /**
     * Latest height ratio, shared through a volatile static so reads on other threads see the
     * newest write; -1 means no valid ratio.
     */
    public static volatile float globalHeightRatio = -1.0f;

    private static final String TAG = "KeyboardHeightManager";

    private static final String KEY_HEIGHT_RATIO = "keyboard_height_ratio";
    private static final String KEY_HEIGHT_RATIO_LAND = "keyboard_height_ratio_land";
    private static final String KEY_BOTTOM_GAP_RATIO = "keyboard_bottom_gap_ratio";
    private static final String KEY_BOTTOM_GAP_RATIO_LAND = "keyboard_bottom_gap_ratio_land";
    private static final String KEY_LEFT_INSET_RATIO = "keyboard_left_inset_ratio";
    private static final String KEY_LEFT_INSET_RATIO_LAND = "keyboard_left_inset_ratio_land";
    private static final String KEY_RIGHT_INSET_RATIO = "keyboard_right_inset_ratio";
    private static final String KEY_RIGHT_INSET_RATIO_LAND = "keyboard_right_inset_ratio_land";

}
