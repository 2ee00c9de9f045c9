/*
 * Static fields coordinate core setup state: the class loader to use, the last reported setup
 * status, queued value callbacks and statistics. loadClassLoader loads the jar once and swaps the
 * shared loader, and getClassLoader reads it under the same lock. onReceiveSetupStatus dispatches
 * on status codes. Status 1 installs the loader, binds the startup bridge and queues the core
 * factory task. Status 5 marks the core ready, and statuses 5, 7 and 8 report a deduplicated
 * statistic and flush the queued callbacks with the native library directory.
 */
package com.uc.webview.export.internal.setup;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.webkit.ValueCallback;

import bridge.Bridge;
import config.SetupConfig;
import loader.AWLoadResult;
import stat.CoreStatusEvent;
import startup.BridgeHolder;
import startup.SetupStats;

import com.uc.webview.export.internal.utility.CommonUtils;
import com.uc.webview.export.internal.utility.FeatureEntry;
import com.uc.webview.export.internal.utility.FeatureRegistry;
import com.uc.webview.export.internal.utility.SdkLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SetupController {
    public static Context appContext;
    public static SetupInfo setupInfo;
    public static ClassLoader classLoader = SetupController.class.getClassLoader();
    public static boolean enabled = true;
    public static int flags = 0;
    public static int lastStatus = 0;
    public static final AtomicBoolean coreSetupDone = new AtomicBoolean(false);
    public static final AtomicBoolean classLoaderLoaded = new AtomicBoolean(false);
    public static final LinkedList callbacks = new LinkedList();
    public static final ConcurrentHashMap settings = new ConcurrentHashMap();
    public static boolean active = true;
    public static final AtomicBoolean pendingEvent = new AtomicBoolean(false);
    public static final HashSet reportedStatuses = new HashSet();

    /**
     * Only the first call builds a JarLoader, guarded by compareAndSet inside the lock. Later
     * calls, including ones after a failed load, skip loading and just return the current loader.
     * On failure the previous loader is kept.
     */
    public static ClassLoader loadClassLoader(String jarPath, String optDir, String libPath) {
        SetupStats.mark(532);
        synchronized (classLoaderLoaded) {
            if (classLoaderLoaded.compareAndSet(false, true)) {
                JarLoader jarLoader = new JarLoader(jarPath, optDir, libPath);
                jarLoader.run();
                AWLoadResult loader = jarLoader.classLoader;
                if (loader == null) {
                    Log.e("SetupController", "setClassLoader failed, maybe load jar failed.");
                } else {
                    synchronized (classLoaderLoaded) {
                        classLoader = loader;
                        SetupConfig.classLoader = loader;
                    }
                }
            }
        }
        SetupStats.mark(533);
        // Returns the loader read under the lock, which is the new one on success and the previous
        // one otherwise.
        return getClassLoader();
    }

    /**
     * Each status is reported at most once per process, because the check and the insert happen
     * under one lock and the event is submitted outside it. For example, two calls with 2 submit a
     * single CoreStatusEvent.
     */
    public static void doCoreStatusStat(final int status) {
        synchronized (reportedStatuses) {
            if (!reportedStatuses.contains(Integer.valueOf(status))) {
                reportedStatuses.add(Integer.valueOf(status));
            } else {
                return;
            }
        }
        SdkLog.debug("SetupController", "doCoreStatusStat status:" + status);
        CommonUtils.execute(new CoreStatusEvent(status, 1));
    }

    public static void onReceiveSetupStatus(int status, Object... args) {
        SdkLog.info("SetupController", "onReveiveSetupStatus status:" + status);
        lastStatus = status;
        // Status 1 takes the else branch below, 5, 7 and 8 report a stat and flush callbacks, 9
        // starts preprocessing, and 10 only records a mark.
        if (status != 1) {
            if (status == 5) {
                // Core type 2 skips marking the core ready and skips the bridge dispatches, but
                // the stat and the callback flush still run.
                if (SetupConfig.getCoreType() != 2) {
                    coreSetupDone.set(true);
                    BridgeHolder.dispatch(9003, null);
                    // pendingEvent is read under its own lock, so dispatch 9010 is sent only when
                    // that flag is set.
                    synchronized (pendingEvent) {
                        if (pendingEvent.get()) {
                            BridgeHolder.dispatch(9010, null);
                        }
                    }
                }
                SetupStats.mark(42);
                doCoreStatusStat(2);
                notifyCallbacks();
                return;
            }
            switch (status) {
                case 7:
                    // Status 7 maps to stat 4 and status 8 to stat 3, while status 5 above maps to
                    // 2.
                    doCoreStatusStat(4);
                    notifyCallbacks();
                    return;
                case 8:
                    doCoreStatusStat(3);
                    notifyCallbacks();
                    return;
                case 9: {
                    SetupStats.mark(1);
                    SetupStats.record(2, SystemClock.elapsedRealtime());
                    long startTime = SetupConfig.startTime;
                    long endTime = SetupConfig.endTime;
                    ConcurrentHashMap timings = SetupStats.timings;
                    Integer key = 539;
                    // The timing pair for key 539 is stored only if absent, so a repeated status 9
                    // keeps the first start and end times.
                    if (!timings.containsKey(key)) {
                        timings.put(key, new Pair<>(Long.valueOf(startTime), Long.valueOf(endTime)));
                    }
                    // For status 9, args[0] must be a Context.
                    final Context context = (Context) args[0];
                    final AtomicBoolean preprocessState = SetupPreprocess.started;
                    Log.e("SetupPreprocess", "asyncInitPreprocess " + context);
                    // The runnable is submitted once; later status 9 calls fall through to break
                    // and do nothing more.
                    if (SetupPreprocess.asyncStarted.compareAndSet(false, true)) {
                        CommonUtils.execute(new PreprocessRunnable(context));
                        return;
                    }
                    break;
                }
                case 10:
                    SetupStats.mark(272);
                    return;
                default:
                    break;
            }
        } else {
            // For status 1, args[0] is the loader. A null keeps the current one, and
            // SetupConfig.classLoader is then set from getClassLoader in either case.
            ClassLoader loader = (ClassLoader) args[0];
            if (loader != null) {
                synchronized (classLoaderLoaded) {
                    classLoader = loader;
                    SetupConfig.classLoader = loader;
                }
            }
            AtomicBoolean initState = InitState.started;
            SetupConfig.classLoader = getClassLoader();
            ConcurrentHashMap timings = SetupStats.timings;
            long currentTimeMillis = System.currentTimeMillis();
            synchronized (BridgeHolder.class) {
                // The bridge is created once under the BridgeHolder lock: the glue class is loaded
                // through the current loader and its static doBridge is called with the local
                // bridge. A failure is logged and leaves the bridge null, so a later status 1
                // tries again.
                if (BridgeHolder.bridge == null) {
                    try {
                        if ((BridgeHolder.bridge = (Bridge) CommonUtils.invoke(null,
                                Class.forName("com.uc.sdk_glue.StartupBridge", true, getClassLoader()), "doBridge",
                                new Class[]{Bridge.class}, new Object[]{BridgeHolder.localBridge})) != null) {
                            HashMap entries = FeatureRegistry.entries;
                            synchronized (entries) {
                                for (Map.Entry entry : (Set<Map.Entry>) entries.entrySet()) {
                                    boolean featureEnabled = ((FeatureEntry) entry.getValue()).enabled;
                                }
                            }
                        }
                    } catch (Throwable e) {
                        BridgeHolder.logError("sdk.StartupBridge", "setupBridge fail.", e);
                    }
                }
            }
            // Records wall-clock milliseconds spent on the bridge step, which is near zero when
            // the bridge already existed.
            SetupStats.record(311, System.currentTimeMillis() - currentTimeMillis);
            TaskManager taskManager = TaskManager.getInstance();
            SetupTasks.SetupPhase phase = SetupTasks.SetupPhase.SETUP_CORE_FACTORY;
            android.taobao.windvane.extra.uc.m_2 factoryTask = new android.taobao.windvane.extra.uc.m_2(4);
            // Queues the core factory phase task, which runs even when bridge creation failed.
            taskManager.run(0, phase, new Callback(2, factoryTask, null), null);
        }
    }

    // True when flags are set and the 0x80 bit is clear.
    public static boolean hasActiveFlags() {
        // flags is read once into a local, so both tests see the same value; for example 0x81
        // gives false and 0x01 gives true.
        int currentFlags = flags;
        return currentFlags != 0 && (currentFlags & 0x80) == 0;
    }

    public static ClassLoader getClassLoader() {
        ClassLoader loader;
        synchronized (classLoaderLoaded) {
            loader = classLoader;
        }
        return loader;
    }

    /**
     * Each queued callback receives the library directory, or null when setupInfo is absent or the
     * core type is 2. The queue is then cleared, so each callback fires once.
     */
    public static void notifyCallbacks() {
        synchronized (callbacks) {
            if (!callbacks.isEmpty()) {
                String str = null;
                if (!(setupInfo == null || SetupConfig.getCoreType() == 2)) {
                    SetupInfo info = setupInfo;
                    // An explicit libraryDir wins; otherwise the app's nativeLibraryDir is used,
                    // which requires appContext to be set.
                    if (info.libraryDir == null) {
                        str = appContext.getApplicationInfo().nativeLibraryDir;
                    } else {
                        str = info.libraryDir;
                    }
                }
                Iterator it = callbacks.iterator();
                while (it.hasNext()) {
                    ((ValueCallback) it.next()).onReceiveValue(str);
                }
                callbacks.clear();
            }
        }
    }
}
