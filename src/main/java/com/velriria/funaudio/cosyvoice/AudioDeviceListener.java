/*
 * Forwards audio device hot-plug events to the bridge: whenever any device is added or removed, it
 * asks the bridge to report its current device and ignores the device array it is given.
 */
package com.velriria.funaudio.cosyvoice;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

public final class AudioDeviceListener extends AudioDeviceCallback {
    public final AudioRecordBridge bridge;

    public AudioDeviceListener(AudioRecordBridge audioRecordBridge) {
        this.bridge = audioRecordBridge;
    }

    @Override
    public final void onAudioDevicesAdded(AudioDeviceInfo[] audioDeviceInfoArr) {
        this.bridge.notifyCurrentDevice();
    }

    @Override
    public final void onAudioDevicesRemoved(AudioDeviceInfo[] audioDeviceInfoArr) {
        this.bridge.notifyCurrentDevice();
    }
}
