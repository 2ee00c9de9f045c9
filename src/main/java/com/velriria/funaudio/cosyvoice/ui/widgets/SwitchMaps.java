/*
 * Static lookup tables that turn an enum constant's ordinal into a small case number, so a switch
 * can branch on plain ints: ordinal 0 becomes 1, ordinal 1 becomes 2, and so on. Each table is
 * sized from the enum's values() count, and the one for DeleteKeyActionPopup.Direction is
 * published through the public field.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import com.velriria.funaudio.cosyvoice.ui.keyboard.DeleteKeyActionPopup;

public abstract class SwitchMaps {
    public static final int[] $SwitchMap$com$tongyi$funaudio$cosyvoice$ui$keyboard$DeleteKeyActionPopup$Direction;

    static {
        int[] is = new int[DeleteKeyActionPopup.Direction.values().length];
        try {
            is[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is[1] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$tongyi$funaudio$cosyvoice$ui$keyboard$DeleteKeyActionPopup$Direction = is;
        int[] is1 = new int[FanMenuDeleteGesture.Mode.values().length];
        try {
            is1[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is1[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is1[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            is1[3] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            is1[4] = 5;
        } catch (NoSuchFieldError e) {}
    }
}
