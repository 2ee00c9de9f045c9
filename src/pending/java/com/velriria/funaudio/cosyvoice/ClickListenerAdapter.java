/*
 * Long-press listener whose constructor picks one of two modes and stores two untyped objects that
 * onLongClick casts back. Mode 0 holds a candidate bar and a phrase and always consumes the press,
 * even when the bar has no secondary row. Mode 1 holds a web view wrapper and its listener and
 * returns whatever that listener returns, or false when there is none.
 */
package com.velriria.funaudio.cosyvoice;

import android.view.View;

/**
 * 长按监听器。
 *
 * <ul>
 *   <li>候选栏词条 → 把词交给输入法服务处理</li>
 *   <li>WebView → 转发给原长按监听器</li>
 * </ul>
 */
public final class ClickListenerAdapter implements View.OnLongClickListener {
    // ---- member ----
    public final int kind;
    public final Object primary;
    public final Object secondary;

    public ClickListenerAdapter(CandidateBarController candidateBar, String phrase, int index) {
        kind = 0;
        this.primary = candidateBar;
        this.secondary = phrase;
    }

    public ClickListenerAdapter(com.uc.webview.export.y_2 owner, android.view.View.OnLongClickListener listener) {
        kind = 1;
        this.primary = owner;
        this.secondary = listener;
    }

    @Override
    public boolean onLongClick(View v) {
        Object owner = primary;
        Object payload = secondary;
        switch (kind) {
            case 0: {
                ImeCallbackAdapter callback = ((CandidateBarController) owner).secondaryRow;
                if (callback == null) return true;
                String phrase = (String) payload;
                // A single space is kept as is instead of being trimmed to empty, while " hi "
                // becomes "hi".
                String word = !" ".equalsIgnoreCase(phrase) ? phrase.trim() : " ";
                callback.ime.addHotwordFromLongPress(word);
                return true;
            }
            default: {
                android.view.View.OnLongClickListener lis = (android.view.View.OnLongClickListener) payload;
                // A feature flag decides whether the wrapped listener receives the wrapper object
                // or the view that got the event.
                return lis != null
                        ? (com.uc.webview.export.internal.utility.e_2.c().i("enable_webview_listener_standardization")
                            ? lis.onLongClick((com.uc.webview.export.y_2) owner)
                            : lis.onLongClick(v))
                        : false;
            }
        }
    }
}
