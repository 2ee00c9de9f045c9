package com.velriria.funaudio.cosyvoice;

import callback.PanelListener;

import java.util.Set;

import kotlin.Result;

/**
 * Handles completion of one diagnostic attempt. Results from an attempt that is no longer current
 * are ignored.
 */
public final class DiagnosticCompletionTask implements functions.ActionCallback {
    public final ServerLatencyTracker owner;
    public final RetryState session;
    public final int resultCode;
    public final String requestId;
    public final long startTime;

    public DiagnosticCompletionTask(ServerLatencyTracker tracker, RetryState session, int resultCode, String requestId, long startTime) {
        this.owner = tracker;
        this.session = session;
        this.resultCode = resultCode;
        this.requestId = requestId;
        this.startTime = startTime;
    }

    @Override
    public final Object call() {
        String broadcasted = this.requestId;
        ServerLatencyTracker pendingAttempt = this.owner;
        RetryState retryAttempt = pendingAttempt.currentAttempt;
        RetryState state = this.session;
        // This identity check drops late callbacks from attempts that have already been replaced
        // or cancelled.
        if (retryAttempt == state) {
            pendingAttempt.currentAttempt = null;
            state.policy.cancel();
            RunState prefix = pendingAttempt.state;
            // The current attempt is detached and its retry policy cancelled before the result is
            // recorded, so a retry cannot also fire.
            pendingAttempt.updateState(RunState.copy(prefix, false, false, false, 0, null, null, null, null, null, null, null, 16375));
            if (pendingAttempt.state.running) {
                Object obj2;
                try {
                    ServerLatencyService$runner$8 stateListener = (ServerLatencyService$runner$8) pendingAttempt.stateListener;
                    obj2 = (NetworkMetrics) stateListener.invoke(broadcasted);
                } catch (Throwable e) {
                    obj2 = kotlin.e_2.a(e);
                }

                // Fall back to an error result when collecting the metrics failed
                if (Result.a(obj2) != null) {
                    Set keySet1 = NetworkMetrics.httpMetricKeys;
                    obj2 = AppSupportUtils.buildErrorResult("diagnostic_error");
                }

                NetworkMetrics networkMetrics = (NetworkMetrics) obj2;
                int resultCode = this.resultCode;
                String resultLabel = resultCode == 0 ? "success" : "api_error";
                pendingAttempt.appendAttemptRecord(state, resultCode, resultLabel, true, false, "callback", this.startTime, networkMetrics);
                ServerLatencyService$runner$4 authChecker = (ServerLatencyService$runner$4) pendingAttempt.authChecker;
                if (!((Boolean) authChecker.call()).booleanValue()) {
                    pendingAttempt.finalizeWithReason("auth_lost");
                } else {
                    RunState currentState = pendingAttempt.state;
                    // A run finishes after exactly 10 samples. Otherwise the next attempt is
                    // posted to the timeout host.
                    boolean judgementResult = currentState.samples.size() == 10;
                    if (judgementResult) {
                        pendingAttempt.finalizeWithReason("");
                    } else {
                        ActionTask task = new ActionTask(2, pendingAttempt);
                        PanelListener timeoutHost = pendingAttempt.timeoutHost;
                        timeoutHost.post(task);
                    }
                }
            }
        }
        return kotlin.g_2.a;
    }
}
