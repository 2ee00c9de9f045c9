/*
 * Delayed runnable whose kind selects one of three checks against a captured session id, so a
 * callback posted for an earlier session does nothing once the id has changed. Kind 0 ends a
 * keyboard-hide grace period on a VoiceCoordinator. Kind 1 resumes deferred MainActivity startup
 * after login. Any other kind refreshes candidates on a CandidatesNotificationRelay's delegate.
 * The target is cast according to the kind, so the caller must pair each kind with the matching
 * target type.
 */
package com.velriria.funaudio.cosyvoice;

import android.os.SystemClock;

import com.velriria.funaudio.cosyvoice.tools.Logger;
import com.velriria.funaudio.cosyvoice.ui.MainActivity;

public final class DeferredActionRunnable implements Runnable {
    public final Object target;
    public final long sessionId;
    public final int kind;

    public DeferredActionRunnable(Object target, long sessionId, int kind) {
        this.sessionId = sessionId;
        this.target = target;
        this.kind = kind;
    }

    /**
     * Shorthand for kind 1 with a MainActivity target.
     */
    public DeferredActionRunnable(long sessionId, MainActivity target) {
        this(target, sessionId, 1);
    }

    @Override
    public final void run() {
        long sessionId = this.sessionId;
        Object target = this.target;
        switch (kind) {
            case 0: {
                VoiceCoordinator o = (VoiceCoordinator) target;
                // The pending deadline is cleared even when the timeout does not fire.
                o.pendingDeadline = null;
                long elapsedRealtime = SystemClock.elapsedRealtime();
                VoiceHideRecoveryState sessionState = o.sessionState;
                // The timeout fires only if the generation still matches, the phase is GRACE and
                // elapsedRealtime has reached the deadline.
                if (sessionState.generation == sessionId && sessionState.phase == VoiceHideRecovery.Phase.GRACE && elapsedRealtime >= sessionState.deadline) {
                    sessionState.phase = VoiceHideRecovery.Phase.PREPARING;
                    o.onKeyboardHideTimeout(sessionId);
                    return;
                }
                return;
            }
            case 1: {
                LoginFlowGate flowState = LoginCoordinator.flowState;
                // Startup proceeds only if the flow version matches, isCancelled is true,
                // enterMainIfReady succeeds, startup was deferred and the activity is neither
                // finishing nor destroyed.
                if (flowState.version == sessionId && flowState.isCancelled()) {
                    LoginCoordinator loginCoordinator = LoginCoordinator.instance;
                    MainActivity activity = (MainActivity) target;
                    if (LoginCoordinator.enterMainIfReady(activity) && activity.startupDeferred && !activity.isFinishing() && !activity.isDestroyed()) {
                        activity.proceedWithStartup();
                        return;
                    }
                    return;
                }
                return;
            }
            default: {
                CandidatesNotificationRelay relay = (CandidatesNotificationRelay) target;
                FunaudioInputDelegate delegate = relay.delegate;
                if (delegate.candidateView != null) {
                    long delegateSessionId = delegate.sessionId;
                    // A missing candidate view or a delegate session id of 0 is skipped silently.
                    // A mismatched id is logged and ignored.
                    if (delegateSessionId != 0) {
                        if (sessionId != delegateSessionId) {
                            Logger.INSTANCE.d("FunaudioInputDelegate", "notify: ignore candidates for sid=" + sessionId + ", mine=" + delegate.sessionId);
                            return;
                        } else {
                            delegate.refreshCandidates("notify", true);
                            return;
                        }
                    }
                }
                return;
            }
        }
    }
}
