/*
 * Listens to a recording service for one task. Any state except PAUSED clears the shared tracker's
 * memo snapshot if it still belongs to this owner and task, then releases the paused memo.
 */
package com.velriria.funaudio.cosyvoice;

import com.velriria.funaudio.cosyvoice.selretra.SelreTraListener;
import com.velriria.funaudio.cosyvoice.selretra.SelreTraService;

public final class RecordingStateListener implements SelreTraListener {
    public final SelreTraService owner;
    public final String taskId;

    public RecordingStateListener(SelreTraService owner, String taskId) {
        this.owner = owner;
        this.taskId = taskId;
    }

    @Override // com.velriria.funaudio.cosyvoice.selretra.SelreTraListener
    public final void onStateChanged(SelreTraService.RecordingState state) {
        if (state == SelreTraService.RecordingState.PAUSED) {
            return;
        }
        VoiceSessionTracker ownerRules = VoiceInputManager.ownerRules();
        SelreTraService selreTraService = this.owner;
        String str = this.taskId;
        // The lock on the tracker makes the match and the clear one step. A snapshot owned by
        // another service or task is kept.
        synchronized (ownerRules) {
            MemoSession memoSession = ownerRules.snapshot;
            if (memoSession != null && memoSession.owner == selreTraService && memoSession.text.equals(str)) {
                ownerRules.snapshot = null;
            }
        }
        // Called even when the snapshot did not match or was already null.
        VoiceCoordinator.releasePausedMemo();
    }
}
