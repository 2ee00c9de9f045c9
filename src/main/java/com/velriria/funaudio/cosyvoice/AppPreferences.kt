/*
 * Reads and writes user settings kept in four SharedPreferences files ("keyboard_settings",
 * "app_setting_prefs", "voice_tutorial_prefs", "co_creation_prefs"), returning a fixed default
 * whenever a key is absent. A few flags read on hot paths are held in volatile nullable fields.
 * The first read fills a field from disk, and every later read returns it without touching
 * storage, so code that writes those keys must also reset or update the matching field. Chinese
 * keyboard layout changes from setKeyboardLayout and setChineseKeyboardLayoutOnly pass through
 * syncUserKeyboardsZhLayout. That way the "zh" entry of the "user_keyboards" JSON array is changed
 * in the same editor commit. The text-cleanup enums map stored values back to constants and fall
 * back to a fixed constant for unknown values.
 */
package com.velriria.funaudio.cosyvoice

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.velriria.funaudio.cosyvoice.tools.Logger
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONArray
import org.json.JSONObject

/**
 * 应用偏好设置管理类
 * 统一管理所有用户偏好设置，提供类型安全的访问接口
 */
object AppPreferences {

    /**
     * A copy-on-write set can be iterated while other threads add or remove holders, and adding
     * the same holder twice keeps one entry.
     */
    val listeners = CopyOnWriteArraySet<ServiceHolder>()
    /**
     * Runnables posted to this handler run on the UI thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    @Volatile
    var cachedSwipeUpNumberEnabled: Boolean? = null
    /**
     * Null until isKeyBubbleEnabled first reads "key_bubble_enabled".
     */
    @Volatile
    var cachedKeyBubbleEnabled: Boolean? = null
    /**
     * Null until getCandidateTextSizeLevel stores the clamped level.
     */
    @Volatile
    var cachedCandidateTextSizeLevel: Int? = null
    @Volatile
    private var cachedFlag: Boolean? = null

    /**
     * Null until isVoiceMinimalInputEnabled first reads "voice_minimal_input_enabled".
     */
    @Volatile
    var cachedVoiceMinimalInputEnabled: Boolean? = null
    var cachedVoiceMinimalLastFormBubble: Boolean? = null

    // ==================== 键盘布局相关 ====================

    /**
     * 设置键盘布局
     */
    fun setKeyboardLayout(context: Context, value: String) {
        // Japanese layouts do not change the Chinese layout. For "kana" or "romaji" the current
        // Chinese layout is re-used. For example, with "chinese_keyboard_layout" = "t9",
        // setKeyboardLayout(ctx, "kana") stores "kana" as keyboard_layout and writes "t9" back
        // unchanged.
        var layoutToSet = value
        // 如果是日语布局（假名或罗马音），则使用中文键盘布局
        if (value == "kana" || value == "romaji") {
            // This is read before the editor is opened, so it sees the stored value and not this
            // call's pending writes.
            layoutToSet = getChineseKeyboardLayout(context)
        }

        val editor = context.getSharedPreferences("keyboard_settings", Context.MODE_PRIVATE).edit()
        // The raw value is stored, not layoutToSet, so "keyboard_layout" still records "kana" or
        // "romaji".
        editor.putString("keyboard_layout", value)


        // 同时更新中文键盘布局偏好
        if (layoutToSet == "t9" || layoutToSet == "qwerty") {
            // Any other value, such as a layout of another language, leaves
            // "chinese_keyboard_layout" as it was.
            editor.putString("chinese_keyboard_layout", layoutToSet)

        }

        // 同步更新 user_keyboards 中 zh 的 layout
        syncUserKeyboardsZhLayout(context, layoutToSet, editor)
        // One apply() commits keyboard_layout, the Chinese layout and any user_keyboards change
        // written by the sync together.
        editor.apply()
    }

