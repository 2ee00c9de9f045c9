/*
 * Forwards Android network availability changes to native code. Each onAvailable or onLost call
 * logs the network, then passes the stored native pointer to the matching native method; the
 * network itself is not passed.
 */
package com.velriria.funaudio.cosyvoice;

import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

public class NetworkReachabilityCallback extends ConnectivityManager.NetworkCallback {
    private static final String TAG = "NetworkReachability";

    /**
     * Opaque handle, passed unchanged to both native calls; this class never reads or frees it.
     */
    private final long nativePtr;

    public NetworkReachabilityCallback(long nativePtr) {
        this.nativePtr = nativePtr;
    }

    @Override
    public void onAvailable(Network network) {
        Log.d(TAG, "onAvailable: network=" + network);
        nativeOnAvailable(nativePtr);
    }

    @Override
    public void onLost(Network network) {
        Log.d(TAG, "onLost: network=" + network);
        nativeOnLost(nativePtr);
    }

    private native void nativeOnAvailable(long nativePtr);

    private native void nativeOnLost(long nativePtr);
}
