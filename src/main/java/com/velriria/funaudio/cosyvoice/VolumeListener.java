/*
 * Receives the normalized peak volume computed for each delivered capture chunk.
 */
package com.velriria.funaudio.cosyvoice;

public interface VolumeListener {
    void onVolumeChanged(float normalizedVolume);
}
