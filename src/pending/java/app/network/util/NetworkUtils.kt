/*
 * Groups helpers used around networking and setup: validators for domain names and IPv4/IPv6
 * literals, query-string building, JSON decoding that chooses a parser from MtopConfig flags, APK
 * partial-update wrappers around ApkInstaller, and carrier-name lookup from the SIM. Two mutable
 * fields are shared state. scheduleInit acts only while subscriptionManager is null, and
 * operatorName is rewritten by updateNetworkOperatorName, starting as "Unknown". Both of these
 * methods are @Synchronized on the object. The JSON helpers return null instead of throwing on
 * empty input or parse errors.
 */
package app.network.util

import android.content.Context
import android.os.Looper
import android.os.Message
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.text.TextUtils
import app.brabetix.BrabetixUploader
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.uc.webview.export.internal.setup.S_2
import com.uc.webview.export.internal.setup.l_2
import com.uc.webview.export.internal.utility.e_2
import config.MtopConfig
import installer.ApkInstaller
import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.file.FileVisitResult
import java.nio.file.Path
import java.util.AbstractMap
import json.ConfigFactory
import json.JsonSerializer
import kotlin.io.path.relativeTo
import kotlin.reflect.KClass
import logging.AppLogger
import looper.LooperHandler
import mtopsdk.common.util.TBSdkLog
import mtopsdk.mtop.domain.BaseOutDo
import netlog.NetLogger
import parser.ParserFeature
import stats.StatsReporter

object NetworkUtils {
    var subscriptionManager: SubscriptionManager? = null
    var operatorName = "Unknown"
    fun isValidDomain(str: String?): Boolean {
        if (TextUtils.isEmpty(str)) {
            return false
        }
        val charArray = str!!.toCharArray()
        if (charArray.size <= 0 || charArray.size > 255) {
            return false
        }
        var hasLetter = false
        for (c in charArray) {
            if (c in 'A'..'Z' || c in 'a'..'z' || c == '*') {
                hasLetter = true
            } else if ((c < '0' || c > '9') && c != '.' && c != '-') {
                return false
            }
        }
        return hasLetter
    }

    /**
     * The identity check returns 0 when both arguments are the same reference, including both
     * null. A single null argument makes the !! throw NullPointerException.
     */
    public fun <T : Comparable<T>> compareValues(a: T?, b: T?): Int {
        if (a === b) return 0
        return a!!.compareTo(b!!)
    }

    /**
     * Every path through this body ends in a throw, so it never returns a FileVisitResult.
     */
    fun visitFileFailed(path: Path, exc: Exception): FileVisitResult {
        // no base path is ever given, so relativizing against it always fails
        val base: Path? = null
        try {
            path.relativeTo(base!!)
            throw NullPointerException()
        } catch (e: IllegalArgumentException) {
            throw IllegalArgumentException(e.message + "\nthis path: " + path + "\nbase path: " + base, e)
        }
    }

    /**
     * Keys and values are URL-encoded in the given charset. Only values have '+' replaced by
     * "%20", entries with a null key are skipped, and a null value becomes empty. For example, {a:
     * "x y"} gives "a=x%20y". If the charset is unsupported, the error is logged and whatever was
     * built so far is returned.
     */
    public fun buildQueryString(params: AbstractMap<String?, String?>?, charset: String): String {
        if (params == null || params.isEmpty()) {
            return ""
        }
        val sb = StringBuilder(64)
        try {
            for (entry in params.entries) {
                if (entry.key == null) {
                    continue
                } else {
                    sb.append(URLEncoder.encode(entry.key, charset)).append("=")
                        .append(URLEncoder.encode(entry.value ?: "", charset).replace("+", "%20"))
                        .append("&")
                }
            }
            // Drops the '&' that the last appended entry left at the end.
            sb.deleteCharAt(sb.length - 1)
        } catch (e: UnsupportedEncodingException) {
            NetLogger.error("Request", "format params failed", null, e)
        }
        return sb.toString()
    }

    /**
     * The patch call is bracketed by stage markers 20 and 21 and reported under 19 as "1" or "0".
     * Locking on the ApkInstaller class serializes concurrent patches that go through this method.
     * A null path argument throws through !!.
     */
    public fun applyPatch(context: Context?, oldApkPath: String?, newApkPath: String?, originalApkPath: String?, deleteSourceApks: Boolean): Boolean {
        StatsReporter.markStage(20)
        val oldFile = File(oldApkPath!!)
        val newFile = File(originalApkPath!!)
        val result = synchronized(ApkInstaller::class.java) {
            ApkInstaller.applyPartialUpdate(context, newApkPath, oldFile.absolutePath, oldFile.length(), oldFile.lastModified(), oldFile, newFile, deleteSourceApks, 1)
        }
        StatsReporter.markStage(21)
        StatsReporter.report(19, if (result) "1" else "0")
        return result
    }

