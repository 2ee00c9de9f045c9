/*
 * Kind 0 clears the shortcut bar's copied flag, forgets its pending hide task and asks it to lay
 * out again. Any other kind does nothing.
 */
package com.velriria.funaudio.cosyvoice;

/**
 * A task posted for the shortcut bar; the kind selects it. Kind 0 hides the copied chip.
 */
public final class DispatchTask implements Runnable {
    public final ShortcutBar target;
    public final int kind;

    public DispatchTask(ShortcutBar target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            target.copiedToastVisible = false;
            target.hideRunnable = null;
            target.refreshLayout();
        }
    }
}
