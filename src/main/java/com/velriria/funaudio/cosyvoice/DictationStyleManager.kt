/*
 * Holds a process-wide cache of custom dictation styles together with icon and fetch state, and
 * keeps the saved style selection consistent with it. Style lists arrive as JSON and are parsed
 * into items. When a selected custom style disappears remotely, or the account changes, the
 * selection is cleared and STYLE mode falls back to standard polish. Refreshes go through
 * VoiceInputManager behind an in-flight flag and a 60-second cooldown. Icons come from a fixed
 * emoji table, chosen by name hash or by a random base plus an offset saved per style id.
 */
package com.velriria.funaudio.cosyvoice

import android.content.Context
import android.os.Build
import android.os.SystemClock
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.adapters.SkillStylePreset
import org.json.JSONObject
import java.util.Random

/**
 * 听写风格管理器
 *
 * 管理风格列表、图标索引、增删操作等。
 * 所有 SharedPreferences 操作通过传入的 Context 进行。
 */
object DictationStyleManager {

    private const val PREFS_NAME = "dictation_style"

    // ==================== 内存缓存 ====================

    /** 内存中的风格列表 */
    @Volatile
    var styles: List<DictationStyleItem> = emptyList()

    val styleListeners = ArrayList<(List<DictationStyleItem>) -> Unit>()

    // ==================== 内存状态 ====================

    /** 是否正在加载风格列表 */
    @Volatile
    var styleLoading = false

    /** 风格版本号，保存图标偏移后递增 */
    @Volatile
    var styleVersion = 0L

    /** 图标偏移量 */
    @JvmField
    @Volatile
    var iconOffset = 0

    /** 是否正在请求风格列表（防重） */
    @Volatile
    var fetchInProgress = false

    /** 上次拉取时间（elapsedRealtime，用于 60s 冷却） */
    @Volatile
    var lastFetchTime = 0L

    /** 随机选取的基准图标索引，-1 表示尚未选取 */
    @Volatile
    var cachedIconIndex = -1

    // ==================== 常量 & 纯函数 ====================

    @JvmField
    val LOCK = Any()

    @JvmField
    val emojiIcons = arrayOf(
        "\ud83e\udd14", "\u263a\ufe0f", "\ud83d\ude05", "\ud83c\udf75", "\ud83d\ude45",
        "\ud83d\ude2d", "\u2639\ufe0f", "\ud83c\udf39", "\ud83e\udd2a", "\ud83e\udd2c", "\ud83e\udee3",
        "\ud83e\udee8", "\ud83d\ude11", "\ud83e\uddd1\u200d\ud83d\udcbb"
    )

    /**
     * SDK 版本限制表
     * key: emojiIcons 中的图标索引
     * value: 正常显示该图标所需的最低 SDK 版本
     */
    val sdkOverrides = mapOf(11 to 34)

    /**
     * 清除选中风格；若当前处于 STYLE 模式则回退到标准润色。
     */
    fun clearSelectionFallbackToStandard(context: Context) {
        // The mode is read before the style is cleared, so the fallback applies only when STYLE
        // mode was active.
        val wasStyleMode = AppPreferences.getOutputMode(context) == AppPreferences.OutputMode.STYLE
        AppPreferences.setPolishStyle(context, null)
        if (wasStyleMode) {
            AppPreferences.setOutputMode(context, AppPreferences.OutputMode.POLISH)
            AppPreferences.setPolishLevel(context, AppPreferences.PolishLevel.STANDARD)
        }
        // The engine side gets an empty style whatever the previous mode was.
        VoiceInputManager.setPolishStyle("")
        Logger.i("DictationStyleManager", "clearSelectionFallbackToStandard: wasStyleMode=$wasStyleMode")
    }

    /** Drops the cached styles first, so the selection cannot rebind to a stale style. */
    fun clearOnAccountChanged(context: Context) {
        styles = emptyList()
        clearSelectionFallbackToStandard(context)
        Logger.i("DictationStyleManager", "clearOnAccountChanged: style cache + selection cleared")
    }

