/*
 * Commits one fixed string through the editor's current InputConnection when run, and does nothing
 * if no connection is available at that moment.
 */
package com.velriria.funaudio.cosyvoice;

import android.view.inputmethod.InputConnection;

import app.input.TextEditor;

/**
 * 文本提交 Runnable —— 通过当前输入连接提交文本。
 */
public final class CommitTextRunnable implements Runnable {
    public final int mode;
    public final TextEditor inputHolder;
    public final String text;

    public CommitTextRunnable(TextEditor inputHolder, String text, int mode) {
        this.mode = mode;
        this.inputHolder = inputHolder;
        this.text = text;
    }

    @Override
    public final void run() {
        // Every mode value reaches the same commit; a newCursorPosition of 1 puts the cursor just
        // after the inserted text.
        switch (mode) {
            case 0: {
                // The connection is fetched when the runnable runs, not when it is built, so it
                // uses whichever connection is current then.
                InputConnection ic2 = inputHolder.getInputConnection();
                if (ic2 != null) {
                    ic2.commitText(text, 1);
                }
                break;
            }
            default: {
                InputConnection ic = inputHolder.getInputConnection();
                if (ic != null) {
                    ic.commitText(text, 1);
                }
                break;
            }
        }
    }
}
