// Stand-in for the UT SDK's UTDevice: only the members this app calls.
package com.ut.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UTDevice {
    private static final String PREFS = "ut_device";
    private static final String KEY_UTDID = "utdid";

    private static volatile String utdid;

    /** A random id made on first use and kept in SharedPreferences from then on. */
    public static String getUtdid(Context context) {
        String cached = utdid;
        if (cached != null) {
            return cached;
        }
        synchronized (UTDevice.class) {
            if (utdid == null) {
                SharedPreferences prefs = context.getApplicationContext() != null
                        ? context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                String stored = prefs.getString(KEY_UTDID, null);
                if (stored == null) {
                    stored = UUID.randomUUID().toString();
                    prefs.edit().putString(KEY_UTDID, stored).commit();
                }
                utdid = stored;
            }
            return utdid;
        }
    }
}
