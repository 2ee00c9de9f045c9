/*
 * Runnable that calls the stored Kotlin function when run and drops the function's return value.
 */
package app.tasks;

public final class CallbackRunnable implements Runnable {
    public final int kind;
    public final kotlin.jvm.functions.Function0<?> callback;

    public CallbackRunnable(kotlin.jvm.functions.Function0<?> actionCallback, int i) {
        this.kind = i;
        this.callback = actionCallback;
    }

    @Override
    public final void run() {
        // Every kind, including values outside 0 and 1, makes the same call, so kind has no effect
        // on behaviour here.
        switch (kind) {
            case 0:
                this.callback.invoke();
                break;
            case 1:
                this.callback.invoke();
                break;
            default:
                this.callback.invoke();
                break;
        }
    }
}
