package com.uc.webview.export.internal.setup;

import android.taobao.windvane.extra.uc.SetupEventCallback;

import com.uc.webview.export.internal.utility.CommonUtils;

import java.util.ArrayList;

import stats.StatsReporter;

public abstract class SetupTask extends BaseSetupTask {
    /**
     * Each constructed task is added here under a lock on this list and never removed in this
     * file.
     */
    public final static ArrayList<SetupTask> instances = new ArrayList<SetupTask>(2);
    public static boolean createThread = true;
    public static int priority;
    public String tag;
    public AnchorInfo anchor;
    public static FloatingBubblePanel lifecycle;
    public static boolean enabled = false;
    public static AnchorInfo current;

    public SetupTask() {
        synchronized (instances) {
            instances.add(this);
        }
    }

    /**
     * Built only once per process; later calls return the same panel, so priority and createThread
     * are read only by the first call.
     */
    public static synchronized IndexProtoFile createLifecycle() {
        if (lifecycle == null) {
            FloatingBubblePanel panel = new FloatingBubblePanel(priority, createThread);
            panel.addCallback("start", new SetupEventCallback(11));
            panel.addCallback("die", new SetupEventCallback(10));
            lifecycle = panel;
        }
        return lifecycle;
    }

    @Override
    public final IndexProtoFile start() {
        return initialize();
    }

    public final synchronized SetupTask initialize() {
        // Only a task without a parent reads the setup attributes and builds the shared lifecycle;
        // a child just runs its own start.
        if (parent == null) {
            StatsReporter.record(328);
            Integer priority_ = (Integer) attributes.get("setup_priority");
            if (priority_ != null) {
                priority = priority_;
            }
            Boolean createThread_ = (Boolean) attributes.get("setup_create_thread");
            // An update URL always forces a setup thread
            if (!CommonUtils.isEmpty((String) attributes.get("ucmUpdUrl"))) {
                createThread_ = Boolean.TRUE;
            }
            if (createThread_ != null) {
                createThread = createThread_;
            }
            StatsReporter.record(329);

            // parent is set before super.start(), so the task is already attached to the lifecycle
            // when it starts.
            IndexProtoFile lifecycle = parent = createLifecycle();

            StatsReporter.record(330);
            super.start();
            // The lifecycle starts after this task, so the task is already started when the
            // lifecycle's callbacks fire.
            lifecycle.start();

            return this;
        }

        super.start();
        return this;
    }
}