    /**
     * The directory sits under oldApkPath, named by a digest of the new file's path plus a
     * size-and-time key. So the same path with a changed size or modification time maps to a
     * different directory.
     */
    fun getApkDirectory(oldApkPath: String?, newApkPath: String?): String {
        val newFile = File(newApkPath!!)
        return File(oldApkPath!!, ApkInstaller.pathDigest(newFile.absolutePath) + "/" + ApkInstaller.sizeAndTimeKey(newFile.length(), newFile.lastModified())).absolutePath
    }

    public fun readConfig(key: String?): Any? {
        return e_2.c().g(key)
    }

    /**
     * Primitive classes are swapped for their boxed types; for example, the primitive int class
     * becomes java.lang.Integer. Non-primitive classes are returned unchanged.
     */
    public fun <T : Any> getJavaClass(t: KClass<T>): Class<T> {
        val clazz: Class<T> = t.java
        if (!clazz.isPrimitive) return clazz
        return when (clazz.name) {
            "boolean" -> Boolean::class.javaObjectType
            "char" -> Char::class.javaObjectType
            "byte" -> Byte::class.javaObjectType
            "short" -> Short::class.javaObjectType
            "int" -> Int::class.javaObjectType
            "float" -> Float::class.javaObjectType
            "long" -> Long::class.javaObjectType
            "double" -> Double::class.javaObjectType
            "void" -> Void::class.java
            else -> clazz
        } as Class<T>
    }

    /**
     * Checks only the following: length 7 to 15, characters limited to digits and dots, each
     * running octet at most 255, and at most three dots.
     */
    public fun isIpv4Address(ip: String?): Boolean {
        if (TextUtils.isEmpty(ip)) {
            return false
        }
        val charArray = ip!!.toCharArray()
        if (charArray.size < 7 || charArray.size > 15) {
            return false
        }
        var dotCount = 0
        var octet = 0
        for (c in charArray) {
            if (c in '0'..'9') {
                octet = (octet * 10) + (c - '0')
                if (octet > 255) {
                    return false
                }
            } else if (c == '.') {
                dotCount++
                if (dotCount > 3) {
                    return false
                }
                octet = 0
            } else {
                return false
            }
        }
        return true
    }

    /**
     * Hex groups must stay at or below 0xFFFF, there may be at most seven colons and at most one
     * "::", and a leading ':' must begin "::". The result is true when "::" appears or there are
     * at least seven colons, so "::1" passes and "1:2" fails.
     */
    public fun isIpv6Address(ip: String?): Boolean {
        if (TextUtils.isEmpty(ip)) {
            return false
        }
        val charArray = ip!!.toCharArray()
        if (charArray.size < 2) {
            return false
        }
        var hasDoubleColon = false
        var group = 0
        val start: Int
        var colonCount: Int
        // Starting as true lets an opening "::" be recognised as the double colon: from index 1,
        // the second ':' follows a "colon".
        var lastWasColon = true
        if (charArray[0] == ':') {
            if (charArray[1] != ':') {
                return false
            }
            start = 1
            colonCount = 1
        } else {
            start = 0
            colonCount = 0
        }
        for (index in start until charArray.size) {
            val c = charArray[index]
            val digit = Character.digit(c, 16)
            if (digit != -1) {
                group = (group shl 4) + digit
                if (group > 65535) {
                    return false
                }
                lastWasColon = false
            } else if (c == ':') {
                colonCount++
                if (colonCount > 7) {
                    return false
                }
                if (lastWasColon) {
                    if (hasDoubleColon) {
                        return false
                    }
                    hasDoubleColon = true
                } else {
                    group = 0
                    lastWasColon = true
                }
            } else {
                return false
            }
        }
        return hasDoubleColon || colonCount >= 7
    }

    public fun formatDottedNumber(value: Long): String {
        val sb = StringBuilder(16)
        var v = value
        var pow = 1000000000L
        do {
            sb.append(v / pow).append('.')
            v %= pow
            pow /= 1000L
        } while (pow > 0L)
        // Removes the dot appended after the last group.
        sb.setLength(sb.length - 1)
        return sb.toString()
    }

    /**
     * The json2 path is preferred when enabled and fastjson is used otherwise. If neither flag is
     * set, the result is null. A top-level value that is not an object fails the cast, and that
     * exception is logged and turned into null.
     */
    fun parseJson(b: ByteArray?): JSONObject? {
        if (b == null || b.size == 0) {
            return null
        }
        try {
            val q = MtopConfig.instance
            if (q.isJson2Enabled) {
                return parseJsonFallback(b)
            } else if (q.isFastJsonEnabled) {
                return JSON.parse(b) as JSONObject?
            }
        } catch (e: Exception) {
            TBSdkLog.e("mtopsdk.JsonUtil", "[JsonUtil]parse error", e)
        }
        return null
    }

