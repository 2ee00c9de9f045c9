/*
 * At class load, builds a table from each axis ordinal to a case number, HORIZONTAL to 1 and
 * VERTICAL to 2. A constant missing at run time is skipped through its own try, and its slot stays
 * 0.
 */
package com.velriria.funaudio.cosyvoice.ui.keyboard;

public abstract class SpaceSwipeAxisSwitchMap {
    public static final int[] $SwitchMap$com$tongyi$funaudio$cosyvoice$ui$keyboard$SpaceKeySwipeHandler$Axis;

    static {
        int[] iArr = new int[SpaceKeySwipeHandler$Axis.values().length];
        try {
            iArr[SpaceKeySwipeHandler$Axis.HORIZONTAL.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr[SpaceKeySwipeHandler$Axis.VERTICAL.ordinal()] = 2;
        } catch (NoSuchFieldError unused2) {
        }
        $SwitchMap$com$tongyi$funaudio$cosyvoice$ui$keyboard$SpaceKeySwipeHandler$Axis = iArr;
    }
}
