package com.uc.webview.export.internal.setup;

import android.webkit.ValueCallback;

import com.uc.webview.export.internal.utility.ContextUtil;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import stats.StatsReporter;
import app.brabetix.StringFormatter;

public final class TaskManager {

    public static TaskManager instance;
    public ConcurrentHashMap tasks;

    /**
     * Double-checked creation; instance is not volatile, so the outer check relies on the
     * synchronized block for a fully built manager.
     */
    public static TaskManager getInstance() {
        if (instance == null) {
            synchronized (TaskManager.class) {
                if (instance == null) {
                    TaskManager manager = new TaskManager();
                    if (manager.tasks == null) {
                        manager.tasks = new ConcurrentHashMap();
                    }
                    instance = manager;
                }
            }
        }
        return instance;
    }

    /**
     * Runs the task inline when bit 1 of the policy is set, otherwise submits it to the executor and tracks it.
     */
    public final TaskInfo submit(int i, SetupPhase setupPhase, Callback caller, ValueCallback callback) {
        // The record code is 400 plus the phase ordinal, e.g. ordinal 3 gives 403.
        StatsReporter.record(setupPhase.ordinal() + 400);
        TaskInfo info = new TaskInfo();
        info.policy = i;
        info.type = setupPhase;
        info.future = null;
        info.callback = callback;
        info.status = -1;
        info.result = Integer.valueOf(-2);
        if ((i & 1) != 0) {
            try {
                info.status = 1;
                caller.call();
                info.status = 2;
                callback.onReceiveValue(info);
                // Inline tasks are not added to tasks and return null, so a later checkTask on the
                // same phase throws 4033.
                return null;
            } catch (Exception e) {
                // Any exception, including one thrown by the callback, is wrapped in
                // UCSetupException.
                throw new UCSetupException(e);
            }
        }
        info.future = ContextUtil.getExecutor().submit(caller);
        // A second submit of the same phase replaces the earlier TaskInfo.
        this.tasks.put(setupPhase, info);
        return info;
    }

    public final void checkTask(SetupPhase eSetupTask) {
        TaskInfo info = (TaskInfo) this.tasks.get(eSetupTask);
        if (info == null) {
            throw new UCSetupException(4033, StringFormatter.concat("没有找到", eSetupTask.toString(), "任务"));
        }
        Integer status = (Integer) info.result;
        if (status.intValue() == -2) {
            Future future = info.future;
            Object value;
            try {
                // Blocks until the task ends; the future's value must be an Integer, and 0 means
                // success.
                value = future.get();
            } catch (Exception e) {
                throw new UCSetupException(4032, e);
            }
            status = (Integer) value;
        }
        if (!status.equals(0)) {
            // The message shows info.result, which is still -2 when the status came from the
            // future.
            throw new UCSetupException(4032, String.format("task %s failed. result: %d", new Object[]{eSetupTask.toString(), info.result}));
        }
    }

    public final TaskInfo findTask(Runnable runnable) {
        if (runnable == null) {
            return null;
        }
        for (Map.Entry entry : (Set<Map.Entry>) this.tasks.entrySet()) {
            // The future is compared with the given Runnable, so a match only happens when the
            // caller passes that same future.
            if (((TaskInfo) entry.getValue()).future.equals(runnable)) {
                return (TaskInfo) entry.getValue();
            }
        }
        return null;
    }
}
