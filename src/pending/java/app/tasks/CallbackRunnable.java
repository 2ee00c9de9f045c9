package app.tasks;

/**
 * Runs the wrapped callback; every kind value takes the same path, so kind does not change
 * behavior.
 */
public final class CallbackRunnable implements Runnable {
    public final int kind;
    public final callbacks.ActionCallback callback;

    public CallbackRunnable(callbacks.ActionCallback actionCallback, int i) {
        this.kind = i;
        this.callback = actionCallback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                this.callback.execute();
                break;
            case 1:
                this.callback.execute();
                break;
            default:
                this.callback.execute();
                break;
        }
    }
}
