/*
 * Submits user feedback and network debug reports through native code in voiceinput-core and hands
 * results back as FeedbackResult values. submit checks its input, takes the submitting flag and
 * splits the extra parameters into parallel key and value arrays. It then passes a NativeCallback
 * to nativeSubmit. The native result is posted to the main thread and goes through dispatchResult,
 * which clears the flag before calling the caller. Only one submit can be in flight at a time, and
 * uploadNetworkReport does not use that flag.
 */
package com.velriria.funaudio.cosyvoice

import android.os.Handler
import android.os.Looper
import com.velriria.funaudio.cosyvoice.tools.Logger
import java.util.concurrent.atomic.AtomicBoolean

object FeedbackManager {
    private const val TAG = "FeedbackManager"

    /** 最大内容长度 */
    const val MAX_CONTENT_LENGTH = 2048

    /**
     * Runs once, when the object is first touched, so the native library is loaded before any
     * external method below is called.
     */
    init {
        System.loadLibrary("voiceinput-core")
    }

    /** native 结果回调接口（JNI 调用） */
    interface NativeCallback {
        fun onResult(success: Boolean, ossUrl: String, errorMsg: String)
    }

    /**
     * 反馈提交结果
     */
    sealed class FeedbackResult {
        data class Success(val ossUrl: String) : FeedbackResult()
        data class Failure(val errorMessage: String) : FeedbackResult()
    }

    /**
     * Lets native results, from whatever thread they arrive on, reach the caller's callback on the
     * main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 防止重复提交 */
    private val submitting = AtomicBoolean(false)

    @JvmStatic
    private external fun nativeGetRecentTaskIds(): String?

    @JvmStatic
    private external fun nativeSubmit(content: String, keys: Array<String>, values: Array<String>, callback: NativeCallback)

    @JvmStatic
    private external fun nativeDebugInfoUpload(runId: String, createTime: String, reportJson: String, callback: NativeCallback): Int

    /**
     * 获取最近的任务 ID
     */
    fun getRecentTaskIds(): String? {
        val result = nativeGetRecentTaskIds()
        Logger.d(TAG, "getRecentTaskIds: $result")
        return result
    }

    /**
     * 提交反馈。
     *
     * @param content 反馈内容
     * @param extraParams 额外参数
     * @param callback 反馈结果回调
     */
    fun submit(
        content: String,
        extraParams: Map<String, String> = emptyMap(),
        callback: (FeedbackResult) -> Unit
    ) {
        Logger.d(TAG, "submit: content_len=${content.length}, extra=${extraParams.size}")

        // Blank content is still accepted when a non-empty reason is given; for example, content "
        // " with reason "x" goes on, but content "  " with no reason fails here.
        if (content.trim().isEmpty() && extraParams["reason"].isNullOrEmpty()) {
            Logger.w(TAG, "submit: empty content without reason, reject")
            callback(FeedbackResult.Failure("content is empty"))
            return
        }

        // 防重复提交
        if (!submitting.compareAndSet(false, true)) {
            // A second submit while one is pending fails at once, and the pending one keeps the
            // flag.
            Logger.w(TAG, "submit: already submitting, reject duplicate")
            callback(FeedbackResult.Failure("submit in progress"))
            return
        }

        // Both arrays come from the same map, so a key and its value share the same index in the
        // arrays given to native code.
        val keys = extraParams.keys.toTypedArray()
        val values = extraParams.values.toTypedArray()

        val nativeCallback = object : NativeCallback {
            override fun onResult(success: Boolean, ossUrl: String, errorMsg: String) {
                Logger.i(TAG, "onResult: success=$success, oss=$ossUrl, err=$errorMsg")
                // Posting here means dispatchResult, and therefore the caller's callback, always
                // runs on the main thread.
                mainHandler.post {
                    dispatchResult(success, ossUrl, errorMsg, callback)
                }
            }
        }

        try {
            nativeSubmit(content, keys, values, nativeCallback)
        } catch (e: Throwable) {
            // native 同步抛出异常时，在此重置 submitting
            Logger.e(TAG, "nativeSubmit threw: ${e.javaClass.simpleName}: ${e.message}")
            // The flag must be cleared on this path too; otherwise every later submit would be
            // rejected as a duplicate.
            submitting.set(false)
            callback(FeedbackResult.Failure(e.message ?: e.javaClass.simpleName))
        }
    }

    /**
     * 上传网络报告。
     *
     * @param runId 任务 ID
     * @param createTime 创建时间
     * @param reportJson 报告 JSON 字符串
     * @param callback 结果回调
     */
    internal fun uploadNetworkReport(
        runId: String,
        createTime: String,
        reportJson: String,
        callback: NativeCallback
    ): Int {
        // The run id is prefixed before upload; for example, runId "42" is sent as "network-42".
        val taskName = "network-$runId"
        return nativeDebugInfoUpload(taskName, createTime, reportJson, callback)
    }

    @JvmStatic
    fun dispatchResult(
        success: Boolean,
        ossUrl: String,
        errorMsg: String,
        callback: (FeedbackResult) -> Unit
    ) {
        // 先重置 submitting，再通知回调
        submitting.set(false)
        // An empty native error message becomes "unknown error", so a Failure always has some
        // text.
        val result = if (success) FeedbackResult.Success(ossUrl)
                     else FeedbackResult.Failure(errorMsg.ifEmpty { "unknown error" })
        // Exceptions thrown by the caller's callback are logged and swallowed, so they never
        // escape the posted main-thread task.
        try {
            callback(result)
        } catch (t: Throwable) {
            Logger.e(TAG, "callback threw: ${t.javaClass.simpleName}: ${t.message}")
        }
    }

}
