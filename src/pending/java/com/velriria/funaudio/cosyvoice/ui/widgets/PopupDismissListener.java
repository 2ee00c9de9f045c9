/*
 * Tidies a PopupMenuPanel when its popup is dismissed. It drops the window reference, passes the
 * panel's observer to the owner lifecycle's b method, and then runs the host task if one is set.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import android.widget.PopupWindow;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.velriria.funaudio.cosyvoice.ui.fragments.FragmentActionTask;

public final class PopupDismissListener implements PopupWindow.OnDismissListener {
    public final PopupMenuPanel panel;

    public PopupDismissListener(PopupMenuPanel popupMenuPanel) {
        this.panel = popupMenuPanel;
    }

    @Override
    public final void onDismiss() {
        // Cleared first, so code reached from host.execute at the end already sees no popup
        // window.
        this.panel.popupWindow = null;
        LifecycleOwner lifecycleOwner = this.panel.lifecycleOwner;
        if (lifecycleOwner != null) {
            Lifecycle lifecycle = lifecycleOwner.getLifecycle();
            if (lifecycle != null) {
                lifecycle.b(this.panel.lifecycleObserver);
            }
        }
        FragmentActionTask host = this.panel.host;
        if (host != null) {
            host.execute();
        }
    }
}
