/*
 * Process-wide host for a server latency tracker. It keeps the application context, a main-thread
 * Handler and a single-thread executor. It wires the tracker with a gate, a metadata decoder, a
 * report writer and an uploader. The gate lets work proceed only when the privacy policy is
 * agreed, the account core is ready and the account is authenticated. Creating the service also
 * registers an account state listener.
 */
package com.velriria.funaudio.cosyvoice

import android.content.Context
import android.os.Handler
import android.os.Looper
import callbacks.Provider
import com.velriria.funaudio.cosyvoice.tools.Logger
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors

class ServerLatencyService(
    context: Context,
) {
    companion object {
        /**
         * Double-checked locking over a volatile field. Only the first caller's context is used,
         * and later contexts are ignored.
         */
        @Volatile
        internal var instance: ServerLatencyService? = null

        /** The one service of this process, made on first use. */
        @JvmStatic
        fun get(context: Context): ServerLatencyService =
            instance ?: synchronized(this) { instance ?: ServerLatencyService(context).also { instance = it } }

        /**
         * Recursively turns org.json values into plain Java ones: objects become Maps, arrays
         * become Lists, JSONObject.NULL becomes null and other values pass through. For example,
         * {"a":[1,null]} becomes a map from "a" to the list [1, null].
         */
        @JvmStatic
        fun toJavaValue(value: Any?): Any? {
            return when (value) {
                is JSONObject ->
                    value.keys().asSequence().associateWith { key ->
                        toJavaValue(value.get(key))
                    }

                is JSONArray ->
                    (0..<value.length()).map { index ->
                        toJavaValue(value.get(index))
                    }

                JSONObject.NULL -> null
                else -> value
            }
        }
    }

    /**
     * The application context is held instead of the caller's, so the process-lived singleton does
     * not keep an Activity alive.
     */
    val appContext = context.applicationContext
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One thread, so tasks given to it run one at a time in submission order.
     */
    val executor = Executors.newSingleThreadExecutor()
    /**
     * The arguments are positional, so their order must match the tracker's constructor. lazy {
     * this } hands over the service without reading it during construction.
     */
    val runner =
        ServerLatencyTracker(
            lazy { this },
            DispatchingCallback(1, this),
            object : Provider { override fun invoke() = allowed() },
            ValueProvider(5),
            ValueProvider(6),
            CallbackDispatcher(11),
            ::decodeNetwork,
            ReportWriter(
                runner = this,
            ),
            CallbackDispatcher(12),
            ValueProvider(7),
            NetworkReportUploader(
            ),
            CallbackDispatcher(10),
        )

    init {
        // A running latency run ends as "auth_lost" once the account signs out.
        AccountManager.addStateChangeListener(AccountStateListener(1, this))
    }

    /** Runs [task] on the main thread, where the tracker's state changes. */
    fun post(task: () -> Any?) = mainHandler.post { task() }

    /**
     * A non-String value, malformed JSON or a non-object root is logged, and the decoder returns
     * the "diagnostic_error" result instead of throwing.
     */
    private fun decodeNetwork(
        rawValue: Any?,
    ): NetworkMetrics =
        runCatching {
            // Builds a key-to-value map of every top-level JSON field, converted to plain Java
            // values.
            NetworkMetrics(toJavaValue(JSONObject(rawValue as String)) as Map<*, *>)
        }.onFailure {
            Logger.e("ServerLatency", "diagnostic metadata could not be decoded")
        }.getOrElse {
            AppSupportUtils.buildErrorResult("diagnostic_error")
        }

    /**
     * The three conditions are checked again on every call, and the checks stop at the first that
     * fails.
     */
    private fun allowed(): Boolean = AppPreferences.isPrivacyPolicyAgreed(appContext) &&
        AccountManager.isCoreReady() &&
        AccountManager.getState() == AccountManager.AccountState.AUTHENTICATED
}
