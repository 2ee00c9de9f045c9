/*
 * The handle is final and assigned once; nothing here checks it for null.
 */
package com.velriria.funaudio.cosyvoice;

/**
 * 持有单个 {@link CompletedStateRunnable}。
 */
public final class SessionHolder {

    public final CompletedStateRunnable handle;

    public SessionHolder(CompletedStateRunnable handle) {
        this.handle = handle;
    }
}
