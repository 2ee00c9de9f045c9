package com.velriria.funaudio.cosyvoice.ui.fragments;

import callbacks.ActionCallback;

/**
 * Supplies the current style, with index 0 for the preset and any other value for the custom
 * style.
 */
public final class ProviderCallback implements ActionCallback {
    public final int index;
    public final HotWordsFragment fragment;

    public ProviderCallback(HotWordsFragment fragment, int index) {
        this.index = index;
        this.fragment = fragment;
    }

    @Override
    public final Object execute() {
        switch (this.index) {
            case 0:
                return this.fragment.currentStylePreset();
            default:
                return this.fragment.currentCustomStyle();
        }
    }
}
