/*
 * Wraps Android AudioRecord capture for a native library and reports every outcome through JNI
 * callbacks. register() publishes the instance in a static field, passes the application context
 * to native code and subscribes to input-device changes; unregister() stops and releases capture
 * before undoing these steps. startCapture checks its arguments, builds and starts an AudioRecord,
 * then runs captureRunnable on its own HandlerThread and waits on a latch until that runnable
 * signals; any failure is rolled back and passed to nativeOnError. pause and resume call stop and
 * startRecording while isCapturing stays true. The volatile @JvmField fields hold the state that
 * CaptureRunnable and AudioDeviceListener can reach, since both are built with this instance.
 */
package com.velriria.funaudio.cosyvoice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import androidx.core.content.ContextCompat
import com.velriria.funaudio.cosyvoice.tools.Logger
import org.json.JSONArray
import org.json.JSONObject

/**
 * AudioRecord 桥接组件
 *
 * 封装 Android AudioRecord API，通过 JNI 回调通知 C++ 层。
 */
class AudioRecordBridge(val context: Context) {

    /**
     * Static state shared by all instances: the most recent session id, the registered bridge, and
     * the library load.
     */
    companion object {
        private const val TAG = "AudioRecordBridge"

        /**
         * Assigned only by startCapture, after recording is confirmed, and set to 0 if reading the
         * id throws; stop and release never reset it, so it keeps the id of the last successful
         * start.
         */
        @Volatile
        private var lastAudioSessionId: Int = 0

        @JvmStatic
        fun getLastAudioSessionId(): Int = lastAudioSessionId

        /**
         * Companion init code runs during the class's static initialization, so the library is
         * loaded before any instance can call an external function.
         */
        init {
            System.loadLibrary("voiceinput-core")
        }

        // 设备类型常量
        const val DEVICE_TYPE_DEFAULT = 0
        const val DEVICE_TYPE_BUILTIN_MIC = 1
        const val DEVICE_TYPE_WIRED_HEADSET = 2
        const val DEVICE_TYPE_BLUETOOTH = 3
        const val DEVICE_TYPE_USB = 4
        /**
         * mapDeviceType returns this for every Android input type it does not list.
         */
        const val DEVICE_TYPE_UNKNOWN = 5

        // 错误码常量
        const val ERROR_NONE = 0
        const val ERROR_DEVICE_NOT_AVAILABLE = 1
        const val ERROR_PERMISSION_DENIED = 2
        const val ERROR_DEVICE_OCCUPIED = 3
        const val ERROR_INIT_FAILED = 4
        /**
         * Raised when captureRunnable does not count down captureStartLatch within
         * captureStartWaitMs (200 ms).
         */
        const val ERROR_START_TIMEOUT = 5
        const val ERROR_BUFFER_OVERFLOW = 6
        const val ERROR_DEVICE_DISCONNECTED = 7  // 录音中设备断开连接
        const val ERROR_SESSION_INTERRUPTED = 8  // 本地录音会话被系统中断
        /**
         * Used for pause failures and by resumeFailureCleanup.
         */
        const val ERROR_UNKNOWN = 9

        /**
         * The 57 dB window that calculateNormalizedVolume maps onto 0..1; levels outside it are
         * clamped.
         */
        private const val VOLUME_MIN_DB = -60.0
        private const val VOLUME_MAX_DB = -3.0

        // 静态注册的桥接实例引用
        @Volatile
        @JvmField
        var registeredBridge: AudioRecordBridge? = null
    }

    // ======================== JNI Native 方法 ========================

    private external fun nativeRegisterBridge(appContext: android.content.Context)

    private external fun nativeUnregisterBridge()

    /**
     * initAudioRecorder treats only a return value of 1 as success.
     */
    private external fun nativeInitAudioRecorder(configJson: String): Int

    external fun nativeOnAudioData(samples: ShortArray, length: Int)

    /**
     * startCapture, pauseCapture, resumeCapture and the cleanup helpers report each failure
     * through this, using one of the ERROR_ codes.
     */
    external fun nativeOnError(errorCode: Int, message: String)

    /**
     * Receives the JSON built by getCurrentDevice, through notifyCurrentDevice.
     */
    private external fun nativeOnDeviceChanged(deviceInfoJson: String)

    private external fun nativeOnInterruption(isBegin: Boolean)

    // ======================== 成员变量 ========================

