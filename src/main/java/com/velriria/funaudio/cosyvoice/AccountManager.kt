/*
 * Bridges Kotlin to the native account core: the object loads the native library on first use,
 * forwards state queries, claims, profile updates and boot probes to external functions, and turns
 * native results into callbacks. Logout, session restore and account deletion share one pattern: a
 * one-shot adapter is handed to native and is also invoked directly when the start call returns
 * nonzero, so the caller gets at most one result, posted to the main thread. State changes arrive
 * through onNativeStateChanged and fan out to registered listeners, but the native callback is
 * registered only after onCoreReady has marked the core ready.
 */
package com.velriria.funaudio.cosyvoice

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.velriria.funaudio.cosyvoice.tools.Logger
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * JNI 桥接：账号状态、登出、会话恢复与注销等 native 接口。
 */
object AccountManager {

    /**
     * Each constant carries the integer the native layer reports; fromCode returns null for any
     * other code, and getState and onNativeStateChanged then fall back to ANONYMOUS, so an unknown
     * code 7 reads as ANONYMOUS.
     */
    enum class AccountState(val code: Int) {
        ANONYMOUS(0),
        AUTHENTICATED(1),
        REFRESHING(2),
        CLAIMING(3);

        companion object {
            fun fromCode(code: Int): AccountState? = values().find { it.code == code }
        }
    }

    private const val TAG = "AccountManager"
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A load failure is only logged, so the object still initializes and the error surfaces as
     * UnsatisfiedLinkError at the first native call.
     */
    init {
        try {
            System.loadLibrary("voiceinput-core")
        } catch (e: UnsatisfiedLinkError) {
            android.util.Log.e(TAG, "Failed to load native library", e)
        }
    }

    fun interface LogoutCallback {
        fun onResult(rc: Int, dataJson: String?)
    }

    fun interface RestoreSessionCallback {
        fun onResult(rc: Int, userId: String?)
    }

    fun interface OnStateChangeListener {
        fun onStateChanged(
            state: AccountState,
            rc: Int,
            message: String?,
            userObj: JSONObject?
        )
    }

    /**
     * The list also serves as the lock for coreCallbackRegistered: ensureCoreCallbackRegistered is
     * entered only while holding it, so nativeSetCallback is not repeated once it has returned.
     */
    private val stateChangeListeners = mutableListOf<OnStateChangeListener>()
    /**
     * Volatile because isCoreReady reads it without taking the lock.
     */
    @Volatile private var coreReady = false
    private var coreCallbackRegistered = false

    /**
     * Adding a listener before onCoreReady only stores it; the native callback is hooked up later
     * by onCoreReady, and no events reach listeners before that.
     */
    @JvmStatic
    fun addStateChangeListener(listener: OnStateChangeListener) {
        synchronized(stateChangeListeners) {
            ensureCoreCallbackRegistered()
            stateChangeListeners.add(listener)
        }
    }

    @JvmStatic
    fun removeStateChangeListener(listener: OnStateChangeListener) {
        synchronized(stateChangeListeners) {
            stateChangeListeners.remove(listener)
        }
    }

    /**
     * Must be called once the native core is initialized; it is the only place coreReady becomes
     * true, so until then no native state events are delivered.
     */
    @JvmStatic
    fun onCoreReady() {
        synchronized(stateChangeListeners) {
            coreReady = true
            ensureCoreCallbackRegistered()
        }
    }

    internal fun isCoreReady(): Boolean = coreReady

    @JvmStatic
    internal fun claimNative(credential: String) = nativeClaim(credential)

    @JvmStatic
    fun getState(): AccountState {
        val code = nativeGetState()
        return AccountState.fromCode(code) ?: AccountState.ANONYMOUS
    }

    @JvmStatic
    fun getUserInfo(): JSONObject? {
        // A null or an empty string from native both mean no user; malformed JSON is logged and
        // also yields null.
        val json = nativeGetUserJson() ?: return null
        if (json.isEmpty()) return null
        return try {
            JSONObject(json)
        } catch (e: Exception) {
            Logger.w(TAG, "Failed to parse user JSON: ${e.message}")
            null
        }
    }

    @JvmStatic
    internal fun onSystemWakeNative() {
        nativeOnSystemWake()
    }

    @JvmStatic
    internal fun probeOnBootNative(): Int = nativeProbeOnBoot()

    /** Logs out without waiting for the result. */
    @JvmStatic
    fun logout() {
        logoutAsync { _, _ -> }
    }

