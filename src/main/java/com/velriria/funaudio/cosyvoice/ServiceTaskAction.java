/*
 * Bundles six callbacks for the latency service as one Provider, picked by kind: removing a
 * listener, a watchdog timeout for a pending attempt, recording the local save result, setting the
 * sls field, marking the oss upload pending, and removing a posted runnable from the main handler.
 * Kinds 2 to 4 rebuild the tracker's RunState through copy, changing only one or two fields and
 * passing all the others through unchanged.
 */
package com.velriria.funaudio.cosyvoice;

import android.os.SystemClock;

import java.io.Serializable;


public final class ServiceTaskAction implements callbacks.Provider {
    public final int kind;
    public final Object target;
    public final Object argument;

    public ServiceTaskAction(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                ((ServerLatencyTracker) target).getListeners().remove(argument);
                return kotlin.Unit.INSTANCE;
            case 1:
                ServerLatencyTracker tracker = (ServerLatencyTracker) target;
                RetryState expectedAttempt = tracker.getPendingAttempt();
                Object attempt = argument;
                // The identity check makes the watchdog fire only for the attempt it was created
                // for; if a newer attempt replaced it or the run stopped, the timeout is ignored.
                if (expectedAttempt == attempt && tracker.getState().getRunning()) {
                    RetryState retryState = (RetryState) attempt;
                    // The timeout is recorded as a dispatch with reason watchdog_timeout at the
                    // current elapsed-realtime clock, and only then is the run finished.
                    ServerLatencyTracker.recordDispatch(tracker, retryState, null, "watchdog_timeout", true, "watchdog", SystemClock.elapsedRealtime());
                    tracker.finishRun("watchdog_timeout");
                }
                return kotlin.Unit.INSTANCE;
            case 2:
                ServerLatencyTracker tracker2 = (ServerLatencyTracker) target;
                RunState current = tracker2.getState();
                // The argument is either the saved path or the failure.
                Serializable result = (Serializable) argument;
                // On failure the status becomes "failed" with an empty string; otherwise "saved"
                // with the result string.
                tracker2.updateState(current.copy(current.getNetId(), current.getRunId(), current.getRunning(), current.getNativeBusy(), current.getDeliveryBusy(), current.getUploadBusy(), current.getAttempted(), current.getSamples(), current.getReport(), result instanceof Throwable ? "failed" : "saved", (String) (result instanceof Throwable ? "" : result), current.getSls(), current.getOss(), current.getMessage()));
                return kotlin.Unit.INSTANCE;
            case 3:
                ServerLatencyTracker tracker3 = (ServerLatencyTracker) target;
                RunState state3 = tracker3.getState();
                // Only the sls field changes, taking the argument string.
                tracker3.updateState(state3.copy(state3.getNetId(), state3.getRunId(), state3.getRunning(), state3.getNativeBusy(), state3.getDeliveryBusy(), state3.getUploadBusy(), state3.getAttempted(), state3.getSamples(), state3.getReport(), state3.getLocal(), state3.getLocalPath(), (String) argument, state3.getOss(), state3.getMessage()));
                return kotlin.Unit.INSTANCE;
            case 4:
                ServerLatencyTracker tracker4 = (ServerLatencyTracker) target;
                // Because of the reference comparison with the current upload token, a callback
                // from an older upload cannot mark the current one pending.
                if (tracker4.getUploadToken() == argument) {
                    RunState state4 = tracker4.getState();
                    tracker4.updateState(state4.copy(state4.getNetId(), state4.getRunId(), state4.getRunning(), state4.getNativeBusy(), state4.getDeliveryBusy(), state4.getUploadBusy(), state4.getAttempted(), state4.getSamples(), state4.getReport(), state4.getLocal(), state4.getLocalPath(), state4.getSls(), "pending", state4.getMessage()));
                }
                return kotlin.Unit.INSTANCE;
            default:
                ((ServerLatencyService) target).getMainHandler().removeCallbacks((ControllerActionRunnable) argument);
                return kotlin.Unit.INSTANCE;
        }
    }
}
