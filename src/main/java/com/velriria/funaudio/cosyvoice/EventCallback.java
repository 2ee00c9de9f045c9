/*
 * Receives an event code together with a millisecond timestamp and a message.
 */
package com.velriria.funaudio.cosyvoice;

public interface EventCallback {
    void onEvent(int eventCode, long timestampMs, String message);
}
