/*
 * Receives an event code together with a category string and a message.
 */
package com.velriria.funaudio.cosyvoice;

public interface StatusCallback {
    void onStatus(int eventCode, String category, String message);
}
