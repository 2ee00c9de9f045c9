package com.velriria.funaudio.cosyvoice;

import android.os.SystemClock;

import java.io.Serializable;

import kotlin.Result;

/**
 * Action on a latency tracker or network diagnostics; kind decides the casts of target and
 * argument.
 */
public final class ServiceTaskAction implements x4.a_2 {
    public final int kind;
    public final Object target;
    public final Object argument;

    public ServiceTaskAction(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final Object a() {
        switch (kind) {
            case 0:
                ((ServerLatencyTracker) target).stateListeners.remove((x4.b_2) argument);
                return kotlin.g_2.a;
            case 1:
                ServerLatencyTracker tracker = (ServerLatencyTracker) target;
                RetryState expectedAttempt = tracker.currentAttempt;
                Object attempt = argument;
                // Acts only if the timed-out attempt is still the current one and a run is active;
                // otherwise a late watchdog would end a newer attempt.
                if (expectedAttempt == attempt && tracker.state.running) {
                    RetryState retryState = (RetryState) attempt;
                    // The dispatch is recorded before finalizing so the timeout shows up in the
                    // attempt record.
                    ServerLatencyTracker.recordDispatchResult(tracker, retryState, null, "watchdog_timeout", true, "watchdog", SystemClock.elapsedRealtime());
                    tracker.finalizeWithReason("watchdog_timeout");
                }
                return kotlin.g_2.a;
            case 2:
                ServerLatencyTracker tracker2 = (ServerLatencyTracker) target;
                RunState current = tracker2.state;
                // The argument is either the saved string or a Result.Failure.
                Serializable result = (Serializable) argument;
                // On failure the status becomes "failed" with an empty string; otherwise "saved"
                // with the result string. The last number is the copy mask that picks which fields
                // keep their old values.
                tracker2.updateState(RunState.copy(current, false, false, false, 0, null, null, result instanceof Result.Failure ? "failed" : "saved", (String) (result instanceof Result.Failure ? "" : result), null, null, null, 14847));
                return kotlin.g_2.a;
            case 3:
                ServerLatencyTracker tracker3 = (ServerLatencyTracker) target;
                tracker3.updateState(RunState.copy(tracker3.state, false, false, false, 0, null, null, null, null, (String) argument, null, null, 14335));
                return kotlin.g_2.a;
            case 4:
                ServerLatencyTracker tracker4 = (ServerLatencyTracker) target;
                // Token identity check: a token that has been replaced does not mark the state
                // pending.
                if (tracker4.activeToken == argument) {
                    tracker4.updateState(RunState.copy(tracker4.state, false, false, false, 0, null, null, null, null, null, "pending", null, 12287));
                }
                return kotlin.g_2.a;
            default:
                ((NetworkDiagnostics) target).mainHandler.removeCallbacks((ControllerActionRunnable) argument);
                return kotlin.g_2.a;
        }
    }
}
