/*
 * Wraps a Provider and an action code as a Runnable so the call can be posted or scheduled. Action
 * codes 0, 1 and any other code each call invoke on the target once, so the code does not change
 * what run does.
 */
package com.velriria.funaudio.cosyvoice;

import callbacks.Provider;

/** Calls {@link Provider#invoke()}; every action code does the same. */
public final class ControllerActionRunnable implements Runnable {
    public final int action;
    public final Provider target;

    public ControllerActionRunnable(Provider target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public void run() {
        switch (this.action) {
            case 0:
                {
                    this.target.invoke();
                    return;
                }
            case 1:
                {
                    this.target.invoke();
                    return;
                }
            default:
                {
                    this.target.invoke();
                    return;
                }
        }
    }
}
