/*
 * Zero-argument supplier over the hot-words fragment: index 0 returns the selected preset and any
 * other index returns the selected style key, both read at call time rather than at construction.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments;

import kotlin.jvm.functions.Function0;

public final class ProviderCallback implements Function0<Object> {
    public final int index;
    public final HotWordsFragment fragment;

    public ProviderCallback(HotWordsFragment fragment, int index) {
        this.index = index;
        this.fragment = fragment;
    }

    @Override
    public final Object invoke() {
        switch (this.index) {
            case 0:
                return this.fragment.getSelectedPreset();
            default:
                return this.fragment.getSelectedStyleKey();
        }
    }
}