    /**
     * 同步更新 user_keyboards 中中文键盘的 layout。
     */
    private fun syncUserKeyboardsZhLayout(
        context: Context,
        chineseLayout: String,
        editor: SharedPreferences.Editor
    ) {
        // With any layout other than "t9" or "qwerty", user_keyboards is left untouched.
        if (chineseLayout != "t9" && chineseLayout != "qwerty") return

        val prefs = context.getSharedPreferences("keyboard_settings", Context.MODE_PRIVATE)
        // If no list has been saved yet, there is nothing to sync.
        val json = prefs.getString("user_keyboards", null) ?: return
        try {
            val arr = org.json.JSONArray(json)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // Only the first "zh" entry is checked. The return below stops the loop after it,
                // whether or not it changed.
                if (obj.getString("language") == "zh") {
                    val oldLayout = obj.getString("layout")
                    // The array is written only when the layout actually differs, so an unchanged
                    // list adds nothing to the editor.
                    if (oldLayout != chineseLayout) {
                        obj.put("layout", chineseLayout)
                        // The whole array is re-serialized into the caller's editor. It reaches
                        // disk only when the caller calls apply().
                        editor.putString("user_keyboards", arr.toString())
                    }
                    return
                }
            }
        } catch (e: Exception) {
            // Malformed JSON, or an entry without "language" or "layout", throws inside the loop.
            // The sync is then skipped and logged, but the caller's other puts are still applied.
            Logger.e(
                "AppPreferences",
                "syncUserKeyboardsZhLayout skipped: cause=user_keyboards_parse_error layout=$chineseLayout",
                e
            )
        }
    }

    /**
     * 获取键盘布局
     */
    fun getKeyboardLayout(context: Context): String {
        // "qwerty" is returned when the key is unset.
        return context.getSharedPreferences("keyboard_settings", Context.MODE_PRIVATE)
            .getString("keyboard_layout", "qwerty") ?: "qwerty"
    }

    /**
     * 仅写入 keyboard_layout，不同步中文键盘布局与 user_keyboards。
     */
    fun saveKeyboardLayout(context: Context, layout: String) {
        // The Chinese layout is not mirrored here, so "chinese_keyboard_layout" and user_keyboards
        // may no longer match keyboard_layout afterwards.
        context.getSharedPreferences("keyboard_settings", Context.MODE_PRIVATE).edit()
            .putString("keyboard_layout", layout)
            .apply()
    }

    /**
     * 仅更新 Chinese 键盘布局字段，不触动语言轴 (keyboard_layout)。
     * 只接受 t9 / qwerty。
     * 同时同步 user_keyboards 里 zh 的 layout 字段。
     */
    fun setChineseKeyboardLayoutOnly(service: Context, layout: String) {
        // Any other value is logged and dropped, and nothing is written.
        if (layout != "t9" && layout != "qwerty") {
            Logger.e(
                "AppPreferences",
                "setChineseKeyboardLayoutOnly rejected: cause=not_a_pinyin_layout value=$layout"
            )
            return
        }
        val prefs = service.getSharedPreferences("keyboard_settings", Context.MODE_PRIVATE)
        // The same editor is handed to the sync, so "chinese_keyboard_layout" and the zh entry are
        // committed together.
        val editor = prefs.edit().putString("chinese_keyboard_layout", layout)
        syncUserKeyboardsZhLayout(service, layout, editor)
        editor.apply()
    }


    /**
     * 获取中文键盘布局偏好（只返回 "t9" 或 "qwerty"）
     */
    fun getChineseKeyboardLayout(context: Context): String {
        // If "chinese_keyboard_layout" was never written, the result comes from keyboard_layout:
        // "t9" gives "t9" and anything else gives "qwerty".
        val defaultLayout = if (getKeyboardLayout(context) == "t9") "t9" else "qwerty"
        val stored = context.getSharedPreferences("keyboard_settings", Context.MODE_PRIVATE)
            .getString("chinese_keyboard_layout", defaultLayout)
        // Any stored value except "t9" is normalized. For example, a stored "kana" comes back as
        // "qwerty".
        return if (stored == "t9") "t9" else "qwerty"
    }

    // ==================== UI设置相关 ====================

    /**
     * 是否显示按键气泡
     */
    fun isKeyBubbleEnabled(context: Context): Boolean {
        // The volatile field is read once into a local, so the null check and the return see the
        // same value.
        val cached = cachedKeyBubbleEnabled
        if (cached != null) {
            return cached
        }
        // The default true is cached too, so an absent key is not read again.
        return context.getSharedPreferences("app_setting_prefs", Context.MODE_PRIVATE)
            .getBoolean("key_bubble_enabled", true)
            .also { cachedKeyBubbleEnabled = it }
    }

    /**
     * 是否开启上滑输入数字，默认 true。
     */
    @JvmStatic
    fun isSwipeUpNumberEnabled(context: Context): Boolean {
        // Same caching as isKeyBubbleEnabled: the first result, default true, is kept for later
        // calls.
        val cached = cachedSwipeUpNumberEnabled
        if (cached != null) {
            return cached
        }
        return context.getSharedPreferences("app_setting_prefs", Context.MODE_PRIVATE)
            .getBoolean("swipe_up_number_enabled", true)
            .also { cachedSwipeUpNumberEnabled = it }
    }

    /**
     * 候选词字体档位（0..6，默认 2）。
     *
     * 内存 volatile 单缓存避免每次候选词渲染都走磁盘读。
     * 越界值 clamp 到 0..6。
     */
    fun getCandidateTextSizeLevel(context: Context): Int {
        // Fast path: this reads the cache without taking the lock.
        val cached = cachedCandidateTextSizeLevel
        if (cached != null) {
            return cached
        }
        // The cache is checked again inside the lock, so when several threads miss at once, only
        // one reads the file.
        return synchronized(this) {
            cachedCandidateTextSizeLevel ?: run {
                val raw = context.getSharedPreferences("keyboard_settings", Context.MODE_PRIVATE)
                    .getInt("candidate_text_size_level", 2)
                // Out-of-range stored values are clamped before caching. A raw 9 becomes 6 and -1
                // becomes 0.
                val clamped = raw.coerceIn(0, 6)
                cachedCandidateTextSizeLevel = clamped
                clamped
            }
        }
    }

    /**
     * 是否开启语音极简输入
     */
    fun isVoiceMinimalInputEnabled(context: Context): Boolean {
        // Defaults to false, and the first result is cached for later calls.
        val cached = cachedVoiceMinimalInputEnabled
        if (cached != null) {
            return cached
        }
        return context.getSharedPreferences("app_setting_prefs", Context.MODE_PRIVATE)
            .getBoolean("voice_minimal_input_enabled", false)
            .also { cachedVoiceMinimalInputEnabled = it }
    }

    // ==================== 输入模式恢复 ====================

    /**
     * 保存输入模式恢复快照（host、模式与时间戳）。
     */
    fun saveInputModeRestore(
        service: Context,
        host: String,
        mode: String,
        timestampMillis: Long
    ) {
        // Host, mode and timestamp go into one apply(), so the three keys are committed together.
        service.getSharedPreferences("keyboard_settings", Context.MODE_PRIVATE).edit()
            .putString("input_mode_restore_host", host)
            .putString("input_mode_restore_mode", mode)
            .putLong("input_mode_restore_ts", timestampMillis)
            .apply()
    }

    /**
     * 是否为调试模式；未设置时非生产环境默认开启。
     */
    fun isDebugMode(context: Context): Boolean {
        // When "isDebugMode" is unset, the default is true outside the "production" environment
        // and false in it.
        val productionENV = BuildInfo.isProductionENV
        val sp = context.getSharedPreferences("app_setting_prefs", Context.MODE_PRIVATE)
        return sp != null && sp.getBoolean("isDebugMode", !productionENV)
    }

    // ==================== 功能设置相关 ====================

    /**
     * 回车键是否直接发送
     */
    fun isEnterKeySendEnabled(context: Context): Boolean {
        return context.getSharedPreferences("keyboard_settings", Context.MODE_PRIVATE)
            .getBoolean("enter_key_send_enabled", false)
    }

    /**
     * 是否自动添加空格。
     */
    fun isKeyboardAutoSpaceEnabled(context: Context): Boolean {
        // Auto space defaults to on, unlike enter-to-send, which defaults to off.
        return context.getSharedPreferences("keyboard_settings", Context.MODE_PRIVATE)
            .getBoolean("keyboard_auto_space_enabled", true)
    }

    /**
     * The expression body returns the Unit from apply(). The write finishes asynchronously.
     */
    fun setEnterKeySendEnabled(context: Context, enabled: Boolean) =
        context.getSharedPreferences("keyboard_settings", Context.MODE_PRIVATE).edit().putBoolean("enter_key_send_enabled", enabled).apply()

    fun setKeyboardAutoSpaceEnabled(context: Context, enabled: Boolean) =
        context.getSharedPreferences("keyboard_settings", Context.MODE_PRIVATE).edit().putBoolean("keyboard_auto_space_enabled", enabled).apply()

    // ==================== 剪贴板相关 ====================

    /** 剪贴板历史同步，默认关闭（开启需用户确认）。 */
    fun getClipboardSyncEnabled(context: Context): Boolean =
        context.getSharedPreferences("app_setting_prefs", Context.MODE_PRIVATE).getBoolean("clipboard_sync_enabled", false)

    /**
     * Stores the flag only. Asking the user to confirm is left to the caller.
     */
    fun setClipboardSyncEnabled(context: Context, enabled: Boolean) =
        context.getSharedPreferences("app_setting_prefs", Context.MODE_PRIVATE).edit().putBoolean("clipboard_sync_enabled", enabled).apply()

    /** 键盘顶栏的剪贴板入口，默认显示。 */
    fun getClipboardTopbarEntryEnabled(context: Context): Boolean =
        context.getSharedPreferences("app_setting_prefs", Context.MODE_PRIVATE).getBoolean("clipboard_topbar_entry_enabled", true)

    fun setClipboardTopbarEntryEnabled(context: Context, enabled: Boolean) =
        context.getSharedPreferences("app_setting_prefs", Context.MODE_PRIVATE).edit().putBoolean("clipboard_topbar_entry_enabled", enabled).apply()

    /** 已删除剪贴板内容的哈希：同一内容不再被采集。 */
    fun setClipboardDeletedMarkHash(context: Context, hash: String) =
        context.getSharedPreferences("app_setting_prefs", Context.MODE_PRIVATE).edit().putString("clipboard_deleted_mark_hash", hash).apply()

    /**
     * Only one hash is kept, so marking a new deletion replaces the old mark. With nothing stored,
     * the result is false.
     */
    fun isSameClipboardDeletedMark(context: Context, hash: String): Boolean =
        context.getSharedPreferences("app_setting_prefs", Context.MODE_PRIVATE).getString("clipboard_deleted_mark_hash", null) == hash

    // ==================== 拼音显示设置相关 ====================

    /**
     * 判断 host 是否在 ime_bubble_mic_raise_hosts 名单中。
     */
    fun isMicRaiseHost(context: Context, host: String?): Boolean {
        // A null or empty host returns false before storage is read.
        if (host.isNullOrEmpty()) return false
        // A missing set returns false. Otherwise the host must match an entry exactly.
        val set = context.getSharedPreferences("app_setting_prefs", Context.MODE_PRIVATE)
            .getStringSet("ime_bubble_mic_raise_hosts", null) ?: return false
        return set.contains(host)
    }

    /**
     * 获取拼音显示方式（国际版强制返回 "candidate"）
     */
    @JvmStatic
    fun getPinyinDisplay(context: Context): String {
        val pinyinDisplay: String
        // In the international build, the stored "pinyin_display" is ignored.
        if (BuildInfo.isInternational) {
            // 国际版始终使用候选词区域显示
            pinyinDisplay = "candidate"
        } else {
            // 国内版读取偏好设置，默认为候选词区域显示
            pinyinDisplay = context.getSharedPreferences("keyboard_settings", Context.MODE_PRIVATE)
                .getString("pinyin_display", "candidate") ?: "candidate"
        }
        return pinyinDisplay
    }

    // ==================== 教程引导相关 ====================

    /**
     * 检查是否已完成教程引导
     */
    fun isTutorialCompleted(context: ContextWrapper): Boolean {
        // Reads the same "voice_tutorial_prefs" file that getTutorialPrefs opens.
        return context.getSharedPreferences("voice_tutorial_prefs", Context.MODE_PRIVATE)
            .getBoolean("tutorial_completed", false)
    }

    // ==================== Text Cleanup 文本润色相关 ====================

    /**
     * 输出模式
     */
    enum class OutputMode(val value: String) {
        /**
         * Each constant's value is the string saved under "output_mode".
         */
        ORIGINAL("original"),
        POLISH("polish"),
        TRANSLATE("translate"),
        STYLE("style");

        companion object {
            fun fromValue(value: String?): OutputMode {
                // A null or unknown stored string falls back to POLISH. For example, "summary"
                // gives POLISH.
                return entries.find { it.value == value } ?: POLISH
            }
        }
    }

    /**
     * 润色力度
     */
    enum class PolishLevel(val value: Int) {
        LIGHT(0),
        STANDARD(1),
        HEAVY(2);

        /** The level as VoiceInputManager.setPolishLevel takes it. */
        val engineLevel: String get() = name.lowercase()

        companion object {
            fun fromValue(value: Int): PolishLevel {
                // Unknown stored ints fall back to STANDARD. For example, 5 gives STANDARD.
                return entries.find { it.value == value } ?: STANDARD
            }
        }
    }

    /**
     * 标点偏好
     */
    enum class PunctuationMode(val value: Int) {
        AUTO(0),
        SPACE(1),
        SMART(2),
        NO_END(3);

        companion object {
            fun fromValue(value: Int): PunctuationMode {
                // Unknown stored ints fall back to SMART.
                return entries.find { it.value == value } ?: SMART
            }
        }
    }

    /**
     * This one file holds the text-cleanup, privacy, onboarding, translation and login-environment
     * keys.
     */
    fun getTutorialPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences("voice_tutorial_prefs", Context.MODE_PRIVATE)
    }


    fun getOutputMode(context: Context): OutputMode {
        return OutputMode.fromValue(
            getTutorialPrefs(context).getString("output_mode", "polish")
        )
    }

    fun setOutputMode(context: Context, mode: OutputMode) {
        getTutorialPrefs(context).edit().putString("output_mode", mode.value).apply()
    }

    fun getPolishLevel(context: Context): PolishLevel {
        // An unset key reads as 0, which gives LIGHT. The STANDARD fallback applies only to stored
        // ints that match no level.
        return PolishLevel.fromValue(
            getTutorialPrefs(context).getInt("polish_level", 0)
        )
    }

    fun setPolishLevel(context: Context, level: PolishLevel) {
        getTutorialPrefs(context).edit().putInt("polish_level", level.value).apply()
    }

    /** 润色风格；null 表示未设置 */
    fun getPolishStyle(context: Context): String? {
        return getTutorialPrefs(context).getString("polish_style", null)
    }

    fun setPolishStyle(context: Context, styleKey: String?) {
        // Passing null removes "polish_style", because SharedPreferences treats a null string put
        // as remove(). getPolishStyle then returns null.
        getTutorialPrefs(context).edit().putString("polish_style", styleKey).apply()
    }

    fun getPunctuationMode(context: Context): PunctuationMode {
        // An unset key reads as 2, which gives SMART.
        return PunctuationMode.fromValue(
            getTutorialPrefs(context).getInt("punctuation_mode", 2)
        )
    }

    // ==================== 隐私协议相关 ====================

    /**
     * 检查用户是否已同意隐私政策
     * @param context 上下文
     * @return 是否已同意隐私政策
     */
    @JvmStatic
    fun isPrivacyPolicyAgreed(context: Context): Boolean {
        // False until the key is written.
        return getTutorialPrefs(context).getBoolean("privacy_policy_agreed", false)
    }

    // ==================== Onboarding 入门引导相关 ====================

    /**
     * 检查入门引导是否已完成
     */
    fun isOnboardingCompleted(context: Context): Boolean {
        return context.getSharedPreferences("voice_tutorial_prefs", Context.MODE_PRIVATE)
            .getBoolean("onboarding_completed", false)
    }

    /**
     * 标记入门引导完成
     */
    fun markOnboardingCompleted(context: Context) {
        // There is no reset here. Once set, the flag stays true unless the key is cleared
        // elsewhere.
        context.getSharedPreferences("voice_tutorial_prefs", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("onboarding_completed", true)
            .apply()
    }

    // ==================== 翻译语言设置 ====================

    /**
     * 获取用户设置的翻译目标语言
     * @param context 上下文
     * @return 翻译语言选项，未设置时返回默认选项
     */
    fun getTranslationLanguage(context: Context): TranslationLanguageOption {
        // An unset key gives DEFAULT without calling fromCode.
        val raw = getTutorialPrefs(context)
            .getString("translation_language", null) ?: return TranslationLanguageOption.DEFAULT
        return TranslationLanguageOption.fromCode(raw)
    }

    fun getTranslationLanguageCode(context: Context): String {
        return getTranslationLanguage(context).code
    }

    // ==================== 易笔记语言设置相关 ====================

    /**
     * 获取易笔记目标语言
     */
    fun getEasynoteDestLanguage(context: Context): TranslationLanguageOption {
        // An unset key gives NONE, not the DEFAULT used for the translation language.
        val raw = getTutorialPrefs(context).getString("easynote_dest_language", null)
            ?: return TranslationLanguageOption.NONE
        val option = TranslationLanguageOption.fromCode(raw)

        return option
    }

    /**
     * 获取易笔记原语言
     */
    fun getEasynoteSourceLanguage(context: Context): SourceLanguageOption {
        val raw = getTutorialPrefs(context).getString("easynote_source_language", null)
            ?: return SourceLanguageOption.AUTO
        // Codes are matched exactly. A stored code matching no entry gives DEFAULT, while an unset
        // key gives AUTO.
        val option = SourceLanguageOption.entries.find { it.code == raw } ?: SourceLanguageOption.DEFAULT
        return option
    }

    // ==================== CoCreation 共创功能相关 ====================

    /**
     * 获取共创功能偏好存储
     */
    fun getCoCreationPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences("co_creation_prefs", Context.MODE_PRIVATE)
    }

    /**
     * 获取共创用户群体
     */
    fun getCoCreationCohort(context: Context): String {
        // Returns an empty string when the key is unset.
        return getCoCreationPrefs(context).getString("co_creation_cohort", "") ?: ""
    }

    // ==================== 用户自定义键盘相关 ====================

    /**
     * 获取用户自定义键盘列表
     *
     * @param context 上下文
     * @return 用户自定义键盘列表，若未设置或解析失败则返回 null
     */
    fun getUserKeyboards(context: ContextWrapper): ArrayList<UserKeyboard>? {
        val prefs = context.getSharedPreferences("keyboard_settings", Context.MODE_PRIVATE)
        // 如果存在 user_keyboards 数据，使用该列表
        val jsonStr = prefs.getString("user_keyboards", null)
        // A missing key returns null, the same result as a list that fails to parse.
        if (jsonStr != null) {
            try {
                val jsonArray = org.json.JSONArray(jsonStr)
                val list = ArrayList<UserKeyboard>()
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    // Entries saved without "schema" get an empty schema. A missing "language" or
                    // "layout" throws, and the whole list is discarded.
                    list.add(
                        UserKeyboard(
                            language = obj.getString("language"),
                            layout = obj.getString("layout"),
                            schema = if (obj.has("schema")) obj.getString("schema") else ""
                        )
                    )
                }
                // Returned only after every entry has parsed. A failure partway through gives
                // null, never a partial list.
                return list
            } catch (e: Exception) {
                // 解析失败时按未设置处理
            }
        }
        return null
    }
    
    /**
     * 保存用户自定义键盘列表
     */
    fun saveUserKeyboards(context: Context, list: List<UserKeyboard>) {
        val prefs = context.getSharedPreferences("keyboard_settings", Context.MODE_PRIVATE)
        // The whole stored array is replaced, in the shape getUserKeyboards reads back.
        // "chinese_keyboard_layout" is not updated here.
        val jsonArray = org.json.JSONArray()
        for (userKeyboard in list) {
            val obj = org.json.JSONObject()
            obj.put("language", userKeyboard.language)
            obj.put("layout", userKeyboard.layout)
            obj.put("schema", userKeyboard.schema)
            jsonArray.put(obj)
        }
        prefs.edit().putString("user_keyboards", jsonArray.toString()).apply()
    }
    
    /**
     * 开发调试专用环境覆盖。
     * SP key: `env_override`，默认 ""。
     */
    fun getEnvOverride(context: Context): String {
        // Returns an empty string when the key is unset.
        return context.getSharedPreferences("app_setting_prefs", Context.MODE_PRIVATE)
            .getString("env_override", "") ?: ""
    }

    /** 写入登录服务器环境。 */
    fun setLoginServerEnv(context: Context, env: String) {
        // Stored in "voice_tutorial_prefs", not in "app_setting_prefs" next to "env_override".
        getTutorialPrefs(context).edit().putString("login_server_env", env).apply()
    }

    /** 记录首页公告已被关闭（HomeFragment.updateAnnouncement 读取）。 */
    fun setHomeAnnouncementDismissed(context: Context, dismissed: Boolean) {
        // Only the flag is stored here.
        context.getSharedPreferences("app_setting_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("home_announcement_dismissed", dismissed).apply()
    }
}
