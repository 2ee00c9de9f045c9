package com.uc.webview.export.internal.setup;

import android.webkit.ValueCallback;

import java.util.concurrent.Future;

public final class TaskInfo {

    public Future future;
    public ValueCallback callback;
    public SetupPhase type;
    /**
     * The result stays -2 while pending; status goes -1, 1, 2 only for tasks run inline.
     */
    public volatile Object result;
    public volatile int status;
    public int policy;

    @Override
    public final String toString() {
        String str = "Task name: %s, policy: %d, status: %d, result: %s, future: %s";
        Object[] objArr = new Object[5];
        // type must be set before toString is called, or it throws NullPointerException.
        objArr[0] = type.toString();
        objArr[1] = Integer.valueOf(policy);
        objArr[2] = Integer.valueOf(status);
        objArr[3] = result;
        objArr[4] = future != null ? future.toString() : "";
        return String.format(str, objArr);
    }
}
