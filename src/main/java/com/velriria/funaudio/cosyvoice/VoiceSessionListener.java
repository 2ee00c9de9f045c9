package com.velriria.funaudio.cosyvoice;

/**
 * Callbacks of a voice session; isActive defaults to false and onBatch to a no-op.
 */
public interface VoiceSessionListener {

    void onStatus(int i, String str, String str2);

    void onFinal(String str, String str2);

    void onError(int i, String str, String str2);

    void onCancel();

    default boolean isActive() {
        return false;
    }

    void onPartial(String str);

    void onSegment(String str, String str2);

    default void onBatch(String str, String[] strArr) {
    }

    /** The coordinator's round is under way (recording stopped, results awaited). */
    default void onProcessing() {
    }

    /** The coordinator's session ended (cancel_all, destroy, start_failed, keyboard_hide_timeout). */
    default void onSessionEnded(String reason) {
    }
}
