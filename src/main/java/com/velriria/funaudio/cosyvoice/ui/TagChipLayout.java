/*
 * A plain LinearLayout that serves as a selectable chip, such as the account deletion reasons.
 */
package com.velriria.funaudio.cosyvoice.ui;

import android.content.Context;
import android.widget.LinearLayout;

public final class TagChipLayout extends LinearLayout{
    public TagChipLayout(Context context){
        super(context);
    }
}