    /**
     * Sums the code points, with a surrogate pair counting once, and takes the total modulo the 14
     * icons: "ab" gives 97 + 98 = 195, and 195 % 14 = 13.
     */
    fun hashToIconIndex(name: String): Int {
        if (name.isEmpty()) return 0
        var hash = 0L
        var i = 0
        while (i < name.length) {
            val cp = name.codePointAt(i)
            hash += cp.toLong()
            i += Character.charCount(cp)
        }
        return (hash % emojiIcons.size).toInt()
    }

    /**
     * 按索引取图标，跳过当前系统版本无法正常显示的 emoji。
     */
    fun getIconForIndex(index: Int): String {
        // Negative indices wrap too: -1 becomes ((-1 % 14) + 14) % 14 = 13.
        var actualIndex = ((index % emojiIcons.size) + emojiIcons.size) % emojiIcons.size

        var attempts = 0
        while (true) {
            // Steps past icons that need a newer SDK: index 11 below SDK 34 becomes 12. The
            // attempts cap keeps the loop finite.
            val override = sdkOverrides[actualIndex] ?: break
            if (Build.VERSION.SDK_INT >= override) break
            if (attempts >= emojiIcons.size) break
            actualIndex = (actualIndex + 1) % emojiIcons.size
            attempts++
        }

        return emojiIcons[actualIndex]
    }

