package com.velriria.funaudio.cosyvoice.ui.widgets;

/**
 * A single menu item. Pure data — keeps {@link #enabled} mutable.
 */
public final class MenuItem2 {

    public final int index;

    public final String label;

    /** May be {@code null}. */
    public final Integer badgeCount;

    /** Defaults to `true`. */
    public boolean enabled;

    public MenuItem2(int index, String label,
                     Integer badgeCount) {
        this.index = index;
        this.label = label;
        this.badgeCount = badgeCount;
        this.enabled = true;
    }
}
