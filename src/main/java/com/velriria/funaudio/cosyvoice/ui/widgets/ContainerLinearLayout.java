/*
 * A plain LinearLayout subclass with only a Context constructor, so it is built in code.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import android.content.Context;
import android.widget.LinearLayout;

public final class ContainerLinearLayout extends LinearLayout {
    public ContainerLinearLayout(Context context) {
        super(context);
    }
}
