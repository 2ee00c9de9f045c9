/*
 * Function object that passes UpdateType.NONE and a null second argument to a BiCallback when
 * invoked, then returns Unit.
 */
package app.tasks;

import com.velriria.funaudio.cosyvoice.update.UpdateType;

import kotlin.Unit;

public final class NoUpdateResultTask implements kotlin.jvm.functions.Function0<Object> {
    public final int kind;
    public final callbacks.BiCallback callback;

    public NoUpdateResultTask(callbacks.BiCallback callback, int i) {
        this.kind = i;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        // All kinds behave the same. UpdateCheckCallback uses kinds 0 to 4 to mark where a check
        // ended without an update: failed fetch, unparsable policy, platform mismatch, a skipped
        // version, and an exception.
        switch (kind) {
            case 0: {
                UpdateType updateType = UpdateType.NONE;
                this.callback.invoke(updateType, null);
                break;
            }
            case 1: {
                UpdateType updateType = UpdateType.NONE;
                this.callback.invoke(updateType, null);
                break;
            }
            case 2: {
                UpdateType updateType = UpdateType.NONE;
                this.callback.invoke(updateType, null);
                break;
            }
            case 3: {
                UpdateType updateType = UpdateType.NONE;
                this.callback.invoke(updateType, null);
                break;
            }
            default:
                UpdateType updateType = UpdateType.NONE;
                this.callback.invoke(updateType, null);
        }
        return Unit.INSTANCE;
    }
}
