/*
 * Reads the platform's record of how a process of this app last ended and turns it into a report.
 * On API level R and above, getLatestExit calls ActivityManager.getHistoricalProcessExitReasons
 * through reflection in queryExitReasons, asking for at most one record for the given pid. Each
 * getter's value is copied into an immutable ProcessExitInfo, and the answer is kept in the static
 * exitCache so later calls for that pid skip the query. toString renders a record as labelled
 * lines and getReasonFlags maps its exit reason to an integer flag; both only read the copied
 * fields.
 */
package com.uc.crashsdk;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import com.uc.crashsdk.io.IoUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Snapshot of one exit record; every field is set once by the private constructor, so instances
 * come only from queryExitReasons.
 */
public final class ProcessExitInfo {

    final int pid;
    final int importance;
    /**
     * Exit status or signal number as returned by getStatus; toString prints it as the last
     * signal.
     */
    final int status;
    final String processName;
    final int reason;
    final long timestamp;
    /**
     * rss and pss keep the values from getRss and getPss, and toString prints them in kB.
     */
    final long rss;
    final long pss;
    final String description;

    /**
     * Keyed by pid. It also holds null when the query found no record, so containsKey, not a null
     * check, decides whether to query again. Only getLatestExit reads or writes it.
     */
    static Map<Integer, ProcessExitInfo> exitCache = new HashMap<>(1);

    private ProcessExitInfo(String processName, int pid, long timestamp, int status, int reason, int importance, String description, long rss, long pss) {
        this.processName = processName;
        this.pid = pid;
        this.timestamp = timestamp;
        this.status = status;
        this.reason = reason;
        this.importance = importance;
        this.description = description;
        this.rss = rss;
        this.pss = pss;
    }

