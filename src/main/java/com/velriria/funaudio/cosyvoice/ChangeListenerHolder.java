/*
 * The listener is fixed at construction and read directly through the public field.
 */
package com.velriria.funaudio.cosyvoice;

/** Holds a reference to a {@link ChangeListener}. */
public final class ChangeListenerHolder {
    public final ChangeListener listener;

    public ChangeListenerHolder(ChangeListener listener) {
        this.listener = listener;
    }
}
