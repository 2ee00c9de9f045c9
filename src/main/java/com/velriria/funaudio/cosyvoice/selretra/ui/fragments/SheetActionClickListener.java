package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import android.view.View;

import com.velriria.funaudio.cosyvoice.selretra.models.SelreTraAnnotation;

/**
 * Kind selects the action: 0 reports an annotation, 1 toggles display mode, 2 picks a language,
 * any other kind reveals and focuses an editor.
 * Build copy: kind 0, the marker sheet's locate; the translation sheet's kinds and the editor
 * reveal stay in the whole file in src/pending.
 */
public final class SheetActionClickListener implements View.OnClickListener {

    public final Object argument;

    public final Object target;

    public final int kind;

    public SheetActionClickListener(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            default:
                ((MarkerCallback) this.target).invoke((SelreTraAnnotation) this.argument);
                break;
        }
    }
}