    /** Async logout — calls [callback] once on the main thread with the result code and result JSON. */
    @JvmStatic
    fun logoutAsync(callback: LogoutCallback) {
        // The flag lets the first result win, whether it comes from native or from the fallback
        // below, and drops any later one; the user callback runs on the main thread after the
        // localCleared check.
        val completed = java.util.concurrent.atomic.AtomicBoolean(false)
        val adapter = LogoutCallback { rc, dataJson ->
            if (completed.compareAndSet(false, true)) {
                mainHandler.post {
                    if (!VoiceStateController.parseLogoutResult(dataJson).localCleared) {
                        Logger.w(TAG, "logout: local cleanup failed rc=$rc")
                    }
                    callback.onResult(rc, dataJson)
                }
            }
        }
        val rc = nativeLogoutAsync(adapter)
        // On a nonzero start code a synthetic result goes through the same adapter, e.g. rc=3
        // delivers callback(3, JSON with localCleared false and serverStatus skipped).
        if (rc != 0) {
            adapter.onResult(rc, """{"localCleared":false,"serverStatus":"skipped"}""")
        }
    }

    // JNI 回调，由 nativeSetCallback() 注册后调用（支持多个监听器）
    @JvmStatic
    private fun onNativeStateChanged(
        stateValue: Int,
        rc: Int,
        message: String?,
        userJson: String?
    ) {
        // The list is copied under the lock and iterated outside it, so a listener may add or
        // remove listeners during dispatch; with none registered the event is dropped before any
        // parsing.
        val listeners = synchronized(stateChangeListeners) {
            if (stateChangeListeners.isEmpty()) {
                Logger.w(TAG, "onNativeStateChanged: no listener registered")
                return
            }
            stateChangeListeners.toList()
        }

        val state = AccountState.fromCode(stateValue) ?: AccountState.ANONYMOUS

        val userObj = userJson?.let {
            if (it.isEmpty()) null
            else try {
                JSONObject(it)
            } catch (e: Exception) {
                Logger.w(TAG, "Failed to parse userJson in callback: ${e.message}")
                null
            }
        }

        // Listeners are invoked directly on the calling thread, with no main-thread post, unlike
        // the async result callbacks in this object.
        for (listener in listeners) {
            listener.onStateChanged(state, rc, message, userObj)
        }
    }

    @JvmStatic
    internal fun restoreSessionNative(callback: (Int) -> Unit) {
        // Same first-result-wins pattern as logoutAsync; the userId from native is discarded and
        // only rc reaches the caller, on the main thread.
        val completed = java.util.concurrent.atomic.AtomicBoolean(false)
        val adapter = RestoreSessionCallback { rc, _ ->
            if (completed.compareAndSet(false, true)) {
                mainHandler.post { callback(rc) }
            }
        }
        val rc = nativeRestoreInternationalSession(adapter)
        if (rc != 0) {
            adapter.onResult(rc, null)
        }
    }

    @JvmStatic
    internal fun updateProfileNative(profileId: Int) = nativeUpdateProfileAsync(profileId)

    fun interface DeleteAccountCallback {
        fun onResult(ok: Boolean, rc: Int, message: String?)
    }

    // 由 native 层回调
    @JvmStatic
    private fun onUpdateProfileResult(rc: Int) {
        // Only a nonzero rc is acted on, by logging; success is silent and nothing is returned to
        // the caller of updateProfileNative.
        if (rc != 0) {
            Logger.w(TAG, "updateProfileAsync failed rc=$rc")
        }
    }

    @JvmStatic
    private external fun nativeUpdateProfileAsync(profileId: Int)

    @JvmStatic
    internal fun deleteAccountNative(textLang: String?, uiLang: String?, callback: DeleteAccountCallback) {
        Logger.i(TAG, "deleteAccount: requested")
        // A failed start yields (false, rc, null) through the adapter; otherwise the first native
        // report is posted to the main thread and later ones are dropped.
        val completed = java.util.concurrent.atomic.AtomicBoolean(false)
        val adapter = DeleteAccountCallback { ok, rc, message ->
            if (completed.compareAndSet(false, true)) {
                mainHandler.post { callback.onResult(ok, rc, message) }
            }
        }
        val rc = nativeDeleteAccount(textLang, uiLang, adapter)
        if (rc != 0) {
            adapter.onResult(false, rc, null)
        }
    }

    @JvmStatic
    private external fun nativeClaim(credential: String)
    @JvmStatic
    private external fun nativeGetState(): Int
    @JvmStatic
    private external fun nativeGetUserJson(): String?
    @JvmStatic
    private external fun nativeOnSystemWake()
    @JvmStatic
    private external fun nativeProbeOnBoot(): Int
    @JvmStatic
    private external fun nativeLogoutAsync(callback: LogoutCallback): Int
    @JvmStatic
    private external fun nativeRestoreInternationalSession(callback: RestoreSessionCallback): Int
    @JvmStatic
    private external fun nativeDeleteAccount(
        textLang: String?,
        uiLang: String?,
        callback: DeleteAccountCallback
    ): Int
    @JvmStatic
    private external fun nativeSetCallback()

    /**
     * Caller must hold the stateChangeListeners lock; this does nothing before coreReady or after
     * the first completed registration.
     */
    private fun ensureCoreCallbackRegistered() {
        if (!coreReady || coreCallbackRegistered) return
        nativeSetCallback()
        coreCallbackRegistered = true
    }
}
