/*
 * At class load, builds a table from each DeleteKeyActionPopup.Direction ordinal to a small case
 * number, UP to 1 and DOWN to 2, so a switch can branch on a direction through this array.
 */
package com.velriria.funaudio.cosyvoice.ui.keyboard;

public abstract class KeyActionSwitchMaps {
    public static final int[] $SwitchMap$com$tongyi$funaudio$cosyvoice$ui$keyboard$DeleteKeyActionPopup$Direction;

    static {
        // The array is sized by values().length, so any direction given no mapping below keeps the
        // value 0.
        int[] iArr = new int[DeleteKeyActionPopup.Direction.values().length];
        // Each assignment has its own try, so a constant missing at run time raises
        // NoSuchFieldError, which is swallowed, and leaves only that slot at 0 while the others
        // are still filled.
        try {
            iArr[DeleteKeyActionPopup.Direction.UP.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr[DeleteKeyActionPopup.Direction.DOWN.ordinal()] = 2;
        } catch (NoSuchFieldError unused2) {
        }
        $SwitchMap$com$tongyi$funaudio$cosyvoice$ui$keyboard$DeleteKeyActionPopup$Direction = iArr;
        // The mode mapping is built but not kept in a field.
        int[] modeArr = new int[DeleteKeySwipeHandler.Mode.values().length];
        try {
            modeArr[DeleteKeySwipeHandler.Mode.WAIT.ordinal()] = 1;
        } catch (NoSuchFieldError unused3) {
        }
        try {
            modeArr[DeleteKeySwipeHandler.Mode.PAN_UP.ordinal()] = 2;
        } catch (NoSuchFieldError unused4) {
        }
        try {
            modeArr[DeleteKeySwipeHandler.Mode.PAN_DOWN.ordinal()] = 3;
        } catch (NoSuchFieldError unused5) {
        }
        try {
            modeArr[DeleteKeySwipeHandler.Mode.LONG_PRESS.ordinal()] = 4;
        } catch (NoSuchFieldError unused6) {
        }
        try {
            modeArr[DeleteKeySwipeHandler.Mode.PAN_NOOP.ordinal()] = 5;
        } catch (NoSuchFieldError unused7) {
        }
    }
}
