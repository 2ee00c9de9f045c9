package com.velriria.funaudio.cosyvoice;

/**
 * Gets the dispatched voice results: the task id of a started recording and a refused start.
 */
public interface VoiceCallback {
    void onTaskIdAvailable(String taskId);

    void onStartRejected(int errorCode, String message);
}
