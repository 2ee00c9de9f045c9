/*
 * Schedules the checks for one setup step as phase-tagged jobs and returns without waiting for
 * them. checkEnvironment reads the context from the step's setup attributes and the "sdk_setup"
 * flag from the owning task. It queues a version check only when that flag is unset, and it always
 * queues an old-kernel check. verifyFiles queues native-library and pak checks according to the
 * bits of the VERIFY_POLICY value. Every job reports to the one shared callback observer.
 */
package com.uc.webview.export.internal.setup;

import android.content.Context;

import com.uc.webview.export.internal.utility.ValueUtil;

public final class CheckSetupStep extends SentenceItem {
    public final SetupTask2 owner;
    public final TaskObserver callback = new TaskObserver(0, this);

    /**
     * The first task becomes owner, whose attributes supply the "sdk_setup" flag; the second goes
     * to the superclass. SetupTask2 passes itself for both.
     */
    public CheckSetupStep(SetupTask2 setupTask2, SetupTask2 setupTask22, SetupInfo setupInfo) {
        super(setupTask22, setupInfo);
        this.owner = setupTask2;
    }

    @Override
    public final boolean checkEnvironment() {
        Tracing.SetupStats.mark(298);
        Context context = (Context) this.setupContext.attributes.get("CONTEXT");
        boolean isTrue = ValueUtil.isTrue((Boolean) this.owner.attributes.get("sdk_setup"));
        TaskManager instance;
        if (!isTrue) {
            SetupPhase setupPhase = SetupPhase.CHECK_VERSION;
            instance = TaskManager.getInstance();
            TaskObserver taskObserver = this.callback;
            instance.getClass();
            // The version check is queued only when the owner's setup flag is not set.
            submit(setupPhase, new Callback(2, new Callback(0, this, context), taskObserver), this.callback);
        }
        SetupPhase setupPhase2 = SetupPhase.CHECK_OLD_KERNEL;
        instance = TaskManager.getInstance();
        TaskObserver taskObserver2 = this.callback;
        instance.getClass();
        // The old-kernel check is always queued and receives !isTrue, so it knows whether a
        // version check was queued before it.
        submit(setupPhase2, new Callback(2, new Callback(this, context, !isTrue), taskObserver2), this.callback);
        Tracing.SetupStats.mark(299);
        // Always returns true, because the outcomes arrive through callback rather than through
        // this value.
        return true;
    }

    @Override
    public final void verifyFiles() {
        Tracing.SetupStats.mark(300);
        Context context = (Context) this.setupContext.attributes.get("CONTEXT");
        // With no VERIFY_POLICY, neither check below is queued. With a policy of 40 (8 + 32), both
        // are queued; with 8 alone, only CHECK_SO is.
        Integer num = (Integer) this.setupContext.attributes.get("VERIFY_POLICY");
        Tracing.SetupStats.mark(302);
        Tracing.SetupStats.mark(303);
        TaskManager instance;
        // Policy bit 8 requests verification of the native libraries
        if (num != null && (num.intValue() & 8) != 0) {
            SetupPhase setupPhase = SetupPhase.CHECK_SO;
            instance = TaskManager.getInstance();
            TaskObserver taskObserver = this.callback;
            instance.getClass();
            // The trailing 0 pairs VerifyAction with the native-library phase, and the 1 below
            // pairs it with the pak phase.
            submit(setupPhase, new Callback(2, new VerifyAction(this, context, num, 0), taskObserver), this.callback);
        }
        Tracing.SetupStats.mark(304);
        // Policy bit 32 requests verification of the resource paks
        if (num != null && (num.intValue() & 32) != 0) {
            SetupPhase setupPhase2 = SetupPhase.CHECK_PAK;
            instance = TaskManager.getInstance();
            TaskObserver taskObserver2 = this.callback;
            instance.getClass();
            submit(setupPhase2, new Callback(2, new VerifyAction(this, context, num, 1), taskObserver2), this.callback);
        }
        Tracing.SetupStats.mark(301);
    }
}
