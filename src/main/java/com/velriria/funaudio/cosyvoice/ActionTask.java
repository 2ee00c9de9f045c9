/*
 * Wraps one of three small actions as a Kotlin no-argument function, picked by the kind code given
 * at construction; invoke runs that action against the stored target and always returns Unit.
 */
package com.velriria.funaudio.cosyvoice;

public final class ActionTask implements kotlin.jvm.functions.Function0<Object> {
    public final Object target;
    public final int kind;

    public ActionTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        // Kinds 0 and 1 act on a VoiceCoordinator, any other kind on a ServerLatencyTracker.
        switch (kind) {
            case 0: {
                VoiceCoordinator coordinator = (VoiceCoordinator) target;
                // Kind 0 only moves a RETRYING phase back to PROMPT; any other phase is left as it
                // is.
                if (coordinator.sessionState.phase == VoiceHideRecovery.Phase.RETRYING) {
                    coordinator.sessionState.phase = VoiceHideRecovery.Phase.PROMPT;
                }
                return unit;
            }
            case 1:
                ((VoiceCoordinator) target).sessionState.reset();
                return unit;
            default:
                ((ServerLatencyTracker) target).dispatchAttempt();
                return unit;
        }
    }
}
