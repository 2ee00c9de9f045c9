/*
 * Holds the Mode enum that BaseActivity picks for each activity and passes to EdgeToEdgeHelper.
 */
package com.velriria.funaudio.cosyvoice.ui;

/** How an activity lays its content out against the system bars. */
public final class EdgeToEdge {
    public enum Mode {
      LEGACY,
      COMPAT_PADDING,
      COMPAT_PADDING_IMMERSE_BOTTOM,
      IMMERSIVE;
    }
}