    @Volatile
    @JvmField
    var audioRecord: AudioRecord? = null
    /**
     * Non-null only between register and unregister; while it is null, switchDevice returns false
     * and getAvailableDevices returns an empty array.
     */
    private var audioManager: AudioManager? = null
    /**
     * Set by startCapture and cleared by stopCapture or rollbackStartedResources; stopCapture's
     * guard checks it, so a leftover thread still gets cleaned up after isCapturing has gone
     * false.
     */
    @JvmField internal var captureThread: HandlerThread? = null
    private var captureHandler: Handler? = null

    /**
     * Becomes true only after startRecording is confirmed. stopCapture, rollbackStartedResources,
     * resumeFailureCleanup and a resume with a null record clear it.
     */
    @Volatile
    @JvmField internal var isCapturing = false

    /**
     * Only meaningful while isCapturing is true; pause and resume check both flags.
     */
    @Volatile
    @JvmField internal var isPaused = false

    /**
     * Twice AudioRecord's minimum for the requested format; see startCapture.
     */
    @Volatile
    @JvmField internal var bufferSizeInBytes = 0

    /** 当前会话音量回调列表 */
    @JvmField internal val volumeCallbacks = java.util.concurrent.CopyOnWriteArrayList<VolumeListener>()

    // 当前录音参数
    @Volatile
    @JvmField internal var currentSampleRate = 16000
    @Volatile
    @JvmField internal var currentChannels = 1
    @Volatile
    @JvmField internal var currentBitsPerSample = 16

    // 停止 captureRunnable 时等待线程退出的超时时间（毫秒）
    private val captureStopWaitMs = 500L
    // 启动 captureRunnable 时等待其进入循环的超时时间（毫秒）
    private val captureStartWaitMs = 200L
    // 启动 captureRunnable 的等待信号量
    @Volatile
    @JvmField internal var captureStartLatch: java.util.concurrent.CountDownLatch? = null

    // ======================== 生命周期 ========================

    /**
     * 将当前桥接实例设为静态注册引用，向 native 层注册并监听设备变化。
     */
    /** Loads the native library off the main thread, so the first native call does not wait for it. */
    fun preloadNativeLib() {
        System.loadLibrary("voiceinput-core")
    }

    fun register() {
        registeredBridge = this
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        nativeRegisterBridge(context.applicationContext)

        // 注册设备监听器
        audioManager?.registerAudioDeviceCallback(audioDeviceCallback, null)
        Logger.i(TAG, "Bridge registered")
    }

    fun unregister() {
        stopCapture()
        releaseCapture()
        audioManager?.unregisterAudioDeviceCallback(audioDeviceCallback)
        nativeUnregisterBridge()
        if (registeredBridge == this) {
            registeredBridge = null
        }
        audioManager = null
        Logger.i(TAG, "Bridge unregistered")
    }

    // ======================== 录音控制 ========================

    /**
     * 通过 native 层初始化录音器
     */
    fun initAudioRecorder(configJson: String = """{"bufferDurationMs":5000}"""): Boolean {
        // Any result other than exactly 1, including 0 or a negative code, returns false. The
        // default config asks for a 5000 ms buffer duration.
        val result = nativeInitAudioRecorder(configJson)
        Logger.i(TAG, "initAudioRecorder: result=$result")
        return result == 1
    }

    /**
     * 开始录音
     * @param sampleRate 采样率（必须大于 0）
     * @param channels 声道数 (1=mono, 2=stereo)
     * @param bitsPerSample 位深度（仅支持 16）
     */
    fun startCapture(sampleRate: Int, channels: Int, bitsPerSample: Int): Boolean {
        // A second call while capturing returns true without applying the new arguments, so the
        // running format stays in effect.
        if (isCapturing) {
            Logger.w(TAG, "Already capturing")
            return true
        }

        // 检查权限
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Permission is checked before the arguments, so a call without the permission reports
            // ERROR_PERMISSION_DENIED even when its arguments are also invalid.
            Logger.e(TAG, "RECORD_AUDIO permission not granted")
            nativeOnError(ERROR_PERMISSION_DENIED, "RECORD_AUDIO permission not granted")
            return false
        }

        // 仅支持 16-bit PCM
        if (bitsPerSample != 16) {
            Logger.e(TAG, "Unsupported bitsPerSample=$bitsPerSample, only 16-bit PCM is supported")
            nativeOnError(ERROR_INIT_FAILED, "unsupported bitsPerSample=$bitsPerSample (only 16 supported)")
            return false
        }

