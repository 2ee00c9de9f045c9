/*
 * Gathers static helpers for building URL-encoded query strings and URLs, comparing and
 * classifying characters, checking ranges, and forwarding statistics to the WaStatImp singleton.
 * URL errors are logged through TBSdkLog rather than thrown. The stat methods look up
 * WaStatImp.instance(), return quietly when it is null, and print rather than rethrow failures.
 * addStat stamps the caller's map and queues it under the instance's lock. scheduleStatFlush posts
 * a delayed StatFlushTask on the instance's handler.
 */
package app.range

import android.util.Pair
import android.view.View

import androidx.core.view.descendants

import java.lang.reflect.Field
import java.net.URL
import java.net.URLEncoder
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.intercepted as interceptedContinuation

import mtopsdk.common.util.StringUtils
import mtopsdk.common.util.TBSdkLog

import app.config.ConfigStore
import app.report.ErrorReporter
import app.service.ServiceLocator
import app.stat.StatEntry
import app.stat.StatFlushTask
import app.stat.WaStatImp
import app.viewtag.ViewTagHolder

import com.velriria.funaudio.cosyvoice.R

object NetworkUtils {
    @JvmField
    var lookupField: Field? = null
    @JvmField
    var lookupFieldFailed = false
    @JvmField
    var lookupClass: Class<*>? = null
    @JvmField
    var lookupClassFailed = false
    @JvmField
    var secondLookupField: Field? = null
    @JvmField
    var secondLookupFailed = false
    @JvmField
    var thirdLookupField: Field? = null
    @JvmField
    var thirdLookupFailed = false

    @JvmStatic
    fun clearTags(view: View) {
        // Each view in view.descendants that has no ViewTagHolder under R.id.tag_holder gets an
        // empty one stored there.
        val descendants = view.descendants
        descendants.forEach { child ->
            var tagHolder = child.getTag(R.id.tag_holder) as ViewTagHolder?
            if (tagHolder == null) {
                tagHolder = ViewTagHolder()
                child.setTag(R.id.tag_holder, tagHolder)
            }
            val items = tagHolder.items
            val lastIndex = items.lastIndex
            if (-1 < lastIndex) {
                // Any registered item fails its listener cast
                items[lastIndex]!!
                throw ClassCastException()
            }
        }
    }

    @JvmStatic
    fun checkRadix(radix: Int) {
        // Accepts 2 through 36 inclusive, the same bounds as Character.MIN_RADIX and
        // Character.MAX_RADIX; anything else throws IllegalArgumentException with the message
        // shown.
        require(radix in 2..36) { "radix $radix was not in valid range 2..36" }
    }

    /**
     * min is tested first, so when min is above max, values below min return min and all others
     * return max. Example: 5.clamp(0, 3) is 3 and -2.clamp(0, 3) is 0.
     */
    @JvmStatic
    fun Int.clamp(min: Int, max: Int) = if (this < min) min else if (this > max) max else this

    @JvmStatic
    fun buildQueryString(params: HashMap<String, String>?): String? {
        // A null map gives null, while an empty map gives an empty string.
        if (params == null) {
            return null
        }

        StringUtils.isBlank("utf-8")

        val queryString = StringBuilder(64)
        // Pairs come out in the HashMap's iteration order, which need not match insertion order.
        val iterator = params.entries.iterator()

        while (iterator.hasNext()) {
            val param = iterator.next()
            try {
                // Keys and values are encoded with URLEncoder in UTF-8, so a space becomes '+' and
                // '&' becomes %26; a null key or value is appended as the text null. Example: q
                // mapped to "a b" gives q=a+b.
                val encodedKey = if (param.key != null) URLEncoder.encode(param.key, "utf-8") else null
                val encodedValue = if (param.value != null) URLEncoder.encode(param.value, "utf-8") else null
                queryString.append(encodedKey).append("=").append(encodedValue)
                // '&' is written after a pair only when another entry follows.
                if (iterator.hasNext()) {
                    queryString.append("&")
                }
            } catch (e: Throwable) {
                // A failing entry is logged, and the loop continues with the next entry.
                TBSdkLog.e("mtopsdk.NetworkConverterUtils", "[createParamQueryStr]getQueryStr error ---$e")
            }
        }
        return queryString.toString()
    }

    @JvmStatic
    fun charEquals(c1: Char, c2: Char, ignoreCase: Boolean): Boolean {
        // An exact match returns before any case handling; without ignoreCase, only that match
        // counts.
        if (c1 == c2) {
            return true
        }

        if (!ignoreCase) {
            return false
        }

        // Comparing the uppercase forms and then their lowercase forms also catches characters
        // whose uppercase differs but lowercase agrees. Example: 'a' and 'A' both uppercase to
        // 'A'.
        val upper1 = Character.toUpperCase(c1)
        val upper2 = Character.toUpperCase(c2)
        return upper1 == upper2 || Character.toLowerCase(upper1) == Character.toLowerCase(upper2)
    }