    /**
     * Returns an empty list below API level R. Otherwise it calls
     * getHistoricalProcessExitReasons(packageName, pid, 1), so the list holds at most one entry,
     * the most recent record. Any failure, such as a missing method or a failed cast, is logged
     * and the entries collected so far are returned; the result is never null.
     */
    private static List<ProcessExitInfo> queryExitReasons(String packageName, int pid) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return Collections.emptyList();
        }
        List<ProcessExitInfo> exitList;
        exitList = new ArrayList<>();
        try {
            ActivityManager am = (ActivityManager) IoUtil.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                // A reflective lookup that fails at run time throws, and the catch below turns
                // that into the list collected so far.
                Method getHistoricalProcessExitReasons = ActivityManager.class.getMethod("getHistoricalProcessExitReasons", String.class, int.class, int.class);
                @SuppressWarnings("unchecked")
                List<Object> apis = (List<Object>) getHistoricalProcessExitReasons.invoke(am, packageName, pid, 1);
                // Get Class(android.app.ApplicationExitInfo)
                for (Object api : apis) {
                    // Getters are resolved on the runtime class of each record. Their boxed
                    // results are cast to String, Integer or Long, so a null Integer or Long
                    // throws on unboxing and ends the loop.
                    Method getProcessName = api.getClass().getMethod("getProcessName");
                    Method getPid = api.getClass().getMethod("getPid");
                    Method getTimestamp = api.getClass().getMethod("getTimestamp");
                    Method getStatus = api.getClass().getMethod("getStatus");
                    Method getReason = api.getClass().getMethod("getReason");
                    Method getImportance = api.getClass().getMethod("getImportance");
                    Method getDescription = api.getClass().getMethod("getDescription");
                    Method getRss = api.getClass().getMethod("getRss");
                    Method getPss = api.getClass().getMethod("getPss");

                    // Argument order follows the constructor: name, pid, timestamp, status,
                    // reason, importance, description, rss, pss.
                    ProcessExitInfo info = new ProcessExitInfo((String) getProcessName.invoke(api)
                            , (Integer) getPid.invoke(api)
                            , (Long) getTimestamp.invoke(api)
                            , (Integer) getStatus.invoke(api)
                            , (Integer) getReason.invoke(api)
                            , (Integer) getImportance.invoke(api)
                            , (String) getDescription.invoke(api)
                            , (Long) getRss.invoke(api)
                            , (Long) getPss.invoke(api));
                    exitList.add(info);
                }
            }
        } catch (Throwable e) {
            IoUtil.logException(e);
        }
        return exitList;
    }

    /**
     * Builds a multi-line report with one labelled field per line, each ending in a newline; a
     * reason not in the switch prints as its raw number.
     */
    @Override
    public final String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append("Process Name: '").append(processName).append("'\n");
        ret.append("unexp types: ");
        switch (reason) {
            case ApplicationExitInfo.REASON_EXIT_SELF:
                ret.append("exit");
                break;
            case ApplicationExitInfo.REASON_SIGNALED:
                ret.append("kill");
                break;
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                ret.append("lowmemory");
                break;
            case ApplicationExitInfo.REASON_ANR:
                ret.append("anr");
                break;
            case ApplicationExitInfo.REASON_CRASH:
                ret.append("REASON_CRASH_JAVA");
                break;
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                ret.append("REASON_CRASH_NATIVE");
                break;
            case ApplicationExitInfo.REASON_UNKNOWN:
                ret.append("unknown");
                break;
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                ret.append("REASON_INITIALIZATION_FAILURE");
                break;
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                ret.append("REASON_PERMISSION_CHANGE");
                break;
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                ret.append("REASON_EXCESSIVE_RESOURCE_USAGE");
                break;
            case ApplicationExitInfo.REASON_USER_REQUESTED:
                ret.append("REASON_USER_REQUESTED");
                break;
            case ApplicationExitInfo.REASON_USER_STOPPED:
                ret.append("REASON_USER_STOPPED");
                break;
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                ret.append("REASON_DEPENDENCY_DIED");
                break;
            case ApplicationExitInfo.REASON_OTHER:
                ret.append("REASON_OTHER_KILL_BY_SYSTEM");
                break;
            case ApplicationExitInfo.REASON_FREEZER:
                ret.append("REASON_FREEZER");
                break;
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE:
                ret.append("REASON_PACKAGE_STATE_CHANGE");
                break;
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED:
                ret.append("REASON_PACKAGE_UPDATED");
                break;
            default:
                ret.append(reason);
                break;
        }
        ret.append("\n");
        ret.append("importance: ");
        // Example: importance 100 prints "FOREGROUND (100)". An unlisted value such as 123 prints
        // "123 (123)", because the number is appended again after the switch.
        switch (importance) {
            case RunningAppProcessInfo.IMPORTANCE_VISIBLE:
                ret.append("VISIBLE");
                break;
            case RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE:
                ret.append("FOREGROUND_SERVICE");
                break;
            case RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                ret.append("FOREGROUND");
                break;
            case RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE:
                ret.append("PERCEPTIBLE");
                break;
            case RunningAppProcessInfo.IMPORTANCE_SERVICE:
                ret.append("SERVICE");
                break;
            case RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING:
                ret.append("TOP_SLEEPING");
                break;
            case RunningAppProcessInfo.IMPORTANCE_CANT_SAVE_STATE:
                ret.append("CANT_SAVE_STATE");
                break;
            case RunningAppProcessInfo.IMPORTANCE_CACHED:
                ret.append("CACHE");
                break;
            case RunningAppProcessInfo.IMPORTANCE_EMPTY:
                ret.append("EMPTY");
                break;
            case RunningAppProcessInfo.IMPORTANCE_GONE:
                ret.append("GONE");
                break;
            default:
                ret.append(importance);
                break;
        }
        ret.append(" (").append(importance).append(")").append("\n");

        // The description line is left out when the record has no description.
        if (description != null) {
            ret.append("description: ").append(description).append("\n");
        }

        ret.append("last signal: ").append(status).append("\n");
        ret.append("last pid: ").append(pid).append("\n");
        // The timestamp is epoch milliseconds; it is printed raw and then in the form returned by
        // KeyboardLayoutListener.formatDate.
        ret.append("last exit time: ").append(timestamp).append(" ").append(
                KeyboardLayoutListener.formatDate(new Date(timestamp))
        ).append("\n");
        ret.append("last rss: ").append(rss).append(" kB\n");
        ret.append("last pss: ").append(pss).append(" kB\n");
        return ret.toString();
    }

    /**
     * Maps the exit reason to a fixed integer. Every constant has the 0x100 bit set and the mask
     * at the end removes it, so REASON_CRASH gives 33024 (0x8100) and returns 32768 (0x8000). The
     * default label shares REASON_UNKNOWN's case, so any reason not listed returns 768 & ~0x100 =
     * 512.
     */
    public int getReasonFlags() {
        int flag;
        switch (reason) {
            case ApplicationExitInfo.REASON_CRASH:
                flag = 33024;
                break;
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                flag = 65792;
                break;
            case ApplicationExitInfo.REASON_ANR:
                flag = 1280;
                break;
            case ApplicationExitInfo.REASON_SIGNALED:
                flag = 4352;
                break;
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                flag = 2304;
                break;
            case ApplicationExitInfo.REASON_EXIT_SELF:
                flag = 8448;
                break;
            case ApplicationExitInfo.REASON_FREEZER:
                flag = 524544;
                break;
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE:
                flag = 8388864;
                break;
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED:
                flag = 16777472;
                break;
            default:
            case ApplicationExitInfo.REASON_UNKNOWN:
                flag = 768;
                break;
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                flag = 33554688;
                break;
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                flag = 262400;
                break;
            case ApplicationExitInfo.REASON_USER_REQUESTED:
                flag = 67109120;
                break;
            case ApplicationExitInfo.REASON_USER_STOPPED:
                flag = 134217984;
                break;
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                flag = 131328;
                break;
            case ApplicationExitInfo.REASON_OTHER:
                flag = 4194560;
                break;
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                flag = 2097408;
                break;
        }
        // every flag above carries the 0x100 bit; it is cleared from the result
        return flag & (~0x100);
    }

    /**
     * Returns the most recent exit record for pid. It returns null below API level R, when there
     * is no record, or when the query fails. An answer, including an empty one, is cached per pid
     * only when ActivityManager is available. An exception caught here leaves the cache untouched,
     * so the next call queries again.
     */
    public static ProcessExitInfo getLatestExit(int pid) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null;
        }
        // A cached null is returned as it is, and the platform is not asked again for that pid.
        if (exitCache.containsKey(pid))
            return exitCache.get(pid);
        ProcessExitInfo ret = null;
        try {
            String packageName = IoUtil.getContext().getPackageName();
            ActivityManager am = (ActivityManager) IoUtil.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                // If ActivityManager is null, nothing is cached and null is returned.
                List<ProcessExitInfo> exitList = ProcessExitInfo.queryExitReasons(packageName, pid);
                if (exitList.size() > 0)
                    ret = exitList.get(0);
                exitCache.put(pid, ret);
            }
            return ret;
        } catch (Throwable e1) {
            IoUtil.logException(e1);
            return ret;
        }
    }
}
