/*
 * Adapts a Boolean-result callback: each call hands the result, together with the stored tracker,
 * argument and action, to the owner's host service as an UploadTask.
 */
package com.velriria.funaudio.cosyvoice;

public final class BooleanResultAdapter implements kotlin.jvm.functions.Function1<Object, Object> {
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
        // The input must be a Boolean; anything else throws ClassCastException, and null throws
        // NullPointerException when unboxed.
        boolean success = ((Boolean) obj).booleanValue();
        ServerLatencyService host = this.owner.getHostRef().getValue();
        Object argument = this.argument;
        ServiceTaskAction target = this.callback;
        ServerLatencyTracker tracker = this.target;
        host.post(new UploadTask(target, tracker, argument, success));
        return kotlin.Unit.INSTANCE;
    }
}
