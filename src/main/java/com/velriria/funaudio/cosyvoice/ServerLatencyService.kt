package com.velriria.funaudio.cosyvoice

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors

class ServerLatencyService(
    context: Context,
) {
    companion object {
        @Volatile
        internal var instance: ServerLatencyService? = null

        /** The one service of this process, made on first use. */
        @JvmStatic
        fun get(context: Context): ServerLatencyService =
            instance ?: synchronized(this) { instance ?: ServerLatencyService(context).also { instance = it } }

        @JvmStatic
        fun toJavaValue(value: Any?): Any? {
            // Recursively converts org.json values to Kotlin maps and lists, with JSONObject.NULL
            // becoming null.
            return when (value) {
                is JSONObject ->
                    value.keys().asSequence().associateWith { key ->
                        toJavaValue(value.get(key))
                    }

                is JSONArray ->
                    (0..<value.length()).map { index ->
                        toJavaValue(value.get(index))
                    }

                // JSONObject.NULL is a sentinel object, so it must be matched explicitly to map to
                // null.
                JSONObject.NULL -> null
                else -> value
            }
        }
    }

    /**
     * Application context avoids holding an Activity for the service's lifetime.
     */
    val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Single thread, so queued tasks run one at a time in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    val runner =
        ServerLatencyTracker(
            mainHandler,
            executor,
            ::allowed,
            { ValueProvider(5)() as DeviceMetadata },
            { ValueProvider(6)() as String },
            StatsManager::queryUsageDiagnosticsAsync,
            ReportWriter(
                runner = this,
            ),
            { event -> Stat.trackRaw(event.getValue("event_name"), 0, event, Stat.Priority.HIGH) },
            ValueProvider(7),
            NetworkReportUploader(
            ),
            CallbackDispatcher(10)::apply,
        )

    /**
     * True only when the privacy policy is agreed, the core is ready and the account is
     * authenticated; the checks short-circuit in that order.
     */
    private fun allowed(): Boolean = AppPreferences.isPrivacyPolicyAgreed(appContext) &&
        AccountManager.isCoreReady() &&
        AccountManager.getState() == AccountManager.AccountState.AUTHENTICATED
}
