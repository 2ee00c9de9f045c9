package com.velriria.funaudio.cosyvoice;

/**
 * 持有单个 {@link SessionHandle}。
 */
public final class SessionHolder {

    /**
     * The handle is fixed for the holder's lifetime.
     */
    public final SessionHandle handle;

    public SessionHolder(SessionHandle handle) {
        this.handle = handle;
    }
}
