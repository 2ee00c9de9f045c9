package com.velriria.funaudio.cosyvoice.ui.widgets;

import androidx.lifecycle.LifecycleOwner;

import com.velriria.funaudio.cosyvoice.tools.Logger;

/**
 * Dismisses the popup when its lifecycle owner is destroyed, so it does not outlive its host.
 */
public final class PopupMenuPanel$lifecycleObserver$1 implements androidx.lifecycle.e_2 {
    public final PopupMenuPanel panel;

    public PopupMenuPanel$lifecycleObserver$1(PopupMenuPanel popupMenuPanel) {
        this.panel = popupMenuPanel;
    }

    @Override
    public final void b(LifecycleOwner owner) {
        Logger.INSTANCE.d("PopupMenuPanel", "lifecycle onDestroy, dismiss popup");
        this.panel.dismiss();
    }
}
