package com.velriria.funaudio.cosyvoice

import android.content.Context
import android.os.Handler
import android.os.Looper
import limits.ThreadSafeLimiter
import panel.PanelListener
import threads.ThreadFactory
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.Executors

class ServerLatencyService(
    context: Context,
) {
    companion object {
        @Volatile
        internal var instance: ServerLatencyService? = null
        /**
         * Shared across instances; caps concurrency at 6.
         */
        private val gate = ThreadSafeLimiter(6)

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
    private val executor =
        Executors.newSingleThreadExecutor(
            ThreadFactory(6),
        )
    private val runner =
        ServerLatencyTracker(
            android.taobao.windvane.connect.a_2(),
            PanelListener(this),
            LatencyServiceCallback(1, this),
            ::allowed,
            ValueProvider(5),
            ValueProvider(6),
            DispatchingCallback(11),
            ::decodeNetwork,
            ReportWriter(
                runner = this,
            ),
            DispatchingCallback(12),
            ValueProvider(7),
            NetworkReportUploader(
            ),
            DispatchingCallback(10),
        )

    init {
        AccountManager.addStateChangeListener(
            AccountStateListener(1, this)
        )
    }

    private fun decodeNetwork(
        rawValue: String,
    ): ServerLatencyRunner.Network {
        // Locale.US keeps lowercasing stable regardless of device locale, for example Turkish
        // dotted i.
        val normalized = rawValue.lowercase(Locale.US)
        return ServerLatencyRunner.Network.entries.firstOrNull { network ->
            network.key == normalized
        } ?: throw IllegalArgumentException("invalid network: $rawValue")
    }
}
