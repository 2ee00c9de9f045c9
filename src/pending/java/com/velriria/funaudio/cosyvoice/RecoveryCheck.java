/*
 * Provider that decides whether a recovery step for the coordinator's leftover recording may
 * proceed, returning a Boolean. Kind 0 accepts a retry only from the PROMPT phase and moves the
 * shared sessionState to RETRYING. Any other kind accepts a result only while RETRYING and changes
 * nothing. Both kinds require four things: voice can start, the state is expired, its lastHint
 * equals taskId, and it matches the current host package and uid. Rejections are logged with the
 * host, the state's lastText and its generation.
 */
package com.velriria.funaudio.cosyvoice;

import com.velriria.funaudio.cosyvoice.tools.Logger;

import common.StringFormatter;
import functions.Provider;

/** 残留录音恢复的重试与结果校验，按 kind 分派。 */
public final class RecoveryCheck implements Provider {
    public final int kind;
    public final VoiceCoordinator owner;
    public final String taskId;

    public RecoveryCheck(VoiceCoordinator owner, String taskId, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.taskId = taskId;
    }

    @Override public final Object invoke() {
        switch (kind) {
            case 0: {
                VoiceCoordinator coordinator = owner;
                String taskId = this.taskId;
                boolean accepted = false;
                String host = coordinator.panel.getHostPackage();
                boolean deliverable = coordinator.canStartVoice();
                VoiceHideRecoveryState state = coordinator.sessionState;
                if (deliverable) {
                    String uid = SessionTracker.currentUid();
                    // Since the phase must be PROMPT, a second retry for the same task is rejected
                    // once the first has set RETRYING.
                    if (state.expired && state.phase == VoiceHideRecovery.Phase.PROMPT && state.lastHint.equals(taskId) && state.matches(host, uid)) {
                        // This phase change is the only state write, and it is what lets the same
                        // task's later result check pass.
                        state.phase = VoiceHideRecovery.Phase.RETRYING;
                        accepted = true;
                    }
                }
                if (!accepted) {
                    Logger.INSTANCE.w("VoiceCoordinator", StringFormatter.startMessage("recovery retry rejected: taskId=", taskId, " deliverable=").append(coordinator.canStartVoice()).append(" host=").append(host).append(" ownerHost=").append(state.lastText).append(" generation=").append(state.generation).toString());
                }
                // The boolean is autoboxed into the Provider's Object result.
                return accepted;
            }
            default: {
                VoiceCoordinator coordinator = owner;
                String taskId = this.taskId;
                boolean accepted = false;
                String host = coordinator.panel.getHostPackage();
                boolean deliverable = coordinator.canStartVoice();
                VoiceHideRecoveryState state = coordinator.sessionState;
                if (deliverable) {
                    String uid = SessionTracker.currentUid();
                    // A result that arrives before a kind 0 retry was accepted finds a phase other
                    // than RETRYING and is rejected.
                    if (state.expired && state.phase == VoiceHideRecovery.Phase.RETRYING && state.lastHint.equals(taskId) && state.matches(host, uid)) {
                        accepted = true;
                    }
                }
                if (!accepted) {
                    Logger.INSTANCE.w("VoiceCoordinator", StringFormatter.startMessage("recovery result rejected: taskId=", taskId, " deliverable=").append(coordinator.canStartVoice()).append(" host=").append(host).append(" ownerHost=").append(state.lastText).append(" generation=").append(state.generation).toString());
                }
                return accepted;
            }
        }
    }
}