    /**
     * Needs an object with a "styles" array. Non-object entries and entries whose styleId is empty
     * or missing are skipped, a missing name or description becomes an empty string, and any parse
     * error returns an empty list.
     */
    fun parseStyles(json: String?): List<DictationStyleItem> {
        if (json.isNullOrEmpty()) return emptyList()
        return try {
            val root = JSONObject(json)
            val arr = root.optJSONArray("styles") ?: return emptyList()
            buildList {
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val styleId = obj.optString("styleId")
                    // styleId 为空的条目直接跳过
                    if (styleId.isEmpty()) {
                        Logger.w("DictationStyleManager", "parseStyles: skip entry with empty styleId")
                        continue
                    }
                    val name = obj.optString("name")
                    val description = obj.optString("description")
                    add(DictationStyleItem(styleId, name, description))
                }
            }
        } catch (e: Exception) {
            Logger.w("DictationStyleManager", "parseStyles failed: ${e.message}")
            emptyList()
        }
    }

    // ==================== 选中态一致性收敛 ====================

    /**
     * 收敛当前选中自定义风格与最新远端列表的一致性。
     * 若选中项既不是内置风格，也不是远端仍存在的自定义风格
     * （列表中已无对应 styleId），则清除 polishStyle，并从 STYLE 模式降级到 (POLISH, STANDARD)。
     *
     * @return 是否执行了收敛操作
     */
    fun reconcileSelection(context: Context, sdkStyleList: List<DictationStyleItem>): Boolean {
        // Every early return leaves the selection alone, so only a selected custom style absent
        // from sdkStyleList is cleared. In STYLE mode, an empty list clears any custom selection.
        val mode = AppPreferences.getOutputMode(context)
        if (mode != AppPreferences.OutputMode.STYLE) return false
        val selectedId = AppPreferences.getPolishStyle(context)
        if (selectedId.isNullOrEmpty()) return false
        val isBuiltin = SkillStylePreset.entries.any { it.polishStyle() == selectedId }
        if (isBuiltin) return false
        val stillExists = sdkStyleList.any { it.styleId == selectedId }
        if (stillExists) return false
        Logger.i(
            "DictationStyleManager",
            "reconcileSelection: selected custom style removed remotely, fallback to standard, styleId=$selectedId",
        )
        clearSelectionFallbackToStandard(context)
        return true
    }

    /**
     * 选中风格预热：
     * 当处于 STYLE 模式、选中 styleId 非空且不是内置风格、且已登录时，异步刷新风格列表。
     * 60s 冷却避免频繁刷新。
     */
    fun refreshStylesIfNeeded(context: Context) {
        val mode = AppPreferences.getOutputMode(context)
        if (mode != AppPreferences.OutputMode.STYLE) return
        val selectedId = AppPreferences.getPolishStyle(context)
        if (selectedId.isNullOrEmpty()) return
        // 已命中内置风格，无需刷新
        if (SkillStylePreset.entries.any { it.polishStyle() == selectedId }) return
        if (!CoCreationManager.isLoggedIn()) return

        val now = SystemClock.elapsedRealtime()
        if (fetchInProgress) return
        if (now - lastFetchTime < 60_000) return

        // Both guards are set before the async call, so repeat calls return early while it runs or
        // within 60 s. A fetch at 100000 ms blocks further calls until 160000 ms.
        lastFetchTime = now
        fetchInProgress = true
        VoiceInputManager.getDictationStylesAsync(
            1,
            20,
            DictationStyleResultCallback(context, 0)
        )
    }

    /** 从风格列表中移除指定风格 ID */
    fun removeStyle(styleId: String) {
        // Replaces the list with a filtered copy rather than mutating it; an unknown id leaves the
        // contents unchanged.
        styles = styles.filter { it.styleId != styleId }
    }

    /** 保存图标偏移量并递增 styleVersion */
    @JvmStatic
    fun saveIconOffset(context: Context, offset: Int, id: String) {
        // Each style id gets its own key, icon_offset_<id>, and apply writes to disk
        // asynchronously.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putInt("icon_offset_$id", offset).apply()
        styleVersion++
    }

    /**
     * 获取下一个 emoji 图标索引：首次调用时随机选取基准索引，再叠加 iconOffset。
     */
    fun nextIconIndex(): Int {
        // The random base is picked on the first call and reused while it stays non-negative, so
        // only iconOffset shifts later results: base 10 with offset 5 gives (10 + 5) % 14 = 1.
        if (cachedIconIndex < 0) {
            cachedIconIndex = Random().nextInt(emojiIcons.size)
        }
        return (cachedIconIndex + iconOffset) % emojiIcons.size
    }

    /** Creates a custom style; the callback gets the core's reply (json, code). */
    fun create(context: Context, name: String, desc: String, callback: (String?, Int) -> Unit) {
        // The core replies as (code, json); the arguments are swapped before they reach the
        // caller.
        VoiceInputManager.addDictationStyleAsync(name, desc) { code, json -> callback(json, code) }
    }

    /** Updates a custom style; nothing changed answers at once with the style's id. */
    fun update(
        context: Context, styleId: String, name: String, desc: String,
        currentName: String, currentDesc: String, callback: (String?, Int) -> Unit,
    ) {
        if (name == currentName && desc == currentDesc) {
            // The synthetic reply carries only styleId and code 0, so parseStyleId reads it like a
            // real reply.
            callback(JSONObject().put("styleId", styleId).toString(), 0)
            return
        }
        VoiceInputManager.updateDictationStyleAsync(styleId, name, desc) { code, json -> callback(json, code) }
    }

    /** The styleId of a create / update reply, or null. */
    fun parseStyleId(json: String?): String? {
        if (json.isNullOrEmpty()) return null
        return try {
            // Null, empty or malformed JSON and a missing or empty styleId all give null.
            JSONObject(json).optString("styleId").ifEmpty { null }
        } catch (e: Exception) {
            null
        }
    }

    /** Stores the icon offset chosen while creating under the new style's id and clears it. */
    fun persistTempOffsetAs(styleId: String, offset: Int, context: Context) {
        saveIconOffset(context, offset, styleId)
        // Resetting the offset makes the next new style start from the plain random base index.
        iconOffset = 0
    }
}
