/*
 * Holds final references to a hotword entry array and its quota set, so the two can be passed
 * around as one value.
 */
package com.velriria.funaudio.cosyvoice;

/** Hotword entries together with their quota set. */
public final class HotwordSnapshot {
    public final HotwordManager.HotwordEntry[] entries;
    public final HotwordManager.HotwordQuotaSet quotaSet;

    public HotwordSnapshot(HotwordManager.HotwordEntry[] entries, HotwordManager.HotwordQuotaSet quotaSet) {
        this.entries = entries;
        this.quotaSet = quotaSet;
    }
}
