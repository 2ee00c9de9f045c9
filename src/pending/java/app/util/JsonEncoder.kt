/*
 * Provides a lazily built shared JsonEncoder and static helpers that copy lists, format epoch
 * milliseconds as UTC timestamps and render values as JSON-like diagnostic text. On its first call
 * only, getInstance also creates the one-thread scheduled pool kept in executorHolder. The
 * instance methods look up a service id through MonitorContext and read a package's signatures.
 */
package app.util

import android.content.pm.PackageManager
import android.content.pm.Signature
import com.taobao.android.remoteso.IRSoCore
import com.velriria.funaudio.cosyvoice.CallbackDispatcher
import common.PoolThreadFactory
import runtime.MonitorContext
import service.CoreService
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.text.h_2

open class JsonEncoder : IRSoCore {

    /**
     * Synchronized on the instance, this returns whatever the registry resolves for CoreService.
     */
    @Synchronized
    open fun resolveServiceId(): Int = MonitorContext.instance.serviceRegistry.resolve(CoreService::class.java)

    /**
     * 64 is the PackageManager GET_SIGNATURES flag. A NameNotFoundException from getPackageInfo
     * propagates to the caller.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    open fun getSignatures(
        packageManager: PackageManager,
        packageName: String
    ): Array<out Signature>? = packageManager.getPackageInfo(packageName, 64).signatures

    companion object {

        @JvmField
        var instance: JsonEncoder? = null

        @JvmField
        var executorHolder: ExecutorHolder? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): JsonEncoder {
            // Because this is synchronized, concurrent first calls build one pool and one
            // instance. Later calls return the stored instance and leave executorHolder unchanged.
            if (instance == null) {
                val holder = ExecutorHolder()
                holder.executor = null
                val pool = ScheduledThreadPoolExecutor(
                    1,
                    PoolThreadFactory(2)
                )
                holder.executor = pool
                // With core timeout allowed, the single thread ends after 3000 ms idle and is
                // recreated for the next task.
                pool.setKeepAliveTime(3000L, TimeUnit.MILLISECONDS)
                pool.allowCoreThreadTimeOut(true)
                executorHolder = holder
                instance = JsonEncoder()
            }
            return instance!!
        }

        /**
         * The source is copied first, so later changes to it do not show through the returned
         * view, and the view itself rejects changes.
         */
        @JvmStatic
        fun <T> copyUnmodifiable(source: List<T>): List<T> =
            Collections.unmodifiableList(ArrayList(source))

        /**
         * Each call builds its own SimpleDateFormat, so no formatter is shared between threads.
         * Output is in UTC with milliseconds and a literal Z.
         */
        @JvmStatic
        fun formatIsoDate(value: Long): String {
            val format: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            return format.format(Date(value))
        }

        /**
         * Handles null, String, Number, Boolean, Map and List, and throws IllegalStateException
         * for anything else. Map entries and list elements are turned into text by
         * CallbackDispatcher instances.
         */
        @JvmStatic
        fun toDiagnosticString(value: Any?): String = when {

            value == null -> "null"

            value is String -> buildString {
                append('"')
                value.forEach { ch ->
                    when {
                        // Quotes and backslashes get a backslash prefix, so a"b is written as
                        // "a\"b".
                        ch == '"' || ch == '\\' -> {
                            append('\\')
                            append(ch)
                        }
                        ch < ' ' || ch in '\uD800'..'\uDFFF' -> {
                            append("\\u")
                            append(h_2.x(4, ch.code.toString(16)))
                        }
                        else -> append(ch)
                    }
                }
                append('"')
            }

            // Numbers use toString, so NaN and Infinity come out as those words.
            value is Number || value is Boolean -> value.toString()

            value is Map<*, *> -> value.entries.joinToString(
                ",",
                "{",
                "}",
                transform = CallbackDispatcher(8)
            )

            value is List<*> -> value.joinToString(",", "[", "]", transform = CallbackDispatcher(9))

            else -> throw IllegalStateException("unsupported diagnostic field")
        }
    }
}
