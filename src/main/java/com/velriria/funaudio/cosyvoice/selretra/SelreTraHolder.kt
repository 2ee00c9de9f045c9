package com.velriria.funaudio.cosyvoice.selretra

import com.velriria.funaudio.cosyvoice.selretra.SelreTraService.RecordingState
import recording.EasyMemoServiceListener
import java.util.concurrent.CopyOnWriteArrayList

/**
 * SelreTra 录音服务全局持有者
 *
 * 持有当前录音 session 及其回调，并管理状态监听器。
 */

object SelreTraHolder {

    val listeners = CopyOnWriteArrayList<EasyMemoServiceListener>()

    var currentService: SelreTraService? = null

    /**
     * Reports IDLE when no session is held.
     */
    val recordingState: RecordingState
        get() = currentService?.state ?: RecordingState.IDLE

    fun state(): RecordingState = recordingState

    fun current(): SelreTraService? = currentService

    fun addListener(listener: EasyMemoServiceListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: EasyMemoServiceListener) {
        listeners.remove(listener)
    }
}
