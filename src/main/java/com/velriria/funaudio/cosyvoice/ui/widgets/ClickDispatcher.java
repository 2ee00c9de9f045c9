/*
 * Click listener that runs the wrapped function on every click; kind is stored, but every case,
 * including unknown values, falls through to the same invoke call.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class ClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final Function0<?> action;

    public ClickDispatcher(Function0<?> action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            default:
                this.action.invoke();
        }
    }
}
