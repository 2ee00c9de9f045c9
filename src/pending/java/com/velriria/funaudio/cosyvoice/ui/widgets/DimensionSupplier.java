/*
 * Supplies one sound-wave dimension in pixels from the owner's context, picked by kind: 0 is the
 * default width, 1 the minimum diameter, 2 the maximum diameter, and anything else the bottom
 * offset. Values come from getDimensionPixelSize, so they are whole pixels, and they are read when
 * invoke runs rather than when the supplier is built.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import callbacks.Action;
import com.velriria.funaudio.cosyvoice.R;

public final class DimensionSupplier implements Action {

    public final int kind;

    public final VoiceButtonHelper owner;

    public DimensionSupplier(VoiceButtonHelper owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return Integer.valueOf(this.owner.context.getResources().getDimensionPixelSize(R.dimen.sound_wave_default_w));
            case 1:
                return Integer.valueOf(this.owner.context.getResources().getDimensionPixelSize(R.dimen.sound_wave_min_diameter));
            case 2:
                return Integer.valueOf(this.owner.context.getResources().getDimensionPixelSize(R.dimen.sound_wave_max_diameter));
            default:
                return Integer.valueOf(this.owner.context.getResources().getDimensionPixelSize(R.dimen.sound_wave_bottom));
        }
    }
}
