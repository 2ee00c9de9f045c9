/*
 * Lookup table that gives the first two VoiceButtonHelper$Axis ordinals the case numbers 1 and 2;
 * it is sized to the enum's constant count, so any further ordinal reads as 0.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

public abstract class AxisSwitchMap {
    public static final int[] $SwitchMap$com$tongyi$funaudio$cosyvoice$ui$widgets$VoiceButtonHelper$Axis;

    static {
        int[] is = new int[VoiceButtonHelper$Axis.values().length];
        try {
            is[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is[1] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$tongyi$funaudio$cosyvoice$ui$widgets$VoiceButtonHelper$Axis = is;
    }
}
