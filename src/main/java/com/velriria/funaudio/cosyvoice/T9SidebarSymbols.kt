/*
 * Stores and serves the sidebar symbol lists for the PINYIN and NUMBER keyboards. Each type has
 * its own key in the "keyboard_settings" preferences, holding a JSON array of strings. getSymbols
 * reads that key once per type; it falls back to TextSymbols defaults when the key is absent or
 * cannot be decoded, passes decoded lists through buildSymbolSuggestions, and caches the result.
 * saveSymbolsPref writes only to preferences, so getSymbols keeps returning the cached list for a
 * type until that type's entry is removed from cache.
 */
package com.velriria.funaudio.cosyvoice

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.velriria.funaudio.cosyvoice.tools.Logger
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONArray
import org.json.JSONException

internal object T9SidebarSymbols {
    private const val TAG = "T9SidebarSymbols"

    /**
     * A copy-on-write set, so any iteration works on a snapshot taken when it starts.
     */
    val listeners = CopyOnWriteArraySet<ServiceHolder>()

    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Filled only by getSymbols, one entry per type.
     */
    val cache = HashMap<SidebarSymbolType, List<String>>()

    private fun prefs(context: Context) = context.getSharedPreferences("keyboard_settings", Context.MODE_PRIVATE)

    fun loadSymbolsPref(
        context: Context,
        type: SidebarSymbolType,
    ): String? {
        val prefs = prefs(context)
        return when (type) {
            SidebarSymbolType.PINYIN -> prefs.getString("t9_sidebar_symbols", null)
            SidebarSymbolType.NUMBER -> prefs.getString("number_sidebar_symbols", null)
        }
    }

    fun saveSymbolsPref(
        context: Context,
        type: SidebarSymbolType,
        json: String?,
    ) {
        val prefs = prefs(context)
        when (type) {
            SidebarSymbolType.PINYIN -> {
                // Passing null removes the key, so the next uncached getSymbols call returns the
                // built-in defaults.
                if (json == null) {
                    prefs.edit().remove("t9_sidebar_symbols").apply()
                } else {
                    prefs.edit().putString("t9_sidebar_symbols", json).apply()
                }
            }

            SidebarSymbolType.NUMBER -> {
                if (json == null) {
                    prefs.edit().remove("number_sidebar_symbols").apply()
                } else {
                    prefs.edit().putString("number_sidebar_symbols", json).apply()
                }
            }
        }
    }

    // Decodes a JSON array of strings; returns null if it cannot be parsed or holds a non-string entry.
    private fun parseJsonStringList(json: String): List<String>? {
        try {
            val array = JSONArray(json)
            val result = ArrayList<String>(array.length())
            for (i in 0 until array.length()) {
                // Any entry that is not a String rejects the whole array: ["a", 1] returns null,
                // and so does a JSON null entry.
                val item = array.get(i) as? String ?: return null
                result.add(item)
            }
            // An empty array gives an empty list, which is still passed on for sanitizing.
            return result
        } catch (e: JSONException) {
            return null
        }
    }

    // Performs a SharedPreferences read + JSON decode + sanitize on cache miss.
    @Synchronized
    fun getSymbols(
        context: Context,
        type: SidebarSymbolType,
    ): List<String> =
        cache[type] ?: run {
            val json = loadSymbolsPref(context, type)
            val symbols =
                if (json == null) {
                    TextSymbols.getSymbolsForType(type)
                } else {
                    val decoded = parseJsonStringList(json)
                    if (decoded == null) {
                        Logger.e(TAG, "get: type=${type.label} decode failed, cause=parse_failed length=${json.length}")
                        TextSymbols.getSymbolsForType(type)
                    } else {
                        // dropped counts the decoded entries that buildSymbolSuggestions left out
                        // of the normalized list.
                        val (normalized, dropped) = TextSymbols.buildSymbolSuggestions(decoded, type)
                        if (dropped > 0) {
                            Logger.w(TAG, "get: type=${type.label} sanitized, dropped=$dropped count=${normalized.size}")
                        }
                        normalized
                    }
                }
            // Fallback lists are cached too, so a stored value that fails to parse is logged only
            // once per type while it stays cached.
            cache[type] = symbols
            symbols
        }
}
