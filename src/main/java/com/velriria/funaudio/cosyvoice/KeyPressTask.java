/*
 * Sends a single key action through a TextEditor's InputConnection. Each key is sent as a down
 * event followed by an up event, making one full press. Kinds 0 and the default return without
 * effect when no connection exists. Kind 1 consults the input session's composition before it
 * looks for a connection.
 */
package com.velriria.funaudio.cosyvoice;

import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

import app.input.TextEditor;

/**
 * Key action chosen by kind: 0 sends delete, 1 deletes from the composition, else the selection or
 * one character, others send Enter.
 */
public final class KeyPressTask implements Runnable {
    public final TextEditor controller;
    public final int kind;

    public KeyPressTask(TextEditor controller, int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                InputConnection conn = this.controller.getInputConnection();
                if (conn != null) {
                    conn.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    conn.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                    return;
                }
                return;
            }
            case 1: {
                // While the engine composes, the delete acts on its composition, as the keyboard's does.
                InputController session = ((ImeCallbackAdapter) this.controller.service).ime.inputSession;
                // Because this check comes before the connection is fetched, a composition is
                // still edited when getInputConnection returns null.
                if (session.delegate.hasComposition()) {
                    session.handleDelete();
                    return;
                }
                InputConnection conn = this.controller.getInputConnection();
                if (conn == null) {
                    return;
                }
                // A non-empty selection is removed in one step by committing empty text in its
                // place, with no key press sent.
                CharSequence selected = conn.getSelectedText(0);
                if (selected != null && selected.length() > 0) {
                    conn.commitText("", 0);
                    return;
                } else {
                    // 67 is the same DEL key code that kind 0 sends.
                    conn.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 67));
                    conn.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 67));
                    return;
                }
            }
            default: {
                InputConnection conn = this.controller.getInputConnection();
                if (conn != null) {
                    conn.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                    conn.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
                    return;
                }
                return;
            }
        }
    }
}