    @JvmStatic
    fun buildUrl(baseUrl: String?, requestParams: HashMap<String, String>?): URL? {
        // A null or blank base is logged and gives null without the parameters being read.
        if (StringUtils.isBlank(baseUrl)) {
            TBSdkLog.e("mtopsdk.NetworkConverterUtils", "[initUrl]baseUrl is blank,initUrl error")
            return null
        }

        try {
            val urlBuilder = StringBuilder(baseUrl)
            if (requestParams != null) {
                val queryString = buildQueryString(requestParams)
                // The query is appended only when it is non-blank and the base has no '?' yet; a
                // base that already has a query keeps it, and the parameters are not added.
                if (StringUtils.isNotBlank(queryString) && urlBuilder.indexOf("?") == -1) {
                    urlBuilder.append("?").append(queryString)
                }
            }
            // A malformed result throws inside the try, is logged, and the method returns null.
            return URL(urlBuilder.toString())
        } catch (e: Exception) {
            TBSdkLog.e("mtopsdk.NetworkConverterUtils", "[initUrl] build fullUrl error", e)
        }
        return null
    }

    /**
     * Delegates to the standard library's intercepted(), which wraps the continuation with its
     * context's interceptor.
     */
    @JvmStatic
    fun <T> Continuation<T>.intercepted(): Continuation<T> = interceptedContinuation()

    /**
     * isSpaceChar adds Unicode space separators, such as the no-break space, that isWhitespace
     * leaves out.
     */
    @JvmStatic
    fun Char.isBlankChar(): Boolean =
        Character.isWhitespace(this) || Character.isSpaceChar(this)

    @JvmStatic
    fun swallowError(throwable: Throwable) {
        try {
            val hook = ServiceLocator.instance.find(ErrorReporter::class.java)
            if (hook != null) {
                throw ClassCastException()
            }

            throw NullPointerException()
        } catch (e: Throwable) {
            return
        }
    }

    @JvmStatic
    fun statEvent(value: Int, paramsJson: String, extendJson: String) {
        try {
            // Returns early when WaStatImp.instance() is null and prints any Throwable instead of
            // rethrowing, so callers never see a stat failure.
            if (WaStatImp.instance() == null) {
                com.uc.webview.export.internal.utility.a_2.i("SDKWaStat", "stat>>WaStatImp not inited")
                return
            }

            WaStatImp.instance().addEvent(1, value, 0, paramsJson, extendJson)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun statRecord(paramsJson: String?) {
        // A null paramsJson returns before WaStatImp is consulted, and extendJson is sent as null.
        if (paramsJson == null) return

        try {
            if (WaStatImp.instance() == null) {
                com.uc.webview.export.internal.utility.a_2.i("SDKWaStat", "stat>>WaStatImp not inited")
                return
            }

            WaStatImp.instance().addEvent(0, 0, 1, paramsJson, null)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun statEventWithValue(paramsJson: String, extendJson: String) {
        try {
            if (WaStatImp.instance() == null) {
                com.uc.webview.export.internal.utility.a_2.i("SDKWaStat", "stat>>WaStatImp not inited")
                return
            }

            // Same guard as statEvent, with the event value fixed at 1.
            WaStatImp.instance().addEvent(1, 1, 0, paramsJson, extendJson)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun addStat(statistic: Pair<String, HashMap<String, String>>) {
        try {
            if (WaStatImp.instance() == null) {
                com.uc.webview.export.internal.utility.a_2.i("SDKWaStat", "stat>>WaStatImp not inited")
                return
            }

            val statInstance = WaStatImp.instance()
            WaStatImp.prepare(statistic)
            statistic.second.toString()
            // The pending list is created lazily and appended to under the instance's lock, so
            // concurrent calls do not race on it.
            synchronized(statInstance.lock) {
                if (statInstance.pendingStats == null) {
                    statInstance.pendingStats = ArrayList()
                }
                val date = Date(System.currentTimeMillis())
                // The caller's map is changed in place: tm gets the formatted current time, then
                // sdk_sn and ver are added before the pair is wrapped in a StatEntry.
                statistic.second.put("tm", statInstance.dateFormat.format(date))
                val second: MutableMap<String, String> = statistic.second
                second.put("sdk_sn", "201206155404")
                second.put("ver", com.uc.webview.export.b_2.a)
                statInstance.pendingStats.add(StatEntry(statistic.first, statistic.second))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun scheduleStatFlush() {
        val statInstance = WaStatImp.instance()
        if (statInstance == null) {
            return
        }

        // Returns without scheduling when the check on the configured suffix is true;
        // processDataSuffix may be null.
        val processDataSuffix = ConfigStore.read("process_private_data_dir_suffix") as String?
        if (com.uc.webview.export.internal.utility.h_2.G(processDataSuffix)) {
            return
        }

        // The flush task runs on the instance's handler 15000 ms (15 s) later, and each call posts
        // another task.
        statInstance.handler().postDelayed(StatFlushTask(statInstance, 2), 15000L)
    }
}
