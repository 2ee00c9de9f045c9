/*
 * Process-wide flags record whether preprocessing has started, started asynchronously or
 * synchronously, loaded and completed. A helper forces a class to load and initialize inside a
 * chosen class loader.
 */
package com.uc.webview.export.internal.setup;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SetupPreprocess {
    public static final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * SetupController claims this flag with compareAndSet, so in the code shown the asynchronous
     * preprocess runnable is submitted at most once.
     */
    public static final AtomicBoolean asyncStarted = new AtomicBoolean(false);
    public static final AtomicBoolean syncStarted = new AtomicBoolean(false);
    public static final AtomicBoolean loaded;
    public static final AtomicBoolean completed;

    static {
        new AtomicBoolean(false);
        loaded = new AtomicBoolean(false);
        new AtomicBoolean(false);
        new AtomicBoolean(false);
        new AtomicBoolean(false);
        new AtomicBoolean(false);
        new AtomicBoolean(false);
        completed = new AtomicBoolean(false);
        new AtomicBoolean(false);
    }

    // Loads and initializes the class through the given loader; failures are only printed.
    public static void preloadClass(Class<?> cls, ClassLoader classLoader) {
        try {
            Class.forName(cls.getName(), true, classLoader);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
}
