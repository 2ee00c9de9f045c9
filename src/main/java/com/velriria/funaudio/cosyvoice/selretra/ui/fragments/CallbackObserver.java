/*
 * Wraps a single-argument function as a LiveData Observer, forwarding each changed value to it and
 * taking its identity from that function. Every kind runs the same call; a kind outside 0 to 2
 * also requires the delegate to be an EquityCallbackRouter, since that branch casts it. Because
 * equals and hashCode both come from the delegate, two wrappers around the same function match
 * wherever observers are compared, whatever their kinds.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import androidx.lifecycle.Observer;

import com.velriria.funaudio.cosyvoice.equity.EquityCallbackRouter;

import functions.UnaryFunction;

public final class CallbackObserver implements Observer {

    public final UnaryFunction delegate;

    /**
     * Chooses the switch branch in every method; kinds 0, 1 and 2 behave alike, and any other
     * value takes the cast branch.
     */
    public final int kind;

    public CallbackObserver(UnaryFunction delegate, int kind) {
        this.kind = kind;
        this.delegate = delegate;
    }

    @Override
    public final void onChanged(Object obj) {
        // The value is passed through unchanged, including null.
        switch (this.kind) {
            case 0:
                this.delegate.invoke(obj);
                return;
            case 1:
                this.delegate.invoke(obj);
                return;
            case 2:
                this.delegate.invoke(obj);
                return;
            default:
                ((EquityCallbackRouter) this.delegate).invoke(obj);
                return;
        }
    }

    /**
     * Gives other instances access to the wrapped function so equals can compare delegates across
     * wrappers.
     */
    public final UnaryFunction getFunctionDelegate() {
        switch (this.kind) {
            case 0:
                return this.delegate;
            case 1:
                return this.delegate;
            case 2:
                return this.delegate;
            default:
                return (EquityCallbackRouter) this.delegate;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        switch (this.kind) {
            case 0:
                // The Observer test is implied by the CallbackObserver test; a non-matching type
                // or null yields false.
                if ((obj instanceof Observer) && (obj instanceof CallbackObserver)) {
                    return this.delegate.equals(((CallbackObserver) obj).getFunctionDelegate());
                }
                return false;
            case 1:
                if ((obj instanceof Observer) && (obj instanceof CallbackObserver)) {
                    return this.delegate.equals(((CallbackObserver) obj).getFunctionDelegate());
                }
                return false;
            case 2:
                if ((obj instanceof Observer) && (obj instanceof CallbackObserver)) {
                    return this.delegate.equals(((CallbackObserver) obj).getFunctionDelegate());
                }
                return false;
            default:
                if ((obj instanceof Observer) && (obj instanceof CallbackObserver)) {
                    EquityCallbackRouter equityCallbackRouter = (EquityCallbackRouter) this.delegate;
                    return equityCallbackRouter.equals(((CallbackObserver) obj).getFunctionDelegate());
                }
                return false;
        }
    }

    @Override
    public final int hashCode() {
        switch (this.kind) {
            case 0:
                return this.delegate.hashCode();
            case 1:
                return this.delegate.hashCode();
            case 2:
                return this.delegate.hashCode();
            default:
                return ((EquityCallbackRouter) this.delegate).hashCode();
        }
    }
}
