/*
 * Asks the EditText's ancestors to scroll its whole bounds onscreen, allowing an animated scroll;
 * both kinds do the same.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import android.graphics.Rect;
import android.widget.EditText;

public final class RequestVisibleRunnable implements Runnable {

    public final EditText editText;

    public final int kind;

    public RequestVisibleRunnable(EditText editText, int kind) {
        this.kind = kind;
        this.editText = editText;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                EditText editText = this.editText;
                // Width and height are read when the runnable runs, so posting it after layout
                // uses the settled size; the rect is in the view's own coordinates.
                editText.requestRectangleOnScreen(new Rect(0, 0, editText.getWidth(), editText.getHeight()), false);
                break;
            default:
                EditText editText2 = this.editText;
                editText2.requestRectangleOnScreen(new Rect(0, 0, editText2.getWidth(), editText2.getHeight()), false);
                break;
        }
    }
}
