/*
 * Receives engine change notifications, ignores every change type except "candidates", and posts a
 * candidate refresh onto the delegate's main-thread handler. When the post runs, the refresh
 * happens only if the delegate is still the active instance and its session id equals the notified
 * one.
 */
package com.velriria.funaudio.cosyvoice;

/**
 * Forwards engine candidate notifications to the delegate on the main thread.
 */
public final class CandidatesNotificationRelay implements KeyboardEngine.CandidatesNotificationListener {
    public final FunaudioInputDelegate delegate;

    public CandidatesNotificationRelay(FunaudioInputDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onCandidatesUpdated(long sessionId, String changeType, String data) {
        if (!"candidates".equals(changeType)) return;
        delegate.mainHandler.post(() -> {
            if (FunaudioInputDelegate.activeInstance != delegate) return;
            if (delegate.sessionId != sessionId) return;
            delegate.refreshCandidates("notify", true);
        });
    }
}
