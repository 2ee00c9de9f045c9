package com.velriria.funaudio.cosyvoice;

/**
 * Marker type that gets the dispatched voice results.
 */
public interface VoiceCallback {
}
