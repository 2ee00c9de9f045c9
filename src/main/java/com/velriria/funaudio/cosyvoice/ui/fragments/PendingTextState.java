package com.velriria.funaudio.cosyvoice.ui.fragments;

public final class PendingTextState {
    public String text;
    public boolean pending;

    public PendingTextState() {
    }

    public PendingTextState(String text, boolean pending) {
        this.text = text;
        this.pending = pending;
    }

    /** Data changed while a page was loading: a full reload is queued for when loading settles. */
    public void markInvalidatedWhileLoading() {
        this.pending = true;
    }

    /**
     * Buffered text wins unless replaceOnNext is set, then a pending clear is returned, and with
     * neither it returns null; each call consumes what it returns.
     */
    public FragmentUtils consumePending(boolean replaceOnNext) {
        String t = this.text;
        if (t != null && !replaceOnNext) {
            this.text = null;
            // pending is reset too, so a text that has been taken is not followed by a clear.
            this.pending = false;
            return new DateKey(t);
        }
        if (this.pending) {
            this.pending = false;
            return ClearState.INSTANCE;
        }
        return null;
    }
}
