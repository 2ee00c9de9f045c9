package com.velriria.funaudio.cosyvoice;

/** Holds a reference to a {@link ChangeListener}. */
public final class ServiceHolder2 {
    /**
     * Despite its name, the field holds a ChangeListener.
     */
    public final ChangeListener service;

    public ServiceHolder2(ChangeListener service) {
        this.service = service;
    }
}
