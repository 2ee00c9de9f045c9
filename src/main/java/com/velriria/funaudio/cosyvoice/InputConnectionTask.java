/*
 * Runs one editor action on a TextEditor's InputConnection, chosen by kind. Kind 0 moves the caret
 * horizontally by amount characters, kind 1 performs editor action amount, and any other kind
 * moves vertically by sending up or down arrow presses. Every branch returns without effect when
 * no connection is available, so amount is a character offset, an action id or a line count
 * depending on kind.
 */
package com.velriria.funaudio.cosyvoice;

import android.view.KeyEvent;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import app.input.TextEditor;

public final class InputConnectionTask implements Runnable {
    public final TextEditor controller;
    public final int amount;
    public final int kind;

    public InputConnectionTask(TextEditor controller, int amount, int kind) {
        this.kind = kind;
        this.controller = controller;
        this.amount = amount;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                TextEditor c7 = this.controller;
                // A negative selection end means no known caret position, so nothing moves.
                int end = c7.getSelectionEnd();
                if (end < 0) {
                    return;
                }
                InputConnection conn = c7.getInputConnection();
                if (conn == null) {
                    return;
                }
                // The length defaults to Integer.MAX_VALUE, so only the lower bound applies when
                // the text cannot be fetched. Any failure while fetching it is swallowed.
                int txtLen = Integer.MAX_VALUE;
                try {
                    ExtractedText extracted = conn.getExtractedText(new ExtractedTextRequest(), 0);
                    if (extracted != null) {
                        CharSequence text = extracted.text;
                        if (text != null) {
                            txtLen = text.length();
                        }
                    }
                } catch (Throwable ignored) {
                }
                // Clamps end + amount into 0..length. With end 5 and amount -8 the target is 0;
                // with end 5, amount 10 and length 12 it is 12. Passing equal start and end
                // collapses any selection to a caret.
                int target = Math.max(0, Math.min(end + this.amount, txtLen));
                conn.setSelection(target, target);
                return;
            }
            case 1: {
                InputConnection conn = this.controller.getInputConnection();
                if (conn != null) {
                    // Here amount is passed straight through as the editor action id.
                    conn.performEditorAction(this.amount);
                    return;
                }
                return;
            }
            default: {
                TextEditor controller = this.controller;
                InputConnection conn = controller.getInputConnection();
                if (conn != null) {
                    int delta = this.amount;
                    if (delta != 0) {
                        // 19=方向键上，20=方向键下，最多 32 步
                        int keyCode = delta < 0 ? 19 : 20;
                        // At most 32 presses are sent per call, so an amount of -50 gives 32 up
                        // presses.
                        int steps = Math.min(Math.abs(delta), 32);
                        for (int i = 0; i < steps; i++) {
                            // The selection end is re-read before each press so the loop stops at
                            // the text edges. Up stops at offset 0, and down stops at the text
                            // length when that length is known, meaning non-negative.
                            int selEnd = controller.getSelectionEnd();
                            if (keyCode == 19) {
                                if (selEnd == 0) {
                                    return;
                                }
                            } else {
                                int textLen = controller.getTextLength();
                                if (textLen >= 0 && selEnd >= textLen) {
                                    return;
                                }
                            }
                            conn.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                            conn.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
                        }
                        return;
                    }
                    return;
                }
                return;
            }
        }
    }
}
