/*
 * Mutable record for one retry sequence. retryCount starts at 0, the type and both limits are
 * fixed, and the two timestamps can be updated. policy starts as ValueProvider(4) and can be
 * replaced.
 */
package com.velriria.funaudio.cosyvoice;

import callbacks.Provider;

public final class RetryState {
    public int retryCount;
    public final int type;
    public final long timeoutMs;
    public final long maxDelayMs;
    public long startMs;
    public long lastMs;
    public Provider policy;

    public RetryState(int type, long timeoutMs, long maxDelayMs, long startMs, long lastMs) {
        this.type = type;
        this.timeoutMs = timeoutMs;
        this.maxDelayMs = maxDelayMs;
        this.startMs = startMs;
        this.lastMs = lastMs;
        this.policy = new ValueProvider(4);
    }
}
