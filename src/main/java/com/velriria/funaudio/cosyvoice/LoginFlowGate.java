/*
 * Guards one login flow at a time with a version counter. Callbacks carry the version they started
 * under, and matchesVersion or isCurrent reject them once the version has moved on. phase tracks
 * the flow and starts null, which isInProgress treats as not in progress. requestCancel and
 * failIfPending change phase under their rules, and a set pendingToken blocks both.
 */
package com.velriria.funaudio.cosyvoice;

/** 登录流程状态数据类，封装版本号、当前阶段、取消标记和 pending 引用。 */
public final class LoginFlowGate {
    /** 登录流程阶段枚举，描述登录生命周期的各个阶段。 */
    public enum Phase {
        /**
         * isInProgress depends on this order via ordinal(); insert new values only at the end or
         * update it.
         */
        IDLE,
        WAITING_SDK,
        STARTING,
        SHOWING,
        RECREATING,
        INTERRUPTED,
        COMPLETED,
        CANCELLED,
        FAILED;
    }

    /**
     * Bumped whenever a flow ends, so callbacks holding an older version are ignored by
     * matchesVersion/failIfPending.
     */
    public long version = 0L;
    public Phase phase;
    /**
     * requestCancel sets this to 1.
     */
    public int pendingDismiss = 0;
    public Long pendingToken = null;

    public final boolean matchesVersion(long expected) {
        // A cancelled phase fails the check even when the version still matches.
        return version == expected && !isCancelled();
    }

    /**
     * No-op when already cancelled, while a flow is active, or while a token is pending. A FAILED
     * phase is reset to IDLE so a new login can start.
     */
    public final void requestCancel() {
        if (isCancelled() || isInProgress() || pendingToken != null) return;
        pendingDismiss = 1;
        if (phase == Phase.FAILED) {
            phase = Phase.IDLE;
        }
    }

    /**
     * Only a matching version still in WAITING_SDK or STARTING, with no pending token, fails.
     * Bumping the version invalidates that attempt's later callbacks.
     */
    public final boolean failIfPending(long expectedVersion) {
        if (version != expectedVersion || pendingToken != null) return false;
        // A null phase is in neither list, so a null phase never fails here.
        if (!java.util.Arrays.asList(new Phase[] { Phase.WAITING_SDK, Phase.STARTING }).contains(phase)) return false;
        phase = Phase.FAILED;
        // Example: version 3 in STARTING becomes FAILED at version 4, so a later callback carrying
        // 3 no longer matches.
        version++;
        return true;
    }

    /** The session id a flow callback carries is the flow's version. */
    public final long getCurrentId() {
        return version;
    }

    public final boolean isCurrent(long sessionId) {
        // Unlike matchesVersion, this check ignores the CANCELLED phase.
        return version == sessionId;
    }

    public final boolean isCancelled() {
        return phase == Phase.CANCELLED;
    }

    public final boolean isInProgress() {
        if (phase == null) return false;
        // Relies on enum declaration order: ordinals 1 to 4 are WAITING_SDK through RECREATING.
        // Reordering Phase changes this result.
        return switch (phase.ordinal()) {
            case 1, 2, 3, 4 -> true; // WAITING_SDK, STARTING, SHOWING, RECREATING
            default -> false;
        };
    }
}
