package com.velriria.funaudio.cosyvoice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

/**
 * The voice volume detection setting (app_setting_prefs, volume_detection_enabled). It has no
 * value until the first launch decides it.
 */
object VolumeDetectionModel {

    private fun prefs() = AudioRecordBridge.registeredBridge?.context
        ?.getSharedPreferences("app_setting_prefs", Context.MODE_PRIVATE)

    @JvmStatic
    fun isFirstLaunch(): Boolean = prefs()?.contains("volume_detection_enabled") == false

    @JvmStatic
    fun hasRecordAudioPermission(): Boolean = AudioRecordBridge.registeredBridge?.context
        ?.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    @JvmStatic
    fun initVoiceVolumeDetection() {
        prefs()?.edit()?.putBoolean("volume_detection_enabled", true)?.apply()
    }
}
