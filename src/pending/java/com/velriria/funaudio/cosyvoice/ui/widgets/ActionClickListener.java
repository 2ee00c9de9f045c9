/*
 * Click listener in which both kind branches call handler.handleAction(), so every click runs the
 * same action; kind is stored but does not change behavior.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import android.view.View;

/**
 * 操作点击监听器
 */
public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final ActionHandler handler;

    public ActionClickListener(ActionHandler handler, int kind) {
        this.kind = kind;
        this.handler = handler;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                handler.handleAction();
                return;
            default:
                handler.handleAction();
                return;
        }
    }
}
