/*
 * Collects static helpers for a hybrid web view: URL permission checks that decide whether
 * navigation is blocked and may warn the user, and a parser that turns SVG-style path strings into
 * PathSegment arrays. Other helpers adjust font weight, read cache files, compare and print array
 * slices, and keep a recent-symbols list. The path parser runs parsePathData and
 * findNextInstruction to split the commands, then getFloats and extract to split each command's
 * numbers, with resizeFloatArray trimming the result. The recent-symbols functions share the prefs
 * field, which must be assigned before they do anything; saving reads the current list through
 * loadRecentSymbols and writes it back.
 */
package app.webutil

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import app.broadcast.LocalBroadcastManagerHelper
import app.compat2.UrlConfig
import app.graphics.PathSegment
import app.hybrid.HybridWebView
import app.hybrid.OpenUrlClickListener
import app.hybrid.ReloadOrFinishListener
import app.support.clamp
import app.util2.MathUtils
import org.json.JSONArray
import java.io.File

abstract class WebUtils {

    companion object {

        /**
         * Null until a caller sets it; while it is null, loading returns an empty list and saving
         * does nothing.
         */
        var prefs: SharedPreferences? = null
        fun adjustTypefaceWeight(configuration: Configuration, typeface: Typeface?): Typeface? {
            // fontWeightAdjustment and Typeface.weight exist only from API 31, so older devices
            // get null.
            if (Build.VERSION.SDK_INT < 31) return null
            // Int.MAX_VALUE is the undefined marker and 0 means no change; either case, or a null
            // typeface, returns null so the caller keeps its own typeface.
            if (configuration.fontWeightAdjustment != Int.MAX_VALUE && configuration.fontWeightAdjustment != 0 && typeface != null) {
                // E.g. weight 400 with adjustment 300 requests 700; the sum passes through clamp
                // with bounds 1 and 1000, and the new typeface keeps the italic flag.
                return Typeface.create(
                    typeface, clamp(
                        typeface.weight + configuration.fontWeightAdjustment, 1,
                        1000
                    ), typeface.isItalic
                )
            }
            return null
        }

        fun checkUrlAccess(
            url: String,
            activity: Context?,
            webView: HybridWebView
        ): Boolean {
            // A true result means the navigation is blocked; when neither config is usable,
            // nothing is checked and the URL is allowed.
            if (!webView.canUseGlobalUrlConfig() && !webView.canUseUrlConfig()) {
                return false
            }
            if ("allowAll".equals(UrlConfig.getInstance().getUrlPermission(url), ignoreCase = true)) {
                // allowAll also switches the view into allow-all mode, so later calls skip the
                // per-host lookup below.
                webView.setAllowAllOpen(true)
                return false
            }
            // 是否屏蔽外部链接的打开
            var isForbidden = false
            var hostPermission: String? = null
            // When the view already allows everything, hostPermission stays null and isForbidden
            // stays false, so the method returns false.
            if (!webView.allowAllOpen()) {
                val uri = Uri.parse(url)
                val host = uri.host
                val scheme = uri.scheme
                hostPermission = UrlConfig.getInstance().getUrlPermission(url)
                if ("allow".equals(
                        hostPermission,
                        ignoreCase = true
                    ) || "allowAll".equals(
                        hostPermission,
                        ignoreCase = true
                    ) || "forbidden".equals(hostPermission, ignoreCase = true)
                ) {
                    // Any recognised permission value returns here: true for "forbidden", else false.
                    return "forbidden".equals(hostPermission, ignoreCase = true)
                } else {
                    // Any other permission value counts as not whitelisted. With an Activity, the
                    // URL is blocked, a local broadcast announces the visit, and a non-cancelable
                    // dialog offers OpenUrlClickListener or ReloadOrFinishListener; without an
                    // Activity the URL is allowed.
                    if (activity is Activity) {
                        isForbidden = true
                        val nonWhlistIntent =
                            Intent("NON_WHITELIST_URL_VISIT")
                        nonWhlistIntent.putExtra("url", url)
                        nonWhlistIntent.putExtra("whitelistAvailable", 1)
                        nonWhlistIntent.putExtra("from", "windvane")
                        LocalBroadcastManagerHelper.from(activity.applicationContext)
                            .dispatchBroadcast(nonWhlistIntent)
                        AlertDialog.Builder(activity).setTitle("提示").setMessage("下个页面不受我们控制哦，使用时请注意安全$scheme://$host")
                            .setPositiveButton("浏览器打开",
                                OpenUrlClickListener(
                                    url,
                                    activity,
                                    webView
                                )
                            )
                            .setNegativeButton(
                                "取消",
                                ReloadOrFinishListener(activity, webView)
                            )
                            .setCancelable(false).create().show()
                    }
                }
            }
            if ("forbidden".equals(hostPermission, ignoreCase = true) || isForbidden) {
                return true
            }
            return false
        }

        fun copyPathSegments(eS: Array<out PathSegment>): Array<PathSegment> {
            // Builds a new array of the same length by passing each element to PathSegment's
            // one-argument constructor.
            return Array(eS.size) { index ->
                PathSegment(eS[index])
            }
        }

        fun fillNulls(array: Array<Any?>, start: Int, end: Int) {
            // Clears indices from start inclusive to end exclusive; start >= end changes nothing,
            // and indices outside the array throw.
            for (i in start until end) {
                array[i] = null
            }
        }

        fun getResourceIdFromAttr(context: Context, attr: Int): Int {
            val typedArray =
                context.obtainStyledAttributes(android.R.style.Animation_Activity, intArrayOf(attr))
            val attributeResourceId = typedArray.getResourceId(0, -1)
            typedArray.recycle()
            return attributeResourceId
        }

        fun isNumeric(s: String): Boolean {
            // Only ASCII digits count: empty, "-1", "1.5" and " 7" all return false.
            if (s.isEmpty()) {
                return false
            }
            for (char in s) {
                if (char !in '0'..'9') {
                    return false
                }
            }
            return true
        }

        fun parsePathData(pathData: String): Array<PathSegment> {
            val pointers = ArrayList<PathSegment>()

            var lastInstruction = 0
            var nextInstruction = 1

            // Each pass cuts from the previous command letter up to the next one. E.g. "M1,2L3,4":
            // the first pass finds 'L' at 4 and adds M [1, 2]; the second finds no letter, gets
            // length 8 and adds L [3, 4].
            while (nextInstruction < pathData.length) {
                nextInstruction = findNextInstruction(pathData, nextInstruction)
                val subPath = pathData.substring(lastInstruction, nextInstruction).trim()
                // Whitespace-only chunks are skipped; subPath[0] is the command letter.
                if (subPath.isNotEmpty()) {
                    val f = getFloats(subPath)
                    pointers.add(PathSegment(subPath[0], f))
                }
                lastInstruction = nextInstruction
                nextInstruction++
            }

            // The loop never reaches a lone command letter at the very end, so it is added here
            // with no numbers. E.g. in "M1,2z" the loop stops after cutting "M1,2" with
            // lastInstruction 4, and 'z' is added.
            if (nextInstruction - lastInstruction == 1 && lastInstruction < pathData.length) {
                pointers.add(PathSegment(pathData[lastInstruction], FloatArray(0)))
            }

            return pointers.toTypedArray()
        }
        private fun findNextInstruction(s: String, start: Int): Int {
            var index = start
            while (index < s.length) {
                val c = s[index]
                // The products are <= 0 only for letters A to Z or a to z; e and E are excluded
                // because they mark exponents inside numbers.
                if (((c - 'Z') * (c - 'A') <= 0 || (c - 'z') * (c - 'a') <= 0) &&
                    c != 'e' && c != 'E'
                ) {
                    return index
                }
                index++
            }
            // When no letter is found, s.length is returned, which ends parsePathData's loop.
            return index
        }
        private fun getFloats(s: String): FloatArray {
            // Close-path commands take no numbers.
            if (s[0] == 'z' || s[0] == 'Z') {
                return FloatArray(0)
            }
            try {
                // s.length bounds the count, since each number needs at least one character;
                // startPosition 1 skips the command letter.
                val results = FloatArray(s.length)
                var count = 0
                var startPosition = 1
                var endPosition: Int
                val len = s.length
                while (startPosition < len) {
                    endPosition = extract(s, startPosition)
                    var retriggerDot = false
                    // Equal positions mean an empty token, e.g. from two separators in a row, and
                    // nothing is added.
                    if (startPosition < endPosition) {
                        results[count] = java.lang.Float.parseFloat(s.substring(startPosition, endPosition))
                        count++
                    }
                    // A '-' or a second '.' also starts the next number
                    if (endPosition < len) {
                        when (s[endPosition]) {
                            '-' -> retriggerDot = true
                            '.' -> retriggerDot = true
                        }
                    }
                    // Example "L-1.5.5": extract from 1 stops at the second '.' at index 5, giving
                    // -1.5; that '.' starts the next number, so scanning resumes at 5 and reads
                    // .5, giving [-1.5, 0.5].
                    startPosition = if (retriggerDot) endPosition else endPosition + 1
                }
                // Trims the array to the count actually parsed.
                return resizeFloatArray(results, count)
            } catch (e: NumberFormatException) {
                // Wraps the parse failure with the text of the chunk that failed.
                throw RuntimeException("error in parsing \"$s\"", e)
            }
        }
        fun resizeFloatArray(a: FloatArray, newLength: Int): FloatArray {
            // A shorter newLength truncates and a longer one pads with zeros: [1, 2, 3] becomes
            // [1, 2] at length 2 and [1, 2, 3, 0, 0] at length 5.
            if (newLength < 0) {
                throw IllegalArgumentException()
            }

            val n = a.size
            if (n < 0) {
                throw ArrayIndexOutOfBoundsException()
            }

            val min = Math.min(newLength, n)
            val b = FloatArray(newLength)
            System.arraycopy(a, 0, b, 0, min)

            return b
        }

        private fun extract(s: String, start: Int): Int {
            // Now looking for ' ', ',', '.' or '-' from the start.
            var endPosition = start
            var seenDot = false
            var isExponential = false

            val len = s.length
            while (endPosition < len) {
                // Remembers whether the previous character was e or E, so a '-' right after it
                // stays in the number: "1e-5" is one token.
                val isPrevExponential = isExponential
                isExponential = false
                when (s[endPosition]) {
                    ' ', ',' -> {
                        return endPosition
                    }

                    '-' -> {
                        // A leading '-' belongs to the current number and a later one ends it, so
                        // "1-2" splits before the '-'.
                        if (endPosition != start && !isPrevExponential) {
                            return endPosition
                        }
                    }

                    '.' -> {
                        // The first '.' is a decimal point; a second one starts the next number.
                        if (!seenDot) {
                            seenDot = true
                        } else {
                            return endPosition
                        }
                    }

                    'E', 'e' -> {
                        isExponential = true
                    }
                }
                endPosition++
            }
            return endPosition
        }
        fun readCacheFile(id: String, hash: String): String {
            // A relative path, which java.io.File resolves against the process working directory.
            val filePath = "WindVane_" + id + hash
            var content: String = ""
            try {
                val file: File = File(filePath)
                // A missing file, or any Exception while reading, gives an empty string; the bytes
                // are decoded with the default charset.
                content =
                    if (file.exists()) String(MathUtils.readFileBytes(file)) else ""

            } catch (e: Exception) {
                content = ""
            }
            return content
        }
        
        fun sliceEquals(array: Array<Any?>, offset: Int, count: Int, other: List<*>): Boolean {
            // Compares count elements from offset with other using equals; a size mismatch returns
            // false at once, and a slice past the array end throws.
            if (count != other.size) {
                return false
            }
            for (i in 0 until count) {
                if (array[offset + i] != other[i]) {
                    return false
                }
            }
            return true
        }
        
        fun sliceToString(array: Array<Any?>, offset: Int, count: Int, self: Collection<*>): String {
            val sb = StringBuilder(2 + count * 3)
            sb.append("[")
            for (i in 0 until count) {
                if (i > 0) {
                    sb.append(", ")
                }
                val element = array[offset + i]
                // An element that is the collection itself prints as a placeholder rather than
                // recursing; e.g. elements "a" and null give "[a, null]".
                if (element === self) {
                    sb.append("(this Collection)")
                } else {
                    sb.append(element)
                }
            }
            sb.append("]")
            return sb.toString()
        }
        fun loadRecentSymbols(): ArrayList<String> {
            val currentPrefs = prefs ?: return ArrayList()
            // A missing prefs or key yields an empty list; malformed JSON is caught below.
            val json = currentPrefs.getString("recent_symbols", null) ?: return ArrayList()
            return try {
                val arr = JSONArray(json)
                ArrayList<String>().apply {
                    for (i in 0 until arr.length()) {
                        val symbol = arr.getString(i)
                        // Numeric and blank entries are dropped while loading.
                        if (!isNumeric(symbol) && !symbol.isBlank()) {
                            add(symbol)
                        }
                    }
                }
            } catch (e: Exception) {
                ArrayList()
            }
        }

        fun saveRecentSymbol(symbol: String) {
            // Blank and all-digit symbols are never stored.
            if (symbol.isEmpty() || symbol.isBlank() || isNumeric(symbol)) return
            val currentPrefs = prefs ?: return
            val currentList = loadRecentSymbols().toMutableList()

            // Move to front: remove drops the first existing copy, then the symbol goes to index
            // 0. E.g. saving b into [a, b, c] gives [b, a, c].
            currentList.remove(symbol)
            currentList.add(0, symbol)

            // Keeps at most 24 entries by dropping the oldest from the tail.
            if (currentList.size > 24) {
                currentList.subList(24, currentList.size).clear()
            }

            val jsonArr = JSONArray()
            currentList.forEach { jsonArr.put(it) }
            // apply writes to disk asynchronously, but later reads from the same SharedPreferences
            // see the new list at once.
            currentPrefs.edit().putString("recent_symbols", jsonArr.toString()).apply()
        }

    }

}
