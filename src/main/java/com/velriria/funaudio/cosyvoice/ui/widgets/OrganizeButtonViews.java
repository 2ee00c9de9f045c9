/*
 * Groups the organize button's views so callers can update its icon, label and progress together;
 * ResultSwitchBar builds it from its binding, and the fields are final.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/** The result page's smart-organize button: its root, icon, label and the progress shown while pending. */
public final class OrganizeButtonViews {
    public final View root;
    public final ImageView icon;
    public final TextView label;
    public final View progress;

    public OrganizeButtonViews(View root, ImageView icon, TextView label, View progress) {
        this.root = root;
        this.icon = icon;
        this.label = label;
        this.progress = progress;
    }
}
