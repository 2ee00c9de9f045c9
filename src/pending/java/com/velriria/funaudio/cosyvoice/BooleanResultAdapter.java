package com.velriria.funaudio.cosyvoice;

import callback.PanelListener;

/**
 * Moves a boolean result onto the owner's timeout host, so delivery happens on that host and not
 * on the caller's thread.
 */
public final class BooleanResultAdapter implements functions.ValueCallback2 {
    public final ServerLatencyTracker owner;
    public final ServerLatencyTracker target;
    public final Object argument;
    public final ServiceTaskAction callback;

    public BooleanResultAdapter(ServerLatencyTracker log, ServerLatencyTracker macro, Object argument, ServiceTaskAction target) {
        this.owner = log;
        this.target = macro;
        this.argument = argument;
        this.callback = target;
    }

    @Override
    public final Object invoke(Object obj) {
        // The value passed in must be a non-null Boolean, or this unboxing throws.
        boolean success = ((Boolean) obj).booleanValue();
        PanelListener host = this.owner.timeoutHost;
        Object argument = this.argument;
        ServiceTaskAction target = this.callback;
        ServerLatencyTracker tracker = this.target;
        host.post(new ResultDeliveryTask(target, tracker, argument, success));
        return kotlin.g_2.a;
    }
}
