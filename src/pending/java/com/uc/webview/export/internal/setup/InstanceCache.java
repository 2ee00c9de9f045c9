/*
 * Keeps one SetupEntry per non-empty key in a shared concurrent map. Entries are created on
 * demand, and existing ones are refreshed with new setup arguments. getOrCreate delegates to
 * create when the key is absent, and both lock on the SetupEntry class, so the lookup and the
 * insertion happen as one step.
 */
package com.uc.webview.export.internal.setup;

import android.content.Context;

import com.uc.webview.export.internal.utility.SdkLog;
import com.uc.webview.export.internal.utility.StringUtils;

import java.util.concurrent.ConcurrentHashMap;

public abstract class InstanceCache {
    public static final ConcurrentHashMap cache = new ConcurrentHashMap();

    public static SetupEntry create(SetupArgs setupArgs, Context context, String key) {
        SdkLog.debug("n", "create " + key);
        // Empty keys return null and nothing is cached, although the key is still logged first.
        if (StringUtils.isEmpty(key)) {
            return null;
        }
        // Calling create directly replaces any entry already stored under the key.
        synchronized (SetupEntry.class) {
            SetupEntry entry = new SetupEntry(setupArgs, context, key);
            cache.put(key, entry);
            return entry;
        }
    }

    public static SetupEntry getOrCreate(SetupArgs setupArgs, Context context, String key) {
        if (StringUtils.isEmpty(key)) {
            return null;
        }
        SetupEntry entry;
        synchronized (SetupEntry.class) {
            if (!cache.containsKey(key)) {
                // create takes the same SetupEntry monitor again, which Java allows because the
                // lock is reentrant.
                return create(setupArgs, context, key);
            }
            entry = (SetupEntry) cache.get(key);
            entry.update(setupArgs);
        }
        return entry;
    }
}
