package com.velriria.funaudio.cosyvoice.ui.widgets;

/** Generic deferred runnable for the keyboard container; the kind selects the operation. */
public final class KeyboardDeferredRunnable implements Runnable {
    public final int kind;
    public final KeyboardContainerView owner;

    public KeyboardDeferredRunnable(KeyboardContainerView owner, int kind) {
        this.owner = owner; this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Kind 0 updates the bubble now; other kinds go through the static helper.
            case 0: owner.updateBackspaceBubble(); return;
            default: KeyboardContainerView.postBackspaceBubbleUpdate(owner); return;
        }
    }
}
