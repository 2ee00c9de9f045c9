package com.velriria.funaudio.cosyvoice;

/**
 * Callbacks of a voice session; isActive defaults to false and onBatch to a no-op.
 */
public interface VoiceSessionListener {

    void onStatus(int resultType, String taskId, String text);

    void onFinal(String taskId, String text);

    void onError(int errorCode, String taskId, String message);

    void onCancel();

    default boolean isActive() {
        return false;
    }

    void onPartial(String text);

    void onSegment(String taskId, String text);

    default void onBatch(String taskId, String[] types) {
    }

    /** The coordinator's round is under way (recording stopped, results awaited). */
    default void onProcessing() {
    }

    /** The coordinator's session ended (cancel_all, destroy, start_failed, keyboard_hide_timeout). */
    default void onSessionEnded(String reason) {
    }
}
