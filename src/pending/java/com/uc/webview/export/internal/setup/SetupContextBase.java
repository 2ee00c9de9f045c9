package com.uc.webview.export.internal.setup;

import android.content.Context;
import android.util.Pair;

import java.util.concurrent.ConcurrentHashMap;

public abstract class SetupContextBase extends IndexProtoFile {
    public ConcurrentHashMap attributes;
    public Pair result;
    public SetupInfo task;

    public SetupContextBase() {
        super(null);
        this.attributes = new ConcurrentHashMap();
    }

    /**
     * A null value removes the key, because ConcurrentHashMap rejects null values.
     */
    public final void putAttribute(Object attr, String key) {
        if (attr == null) {
            this.attributes.remove(key);
        } else {
            this.attributes.put(key, attr);
        }
    }

    public final Context getContext() {
        return (Context) this.attributes.get("CONTEXT");
    }

    public final void setAttributes(ConcurrentHashMap attributes) {
        ConcurrentHashMap newAttrs = new ConcurrentHashMap();
        // The map is copied, so later changes to the caller's map do not reach this context.
        newAttrs.putAll(attributes);
        this.attributes = newAttrs;
    }

    public final void setResult(Pair result) {
        this.result = result;
        // Every new result fires the "stat" callback, so listeners see each pair as it is set.
        notifyCallback("stat");
    }

    public void onReceiveValue(Object stat) {
        setResult((Pair) stat);
    }
}
