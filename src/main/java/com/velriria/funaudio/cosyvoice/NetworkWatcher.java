package com.velriria.funaudio.cosyvoice;

import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Network connectivity watcher: hides the offline notice once the network is available again.
 */
public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final FunAudioInputMethodService service;

    public NetworkWatcher(FunAudioInputMethodService service) {
        this.service = service;
    }

    @Override
    public void onAvailable(Network network) {
        // Network callbacks arrive off the main thread, so hiding the offline toast is posted to
        // the main handler.
        service.mainHandler.post(new DeferredAction2(6, this));
    }
}
