// Stand-in for the crash SDK's CrashApi: only the members this app calls; it records what it is given.
package com.uc.crashsdk.export;

import android.content.Context;
import android.os.Bundle;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class CrashApi {
    private static volatile CrashApi instance;

    private final Context context;
    private final String appId;
    private final boolean debug;
    private final Bundle config;
    private final Map<String, String> headerInfos = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile boolean foreground;

    private CrashApi(Context context, String appId, boolean debug, Bundle config) {
        this.context = context;
        this.appId = appId;
        this.debug = debug;
        this.config = config;
    }

    /** Creates the process's instance once; later calls return the same one. */
    public static CrashApi createInstanceEx(Context context, String appId, boolean debug, Bundle config) {
        synchronized (CrashApi.class) {
            if (instance == null) {
                instance = new CrashApi(context, appId, debug, config);
            }
            return instance;
        }
    }

    public void addHeaderInfo(String key, String value) {
        headerInfos.put(key, value);
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    /** 0: no previous crash is recorded in this build. */
    public int getLastExitType() {
        return 0;
    }
}
