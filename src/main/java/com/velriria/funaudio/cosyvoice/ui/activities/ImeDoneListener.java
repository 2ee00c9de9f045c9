/*
 * Submits the symbol in T9SidebarSymbolInputDialog when the keyboard's Done action fires.
 */
package com.velriria.funaudio.cosyvoice.ui.activities;

import android.view.KeyEvent;
import android.widget.TextView;

public final class ImeDoneListener implements TextView.OnEditorActionListener {
    public final T9SidebarSymbolInputDialog dialog;

    public ImeDoneListener(T9SidebarSymbolInputDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // 6 is EditorInfo.IME_ACTION_DONE. Returning false for other actions leaves them to the
        // default handling.
        if (actionId != 6) {
            return false;
        }
        dialog.submitSymbol();
        return true;
    }
}
