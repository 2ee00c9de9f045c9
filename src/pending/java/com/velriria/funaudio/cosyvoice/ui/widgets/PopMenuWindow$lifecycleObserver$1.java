/*
 * Ties a popup's lifetime to a lifecycle owner. When b is called with the owner, it dismisses the
 * popup held in the shared holder and clears the holder's reference. It then passes itself to the
 * owner's lifecycle b method.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import android.util.Log;
import android.widget.PopupWindow;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import popup.PopupHolder;

public final class PopMenuWindow$lifecycleObserver$1 implements DefaultLifecycleObserver {

    public PopMenuWindow$lifecycleObserver$1(PopupHolder holder) {
        this.holder = holder;
    }

    // Dismisses the popup when the owner is destroyed and stops observing.
    @Override
    public final void b(LifecycleOwner owner) {
        Log.d("PopMenuWindow", "lifecycle onDestroy, dismiss popup");
        PopupHolder holder = this.holder;
        Log.d("PopMenuWindow", "dismiss");
        PopupWindow popup = (PopupWindow) holder.popupWindow;
        // Casting null yields null, so a missing popup only skips the dismiss.
        if (popup != null) {
            popup.dismiss();
        }
        // Cleared even when no popup existed, so the holder never keeps a dismissed window.
        holder.popupWindow = null;
        owner.getLifecycle().b(this);
    }

    /**
     * Holds the popup reference, which is read and cleared through it.
     */
    public final PopupHolder holder;
}