        // 校验 channels 参数
        if (channels != 1 && channels != 2) {
            Logger.e(TAG, "Unsupported channels=$channels, only 1(mono) or 2(stereo) supported")
            nativeOnError(ERROR_INIT_FAILED, "unsupported channels=$channels")
            return false
        }

        // 校验 sampleRate 参数
        if (sampleRate <= 0) {
            Logger.e(TAG, "Invalid sampleRate=$sampleRate")
            nativeOnError(ERROR_INIT_FAILED, "invalid sampleRate=$sampleRate")
            return false
        }

        // 保存当前录音参数
        currentSampleRate = sampleRate
        currentChannels = channels
        currentBitsPerSample = bitsPerSample

        // The values stored just above stay in place even if a later step fails.
        val channelConfig = if (channels == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO
        val encoding = AudioFormat.ENCODING_PCM_16BIT

        val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, encoding)
        // getMinBufferSize signals an unsupported rate and channel combination with these codes
        // rather than throwing.
        if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            Logger.e(TAG, "Invalid AudioRecord parameters")
            nativeOnError(ERROR_INIT_FAILED, "getMinBufferSize failed")
            return false
        }
        // Example: a minimum of 1280 bytes gives 2560 bytes, which is 80 ms at 16 kHz mono 16-bit
        // (32000 bytes per second).
        bufferSizeInBytes = minBufferSize * 2

        try {
            // Releases a record left from an earlier session, for example after stopCapture
            // without releaseCapture, before it is replaced.
            audioRecord?.release()
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sampleRate,
                channelConfig,
                encoding,
                bufferSizeInBytes,
            )

            // The constructor can return an object in STATE_UNINITIALIZED instead of throwing, so
            // the state has to be checked.
            if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                Logger.e(TAG, "AudioRecord initialization failed")
                audioRecord?.release()
                audioRecord = null
                nativeOnError(ERROR_INIT_FAILED, "AudioRecord not initialized")
                return false
            }

            // 启动录音并确认已进入录音状态
            audioRecord?.startRecording()
            // A record that fails to reach RECORDSTATE_RECORDING is released here and reported as
            // ERROR_DEVICE_OCCUPIED.
            if (audioRecord?.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                Logger.e(TAG, "AudioRecord not in RECORDING state after startRecording()")
                audioRecord?.release()
                audioRecord = null
                nativeOnError(ERROR_DEVICE_OCCUPIED, "startRecording failed: not in RECORDING state")
                return false
            }

            // Set before the capture thread is created, so the flag is already true when
            // captureRunnable first runs.
            isCapturing = true

            // 记录 audioSessionId，读取失败时记为 0
            lastAudioSessionId = try { audioRecord?.audioSessionId ?: 0 } catch (e: Exception) {
                Logger.e(TAG, "read audioSessionId failed: ${e.message}")
                0
            }

            // 启动录音线程
            isPaused = false
            // 在 captureRunnable 尝试读取之前，先创建带 latch 的实例，
            // 确保无论何时线程被调度，都能可靠地通知启动成功
            val latch = java.util.concurrent.CountDownLatch(1)
            // The latch is published before the runnable is posted, so a thread scheduled at once
            // still finds it.
            captureStartLatch = latch
            val thread = HandlerThread("AudioCapture")
            thread.start()
            captureThread = thread
            // The handler is bound to the new thread's looper, so captureRunnable runs on
            // AudioCapture and not on the caller's thread.
            val handler = Handler(captureThread!!.looper)
            captureHandler = handler
            handler.post(captureRunnable)

            // 等待 captureRunnable 进入录音循环
            val started = try {
                // Blocks the caller for up to 200 ms; await returns false on timeout.
                latch.await(captureStartWaitMs, java.util.concurrent.TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) {
                Logger.w(TAG, "Interrupted while waiting captureRunnable to start: ${e.message}")
                // Restores the interrupt flag that await cleared, so callers further up can still
                // see the interruption.
                Thread.currentThread().interrupt()
                false
            }
            if (!started) {
                Logger.e(TAG, "captureRunnable did not enter loop within ${captureStartWaitMs}ms, rolling back start")
                // Stops the record, joins the thread, then releases the record, so a timed-out
                // start leaves no running thread or open record behind.
                rollbackStartedResources()
                nativeOnError(ERROR_START_TIMEOUT, "captureRunnable did not start within ${captureStartWaitMs}ms")
                return false
            }

            Logger.i(TAG, "Capture started: ${sampleRate}Hz, ${channels}ch, ${bitsPerSample}bit")
            return true
        } catch (e: Exception) {
            // Any exception thrown after the try begins ends here; rollbackStartedResources copes
            // with partly built state because it null-checks both the thread and the record.
            Logger.e(TAG, "Failed to start capture: ${e.message}")
            rollbackStartedResources()
            nativeOnError(ERROR_INIT_FAILED, e.message ?: "Unknown error")
            return false
        }
    }

    /**
     * 暂停录音（停止 AudioRecord 但保持状态，供 resume 使用）
     */
    fun pauseCapture() {
        if (!isCapturing) {
            Logger.d(TAG, "pauseCapture ignored: not capturing")
            return
        }
        if (isPaused) {
            Logger.d(TAG, "pauseCapture ignored: already paused")
            return
        }
        // The flag is raised before stop and lowered again if stop throws; isCapturing stays true
        // in both cases.
        isPaused = true
        try {
            audioRecord?.stop()
            Logger.i(TAG, "Capture paused (AudioRecord.stop called)")
        } catch (e: Exception) {
            Logger.e(TAG, "Error pausing AudioRecord, rolling back isPaused: ${e.message}")
            isPaused = false
            nativeOnError(ERROR_UNKNOWN, "pause failed: ${e.message ?: "unknown"}")
        }
    }

    /**
     * 恢复录音
     */
    fun resumeCapture() {
        if (!isCapturing) {
            Logger.d(TAG, "resumeCapture ignored: not capturing")
            return
        }
        if (!isPaused) {
            Logger.d(TAG, "resumeCapture ignored: not paused")
            return
        }

        // 防御性检查：AudioRecord 可能已被释放
        val record = audioRecord
        // A missing record is treated as fatal: the bridge drops to the stopped state instead of
        // staying paused.
        if (record == null) {
            Logger.e(TAG, "resumeCapture failed: audioRecord is null, transitioning to stopped")
            isCapturing = false
            isPaused = false
            nativeOnError(ERROR_DEVICE_NOT_AVAILABLE, "resume failed: audioRecord released")
            return
        }

        // Every failure below goes through resumeFailureCleanup, which releases the record, so
        // recovery needs a fresh startCapture.
        try {
            // 调用 startRecording() 恢复录音流
            record.startRecording()

            // 检查录音状态
            if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                Logger.e(TAG, "AudioRecord failed to enter RECORDING state on resume")
                resumeFailureCleanup("resume failed: not in RECORDING state")
                return
            }

            isPaused = false
            Logger.i(TAG, "Capture resumed (AudioRecord.startRecording called)")
        } catch (e: Exception) {
            Logger.e(TAG, "Error resuming AudioRecord: ${e.message}")
            resumeFailureCleanup("resume failed: ${e.message ?: "unknown"}")
        }
    }

    /**
     * 停止录音
     */
    fun stopCapture() {
        // 守卫：即使 isCapturing=false，只要资源相关状态仍存在就需继续清理。
        if (!isCapturing && captureThread == null && captureHandler == null && captureStartLatch == null) {
            Logger.d(TAG, "stopCapture ignored: nothing to clean up")
            return
        }
        Logger.d(TAG, "stopCapture begin (isCapturing=$isCapturing, hasThread=${captureThread != null})")
        // Both flags are cleared before the record is stopped and the thread is joined.
        isCapturing = false
        isPaused = false

        try {
            audioRecord?.stop()
        } catch (e: Exception) {
            Logger.e(TAG, "Error stopping AudioRecord: ${e.message}")
        }

        // 安全退出 captureThread
        val thread = captureThread
        if (thread != null) {
            if (Thread.currentThread() === thread) {
                // 从 captureThread 自身调用时跳过 self-join，避免等待自身
                Logger.w(TAG, "stopCapture called from captureThread itself, skipping self-join")
                thread.quitSafely()
            } else {
                // quitSafely handles messages that are already due and then ends the looper; it
                // does not cut short a runnable that is running, so the join below waits for that
                // runnable to return.
                thread.quitSafely()
                // 等待线程退出，最多等待 captureStopWaitMs 毫秒，避免主线程永久阻塞
                try {
                    // The worst case blocks the caller for about 1000 ms: 500 ms, an interrupt,
                    // then 500 ms more.
                    thread.join(captureStopWaitMs)
                    if (thread.isAlive) {
                        Logger.w(TAG, "captureThread did not exit within ${captureStopWaitMs}ms, forcing interrupt")
                        thread.interrupt()
                        // 给中断后的线程一点时间退出
                        thread.join(captureStopWaitMs)
                    }
                } catch (e: InterruptedException) {
                    Logger.w(TAG, "Interrupted while waiting captureThread to exit: ${e.message}")
                    Thread.currentThread().interrupt()
                }
            }
        }
        // The references are cleared even if the thread is still alive after both joins.
        captureThread = null
        captureHandler = null
        captureStartLatch = null

        Logger.i(TAG, "Capture stopped")
    }

    /**
     * 释放录音器资源
     */
    fun releaseCapture() {
        // unregister calls stopCapture and then this method; the second stopCapture returns at its
        // guard, because the flags and thread fields are already cleared.
        stopCapture()
        try {
            audioRecord?.release()
        } catch (e: Exception) {
            Logger.e(TAG, "Error releasing AudioRecord: ${e.message}")
        }
        audioRecord = null
        Logger.d(TAG, "Capture released")
    }

    /**
     * 切换输入设备
     * @param deviceId 设备 ID（Android 内部 ID）
     */
    fun switchDevice(deviceId: String): Boolean {
        // A non-numeric id, such as the "default" id from getCurrentDevice, makes this return
        // false.
        val targetDeviceId = deviceId.toIntOrNull() ?: return false

        val devices = audioManager?.getDevices(AudioManager.GET_DEVICES_INPUTS) ?: return false
        val targetDevice = devices.firstOrNull { it.id == targetDeviceId }

        if (targetDevice == null) {
            return false
        }

        // Returns false when there is no record. The preference belongs to the current AudioRecord
        // only, so a record created by a later startCapture does not carry it.
        val result = audioRecord?.setPreferredDevice(targetDevice) ?: false
        if (result) {
            Logger.i(TAG, "Switched to device: $deviceId")
        }
        return result
    }

    /**
     * 添加音量更新监听器
     */
    fun addVolumeCallback(cb: VolumeListener) {
        // CopyOnWriteArrayList allows iteration while listeners are added or removed; the same
        // listener can be added twice, and remove drops only one occurrence.
        volumeCallbacks.add(cb)
    }

    /**
     * 移除音量更新监听器
     */
    fun removeVolumeCallback(cb: VolumeListener) {
        volumeCallbacks.remove(cb)
    }

    /**
     * 将振幅换算为 dB，并按 [VOLUME_MIN_DB, VOLUME_MAX_DB] 归一化到 0..1
     */
    fun calculateNormalizedVolume(amplitude: Int): Float {
        // Zero and negative amplitudes return 0 before the logarithm, which would be undefined for
        // them.
        if (amplitude <= 0) {
            return 0.0f
        }
        // The floor is 1/32768, so db never drops below about -90.3. Example: 1000/32768 ≈ 0.0305
        // gives about -30.3 dB, which normalizes to (−30.3+60)/57 ≈ 0.52. Amplitude 32 gives about
        // -60.2 dB, which clamps to 0, and 32768 gives 0 dB, which clamps to 1.
        val db = Math.log10(Math.max(amplitude / 32768.0, 3.0517578125e-05)) * 20.0
        val normalized = (db - VOLUME_MIN_DB) / (VOLUME_MAX_DB - VOLUME_MIN_DB)
        return normalized.coerceIn(0.0, 1.0).toFloat()
    }

    // ======================== 设备管理 ========================

    /**
     * 获取可用输入设备列表（JSON 格式）
     */
    fun getAvailableDevices(): String {
        // Returns "[]" when audioManager is null. Ids are written as strings, the form that
        // switchDevice parses back.
        val jsonArray = JSONArray()
        val devices = audioManager?.getDevices(AudioManager.GET_DEVICES_INPUTS)
        devices?.forEach { device ->
            val obj = JSONObject()
            obj.put("deviceId", device.id.toString())
            obj.put("displayName", device.productName?.toString() ?: "Unknown")
            obj.put("type", mapDeviceType(device.type))
            jsonArray.put(obj)
        }
        return jsonArray.toString()
    }

    /**
     * 获取当前选中设备
     */
    fun getCurrentDevice(): String {
        val obj = JSONObject()
        // setPreferredDevice 是输入路由偏好，真实命中设备需用 getRoutedDevice()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val routedDevice = audioRecord?.routedDevice
            if (routedDevice != null) {
                obj.put("deviceId", routedDevice.id.toString())
                obj.put("displayName", routedDevice.productName?.toString() ?: "Unknown")
                obj.put("type", mapDeviceType(routedDevice.type))
                return obj.toString()
            }
        }
        // API < 28 或未获取到路由设备时，回退到默认内置麦克风
        obj.put("deviceId", "default")
        obj.put("displayName", "Default Microphone")
        obj.put("type", DEVICE_TYPE_BUILTIN_MIC)
        return obj.toString()
    }

    /**
     * 将当前设备信息通知 C++ 层
     */
    fun notifyCurrentDevice() {
        try {
            // Errors from building the JSON or from the native call are logged and swallowed, so
            // callers never see an exception from here.
            nativeOnDeviceChanged(getCurrentDevice())
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to notify device change: ${e.message}")
        }
    }

    // ======================== 内部实现 ========================

    private val captureRunnable = CaptureRunnable(this)

    /**
     * 恢复录音失败时的统一清理逻辑：
     * 重置运行标志、停止并释放 AudioRecord、通知 C++ 层错误。
     */
    private fun resumeFailureCleanup(message: String) {
        // Unlike stopCapture, this leaves captureThread, captureHandler and captureStartLatch in
        // place; a later stopCapture sees captureThread in its guard and finishes that cleanup.
        Logger.e(TAG, "resumeFailureCleanup: $message")
        isCapturing = false
        isPaused = false
        try {
            audioRecord?.stop()
        } catch (e: Exception) {
            Logger.e(TAG, "Error stopping AudioRecord during resumeFailureCleanup: ${e.message}")
        }
        try {
            audioRecord?.release()
        } catch (e: Exception) {
            Logger.e(TAG, "Error releasing AudioRecord during resumeFailureCleanup: ${e.message}")
        }
        audioRecord = null
        nativeOnError(ERROR_UNKNOWN, message)
    }

    /**
     * 回滚 startCapture 过程中已启动的资源，确保状态一致性。
     * 在启动超时或启动过程抛出异常时调用，避免留下已启动的录音线程/AudioRecord。
     */
    private fun rollbackStartedResources() {
        // Does the same as stopCapture and also releases the record. The order is stop the record,
        // end the thread, then release the record, so the record is not released while the thread
        // is still being joined.
        Logger.d(TAG, "rollbackStartedResources begin")
        isCapturing = false
        isPaused = false
        try {
            audioRecord?.stop()
        } catch (e: Exception) {
            Logger.e(TAG, "Error stopping AudioRecord during rollback: ${e.message}")
        }
        val thread = captureThread
        if (thread != null) {
            if (Thread.currentThread() === thread) {
                Logger.w(TAG, "rollback called from captureThread itself, skipping self-join")
                thread.quitSafely()
            } else {
                thread.quitSafely()
                try {
                    thread.join(captureStopWaitMs)
                    if (thread.isAlive) {
                        Logger.w(TAG, "captureThread did not exit within ${captureStopWaitMs}ms during rollback, forcing interrupt")
                        thread.interrupt()
                        thread.join(captureStopWaitMs)
                    }
                } catch (e: InterruptedException) {
                    Logger.w(TAG, "Interrupted during rollback join: ${e.message}")
                    Thread.currentThread().interrupt()
                }
            }
        }
        captureThread = null
        captureHandler = null
        captureStartLatch = null
        try {
            audioRecord?.release()
        } catch (e: Exception) {
            Logger.e(TAG, "Error releasing AudioRecord during rollback: ${e.message}")
        }
        audioRecord = null
        Logger.d(TAG, "rollbackStartedResources end")
    }

    /**
     * 将 AudioDeviceInfo 类型映射到内部常量
     */
    private fun mapDeviceType(androidType: Int): Int {
        // Both Bluetooth SCO and A2DP map to DEVICE_TYPE_BLUETOOTH. Types not listed here, such as
        // TYPE_USB_HEADSET, fall through to DEVICE_TYPE_UNKNOWN.
        return when (androidType) {
            AudioDeviceInfo.TYPE_BUILTIN_MIC -> DEVICE_TYPE_BUILTIN_MIC
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> DEVICE_TYPE_BLUETOOTH
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> DEVICE_TYPE_BLUETOOTH
            AudioDeviceInfo.TYPE_USB_DEVICE -> DEVICE_TYPE_USB
            AudioDeviceInfo.TYPE_USB_ACCESSORY -> DEVICE_TYPE_USB
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> DEVICE_TYPE_WIRED_HEADSET
            else -> DEVICE_TYPE_UNKNOWN
        }
    }

    /**
     * 设备连接变化监听器
     */
    private val audioDeviceCallback = AudioDeviceListener(this)
}
