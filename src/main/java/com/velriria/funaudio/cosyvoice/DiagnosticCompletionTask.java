/*
 * Handles the completion of one diagnostic attempt for a ServerLatencyTracker. It acts only if the
 * tracker's pending attempt is still the session it was created for, so callbacks from superseded
 * attempts do nothing. It then records the attempt with collected network metrics and either ends
 * the run or schedules the next attempt on the host's main handler.
 */
package com.velriria.funaudio.cosyvoice;

import java.util.Set;

public final class DiagnosticCompletionTask implements callbacks.Provider {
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
    public final Object invoke() {
        String broadcasted = this.requestId;
        ServerLatencyTracker pendingAttempt = this.owner;
        RetryState retryAttempt = pendingAttempt.getPendingAttempt();
        RetryState state = this.session;
        // Reference comparison; the pending attempt is cleared right after, so a second invocation
        // for the same session fails this check.
        if (retryAttempt == state) {
            pendingAttempt.setPendingAttempt(null);
            state.policy.invoke();
            RunState prefix = pendingAttempt.getState();
            // Copies the run state unchanged except that the fourth copy argument becomes false.
            pendingAttempt.updateState(prefix.copy(prefix.getNetId(), prefix.getRunId(), prefix.getRunning(), false, prefix.getDeliveryBusy(), prefix.getUploadBusy(), prefix.getAttempted(), prefix.getSamples(), prefix.getReport(), prefix.getLocal(), prefix.getLocalPath(), prefix.getSls(), prefix.getOss(), prefix.getMessage()));
            // If the run has stopped meanwhile, no attempt is recorded.
            if (pendingAttempt.getState().getRunning()) {
                Object obj2;
                try {
                    // Metrics come from the tracker's state listener for this request id; any
                    // exception is swallowed and treated like a null result.
                    obj2 = (NetworkMetrics) pendingAttempt.getStateListener().invoke(broadcasted);
                } catch (Throwable e) {
                    obj2 = null;
                }

                // Fall back to an error result when collecting the metrics failed
                if (obj2 == null) {
                    Set keySet1 = NetworkMetrics.httpMetricKeys;
                    obj2 = AppSupportUtils.buildErrorResult("diagnostic_error");
                }

                NetworkMetrics networkMetrics = (NetworkMetrics) obj2;
                int resultCode = this.resultCode;
                // Result code 0 is labelled success; every other code, negatives included, is
                // api_error.
                String resultLabel = resultCode == 0 ? "success" : "api_error";
                pendingAttempt.appendAttempt(state, resultCode, resultLabel, true, false, "callback", this.startTime, networkMetrics);
                if (!((Boolean) pendingAttempt.getAuthCheck().invoke()).booleanValue()) {
                    pendingAttempt.finishRun("auth_lost");
                } else {
                    RunState currentState = pendingAttempt.getState();
                    // The run ends when the recorded sample count equals 10; e.g. after the tenth
                    // appendAttempt the size is 10 and finishRun gets an empty reason.
                    boolean judgementResult = currentState.getSamples().size() == 10;
                    if (judgementResult) {
                        pendingAttempt.finishRun("");
                    } else {
                        // Otherwise the next attempt is dispatched through the main handler on a
                        // later message instead of being called from inside this callback.
                        pendingAttempt.getHostRef().getValue().getMainHandler().post(pendingAttempt::dispatchAttempt);
                    }
                }
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