    /**
     * Uses the same parser choice as parseJson. The json2 path is configured with the same two
     * parser features as parseJsonFallback.
     */
    public fun parseObject(b: ByteArray?, cls: Class<*>?): BaseOutDo? {
        if (cls == null || b == null || b.size == 0) {
            return null
        }
        try {
            val q = MtopConfig.instance
            if (q.isJson2Enabled) {
                val createDefault = ConfigFactory.createDefault()
                createDefault.featureOne = ParserFeature(1)
                createDefault.featureTwo = ParserFeature(2)
                return JsonSerializer.parseObject(b, cls, createDefault) as BaseOutDo?
            } else if (q.isFastJsonEnabled) {
                return JSON.parseObject<Any?>(b, cls) as BaseOutDo?
            }
        } catch (e: Exception) {
            TBSdkLog.e("mtopsdk.JsonUtil", "[JsonUtil]parseObject error", e)
        }
        return null
    }

    /**
     * Always uses the json2 serializer regardless of MtopConfig flags.
     */
    fun parseJsonFallback(b: ByteArray?): JSONObject? {
        if (b == null || b.size == 0) {
            return null
        }
        try {
            val createDefault = ConfigFactory.createDefault()
            createDefault.featureOne = ParserFeature(1)
            createDefault.featureTwo = ParserFeature(2)
            return JsonSerializer.parse(b, createDefault) as JSONObject?
        } catch (e: Exception) {
            TBSdkLog.e("mtopsdk.JsonUtil", "[JsonUtil]parseWithJson2 error", e)
            return null
        }
    }

    @Synchronized
    public fun scheduleInit(context: Context?) {
        // The Brabetix upload is handed to the main looper as message 1, so it runs there instead of
        // on the calling thread.
        if (subscriptionManager == null) {
            // This method does not set subscriptionManager itself, so while it stays null each
            // call posts a new upload message.
            val looperHandler = LooperHandler(Looper.getMainLooper(), 2)
            val uploader = BrabetixUploader(context, 7)
            AppLogger.init()
            try {
                val obtain = Message.obtain()
                obtain.what = 1
                obtain.obj = uploader
                looperHandler.sendMessage(obtain)
            } catch (ignored: Throwable) {
            }
        }
    }

    public fun putConfig(context: Any?, value: String?) {
        e_2.c().h(context, value)
    }

    public fun createSettings(obj: Any?, appkey: String?): S_2 {
        l_2.c(9, if (obj is Context) obj else null)
        val t = S_2.v()
        t.o(obj, appkey)
        return t
    }

    /**
     * Reverses the string, then maps '-' and '*' to ':'. For example, "a-b*c" gives "c:b:a". A
     * null argument throws.
     */
    fun reverseString(str: String?): String {
        return StringBuilder(str!!).reverse().toString().replace('-', ':').replace('*', ':')
    }

    /**
     * Leaves operatorName at "Unknown" when there is no telephony service, when the SIM is not
     * ready, or when an exception is thrown. Otherwise it uses a fixed name for the listed
     * operator codes, or the SIM's reported operator name.
     */
    @Synchronized
    fun updateNetworkOperatorName(context: Context) {
        AppLogger.debug("NetworkOperatorUtil", "updateNetworkOperatorName")
        try {
            val telephonyManager = context.getSystemService("phone") as TelephonyManager?
            if (telephonyManager == null) {
                operatorName = "Unknown"
                return
            }
            // The value 5 is TelephonyManager.SIM_STATE_READY. Any other state falls through to
            // the "Unknown" assignment at the end.
            if (telephonyManager.simState == 5) {
                val simOperator = telephonyManager.simOperator
                if (TextUtils.isEmpty(simOperator)) {
                    val simOperatorName = telephonyManager.simOperatorName
                    if (TextUtils.isEmpty(simOperatorName)) {
                        operatorName = "Unknown"
                        return
                    }
                    operatorName = simOperatorName
                    return
                } else if (simOperator == "46000" || simOperator == "46002" || simOperator == "46007" || simOperator == "46008") {
                    operatorName = "中国移动"
                    return
                } else if (simOperator == "46001" || simOperator == "46006" || simOperator == "46009") {
                    operatorName = "中国联通"
                    return
                } else if (simOperator == "46003" || simOperator == "46005" || simOperator == "46011") {
                    operatorName = "中国电信"
                    return
                } else {
                    val simOperatorName2 = telephonyManager.simOperatorName
                    if (TextUtils.isEmpty(simOperatorName2)) {
                        operatorName = "Unknown"
                        return
                    }
                    operatorName = simOperatorName2
                    return
                }
            }
        } catch (e: Exception) {
            AppLogger.error("NetworkOperatorUtil", e)
        }
        operatorName = "Unknown"
    }
}
