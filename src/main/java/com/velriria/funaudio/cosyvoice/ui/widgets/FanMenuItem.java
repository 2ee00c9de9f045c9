package com.velriria.funaudio.cosyvoice.ui.widgets;

/**
 * A single menu item. Pure data — keeps {@link #enabled} mutable.
 */
public final class FanMenuItem {

    public final int index;

    public final String label;

    /** May be {@code null}. */
    public final Integer badgeCount;

    /** Defaults to `true`. */
    public boolean enabled;

    public FanMenuItem(int index, String label,
                     Integer badgeCount) {
        this.index = index;
        this.label = label;
        this.badgeCount = badgeCount;
        this.enabled = true;
    }
}
