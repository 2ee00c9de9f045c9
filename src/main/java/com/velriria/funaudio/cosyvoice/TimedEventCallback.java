/*
 * Receives a timed event as an event code, millisecond timestamp and message.
 */
package com.velriria.funaudio.cosyvoice;

public interface TimedEventCallback {
    void onTimedEvent(int eventCode, long timestampMs, String message);
}
