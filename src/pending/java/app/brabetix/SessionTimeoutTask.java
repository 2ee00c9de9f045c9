/*
 * Fires a get-session timeout at most once. The first run removes the callback from the session
 * request's callbacks while holding that list's lock, then calls onTimeout.
 */
package app.brabetix;

import java.util.concurrent.atomic.AtomicBoolean;

import util.Logger;

public final class SessionTimeoutTask implements Runnable {
    public FragmentCallback callback;
    public final AtomicBoolean done;
    public final Session sessionRequest;

    public SessionTimeoutTask(Session session, FragmentCallback fragmentCallback) {
        this.sessionRequest = session;
        this.callback = null;
        this.done = new AtomicBoolean(false);
        this.callback = fragmentCallback;
    }

    @Override
    public final void run() {
        // compareAndSet turns a repeated or racing run into a no-op, as does any other code that
        // sets done first.
        if (this.done.compareAndSet(false, true)) {
            Logger.info("awcn.SessionRequest", "get session timeout", null, new Object[0]);
            synchronized (this.sessionRequest.callbacks) {
                this.sessionRequest.callbacks.remove(this.callback);
            }
            this.callback.onTimeout();
        }
    }
}
