package com.uc.webview.export.internal.setup;

import android.util.Pair;

import com.uc.webview.export.internal.utility.SetupLog;

import java.util.concurrent.ConcurrentHashMap;

import stats.StatsReporter;

public abstract class StatusRunnable implements Runnable {
    public String tag;
    public Pair statusPair;

    public StatusRunnable() {
        tag = StatusRunnable.class.getSimpleName();
        statusPair = null;
    }

    public abstract void doWork();

    @Override
    public final void run() {
        // Status 1 is logged and statusPair.first recorded before doWork, and statusPair.second
        // after it.
        ConcurrentHashMap stats = StatsReporter.stats;
        long start = System.currentTimeMillis();
        SetupLog.info(tag, "notifyStatusChange status:1");

        if (statusPair != null) {
            StatsReporter.record((Integer) statusPair.first);
        }

        // If doWork throws, the second status and the cost line are not logged or recorded.
        doWork();

        SetupLog.info(tag, "notifyStatusChange status:2");
        if (statusPair != null) {
            StatsReporter.record((Integer) statusPair.second);
        }

        SetupLog.info(tag, "execute cost:" + (System.currentTimeMillis() - start));
    }
}
