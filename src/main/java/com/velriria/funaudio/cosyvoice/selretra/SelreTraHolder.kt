/*
 * Keeps at most one recording session for the whole process. startSession returns the held session
 * when it is not in a terminal state, or else tears the old one down and creates a new service
 * with a callback attached. endSession tears down the held service and drops the references.
 * tearDownSession stops the timer, the Engine callback and connection, and the coroutine work, but
 * leaves the object in IDLE. isCurrentService lets handlers discard events from a service that is
 * no longer held.
 */
package com.velriria.funaudio.cosyvoice.selretra

import android.app.Activity
import com.velriria.funaudio.cosyvoice.selretra.SelreTraService.RecordingState
import com.velriria.funaudio.cosyvoice.tools.Logger
import recording.EasyMemoServiceListener
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * SelreTra 录音服务全局持有者
 *
 * 持有当前录音 session 及其回调，并管理状态监听器。
 */

object SelreTraHolder {

    /**
     * Copy-on-write, so listeners can be added or removed while another thread is iterating over
     * them.
     */
    val listeners = CopyOnWriteArrayList<EasyMemoServiceListener>()

    var currentService: SelreTraService? = null

    @Volatile
    var serviceRef: WeakReference<SelreTraService>? = null

    @Volatile
    var sessionTag: String? = null

    val sessionCache = ConcurrentHashMap<Any, Any>()

    val observers = CopyOnWriteArrayList<Any>()

    /**
     * startSession sets this to the callback it attaches to the new service; tearDownSession
     * detaches that callback and clears this field.
     */
    var serviceCallback: SelreTraServiceCallback? = null

    /** The recording screen showing the held session. */
    @JvmField
    var activityRef: WeakReference<Activity>? = null

    /** The record the memo list scrolls to once it has reloaded. */
    @Volatile
    var pendingSummaryId: String? = null

    /** Told the recorded seconds of the held session on each timer tick. */
    val pendingEvents = CopyOnWriteArrayList<(Any?) -> Unit>()

    /**
     * Falls back to IDLE when no session is held.
     */
    val recordingState: RecordingState
        get() = currentService?.state ?: RecordingState.IDLE

    fun state(): RecordingState = recordingState

    fun current(): SelreTraService? = currentService

    /** Ends the held session; the recording screen calls it when it leaves without a recording. */
    fun release() = endSession()

    fun addListener(listener: EasyMemoServiceListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: EasyMemoServiceListener) {
        listeners.remove(listener)
    }

    /**
     * 停止 session 的副作用但不销毁它
     * - 取消 tick 任务
     * - 释放 Engine 录音回调及连接
     * - 重置录音 id 与协程作用域，回到 IDLE
     * - 移除当前回调
     */

    fun tearDownSession(service: SelreTraService) {
        // Captured first so that the field is cleared at the end only if it still holds this same
        // callback.
        val cb = serviceCallback
        service.let { svc ->
            svc.tickTask?.let { svc.handler.removeCallbacks(it) }
            svc.tickTask = null
            svc.accumulateElapsed()
            svc.cancelStopFallbackTask()
            svc.clearAudioFocusGrace()
            SelreTraEngine.setRecordingCallback(null)
            SelreTraEngine.disconnect()
            svc.recordId = ""
            svc.scope.cancel()
            // A fresh scope replaces the cancelled one, so the same service object can start work
            // again after teardown.
            svc.scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            svc.transitionTo(RecordingState.IDLE)
            if (cb != null) {
                svc.removeListener(cb)
            }
        }
        if (serviceCallback === cb) {
            serviceCallback = null
        }
    }

    /**
     * 清除 session 并释放资源
     */
    fun endSession() {
        Logger.d("SelreTraManager", "endSession")
        val service = currentService
        if (service != null) {
            tearDownSession(service)
        }
        currentService = null
        serviceRef = null
        RecordingOverlayHost.scheduleRefresh()
        // 断开 Engine 连接
        SelreTraEngine.disconnect()
    }

    /**
     * 检查 service 是否为当前活跃 session
     */

    fun isCurrentService(service: SelreTraService?): Boolean {
        // Compared by identity. Null, or any other instance, counts as stale and is logged with
        // both identity hashes.
        if (service != null && service === currentService) {
            return true
        }
        Logger.w("SelreTraManager", "drop stale service event: sessionId=${System.identityHashCode(service)} currentSessionId=${System.identityHashCode(currentService)}")
        return false
    }

    /**
     * 开始新录音 session
     * 已有 session 未终止时重用它，处于 RETAINING、FINISHED 或 FAILED 时先结束它
     */

    fun startSession(): SelreTraService {
        val existing = currentService
        if (existing != null) {
            // The seven states listed first return the held service unchanged. The three states in
            // the second branch fall through to build a new one.
            when (existing.state) {
                RecordingState.IDLE,
                RecordingState.REGISTERING,
                RecordingState.CONNECTING,
                RecordingState.RECORDING,
                RecordingState.PAUSED,
                RecordingState.RESUMING,
                RecordingState.STOPPING -> {
                    // 会话活跃，重用
                    Logger.d("SelreTraManager", "startSession: reusing existing service, state=${existing.state}")
                    RecordingOverlayHost.scheduleRefresh()
                    return existing
                }
                RecordingState.RETAINING,
                RecordingState.FINISHED,
                RecordingState.FAILED -> {
                    // 上一个 session 已终止，销毁它
                    Logger.d("SelreTraManager", "startSession: creating new service (previous was ${existing.state})")
                    // Teardown detaches the old callback before serviceCallback is replaced below.
                    tearDownSession(existing)
                }
            }
        }

        val service = SelreTraService()
        currentService = service
        val weakRef = WeakReference(service)

        // The callback holds only a weak reference, so it does not keep the service alive by
        // itself.
        val callback = SelreTraServiceCallback(weakRef)
        service.addListener(callback)
        serviceCallback = callback

        RecordingOverlayHost.scheduleRefresh()
        Logger.d("SelreTraManager", "startSession: new service created")
        return service
    }
}
