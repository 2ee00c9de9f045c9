/*
 * Captures everything needed for a delayed editor-commit check so the check can be posted as a
 * Runnable. When run, it forwards the captured service, start time, session, task id, flags,
 * callback, timeout and label to the service's static verifyEditorCommit. Mode is kept, but it
 * does not change which call is made.
 */
package com.velriria.funaudio.cosyvoice.globalvoice;

import chip.ChipDelegateHost;

public final class ServiceCallbackRunnable implements Runnable {
    public final int mode;
    public final GlobalVoiceAccessibilityService service;
    public final long startMillis;
    public final GlobalVoiceTarget session;
    public final String taskId;
    public final int flags;
    public final ChipDelegateHost callback;
    public final long timeoutMillis;
    public final String label;

    public ServiceCallbackRunnable(GlobalVoiceAccessibilityService service, long startMillis, GlobalVoiceTarget session, String taskId, int flags, ChipDelegateHost callback, long timeoutMillis, String label, int mode) {
        this.mode = mode;
        this.service = service;
        this.startMillis = startMillis;
        this.session = session;
        this.taskId = taskId;
        this.flags = flags;
        this.callback = callback;
        this.timeoutMillis = timeoutMillis;
        this.label = label;
    }

    @Override
    public final void run() {
        // Both branches make the identical call with the same arguments.
        switch (mode) {
            case 0:
                GlobalVoiceAccessibilityService.verifyEditorCommit(service, startMillis, session, taskId, flags, callback, timeoutMillis, label);
                return;
            default:
                GlobalVoiceAccessibilityService.verifyEditorCommit(service, startMillis, session, taskId, flags, callback, timeoutMillis, label);
                return;
        }
    }
}
