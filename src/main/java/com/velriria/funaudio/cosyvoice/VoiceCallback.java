package com.velriria.funaudio.cosyvoice;

/**
 * Gets the dispatched voice results: the task id of a started recording and a refused start.
 */
public interface VoiceCallback {
    void onTaskIdAvailable(String taskId);

    void onStartRejected(int errorCode, String message);

    /** A task of the session failed. */
    void onErrorWithTaskId(int errorCode, String taskId, String message);

    /** The keyboard stayed hidden past the recording's grace (DeferredActionRunnable kind 0). */
    void onKeyboardHideTimeout(long generation);
}
