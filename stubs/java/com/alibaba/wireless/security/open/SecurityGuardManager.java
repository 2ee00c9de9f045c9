// Stand-in for the security guard SDK's SecurityGuardManager: only the members this app calls.
package com.alibaba.wireless.security.open;

import android.content.Context;

public class SecurityGuardManager {
    private static volatile SecurityGuardManager instance;

    private final StaticDataStoreComponent staticDataStoreComp = new StaticDataStoreComponent();

    private SecurityGuardManager() {
    }

    public static SecurityGuardManager getInstance(Context context) {
        SecurityGuardManager result = instance;
        if (result == null) {
            synchronized (SecurityGuardManager.class) {
                result = instance;
                if (result == null) {
                    result = new SecurityGuardManager();
                    instance = result;
                }
            }
        }
        return result;
    }

    public StaticDataStoreComponent getStaticDataStoreComp() {
        return staticDataStoreComp;
    }
}
