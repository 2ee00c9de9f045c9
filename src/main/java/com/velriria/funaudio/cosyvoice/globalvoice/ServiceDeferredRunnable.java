/*
 * Captures the arguments for a deferred input-method commit check so the check can be queued as a
 * Runnable. When run, it passes the service, start time, IME session, task id, callback and
 * timeout to the static verifyImeCommit.
 */
package com.velriria.funaudio.cosyvoice.globalvoice;

import chip.ChipDelegateHost;

public final class ServiceDeferredRunnable implements Runnable {
    public final int mode;
    public final GlobalVoiceAccessibilityService service;
    public final long startMillis;
    public final GlobalVoiceImeTarget session;
    public final String taskId;
    public final ChipDelegateHost callback;
    public final long timeoutMillis;

    public ServiceDeferredRunnable(GlobalVoiceAccessibilityService service, long startMillis, GlobalVoiceImeTarget session, String taskId, ChipDelegateHost callback, long timeoutMillis, int mode) {
        this.mode = mode;
        this.service = service;
        this.startMillis = startMillis;
        this.session = session;
        this.taskId = taskId;
        this.callback = callback;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public final void run() {
        // Mode 0 and every other mode make the same call.
        switch (mode) {
            case 0:
                GlobalVoiceAccessibilityService.verifyImeCommit(service, startMillis, session, taskId, callback, timeoutMillis);
                return;
            default:
                GlobalVoiceAccessibilityService.verifyImeCommit(service, startMillis, session, taskId, callback, timeoutMillis);
                return;
        }
    }
}
