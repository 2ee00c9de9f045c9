/*
 * Shared Handler bound to the main looper, used to post work to the UI thread.
 */
package com.velriria.funaudio.cosyvoice;

import android.os.Handler;
import android.os.Looper;

public abstract class MainThread {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
}
