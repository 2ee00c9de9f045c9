package com.velriria.funaudio.cosyvoice;

/** 直接回调 (int code, String body) 的场景。 */
public interface ResultCallback {
    /**
     * Callback carrying a result code and body, without a request id.
     */
    void onEvent(int code, String body);
}
