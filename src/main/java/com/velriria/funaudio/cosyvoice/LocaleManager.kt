/*
 * Stores the chosen language code in the "locale_prefs" preferences and turns it into a Locale and
 * a configured Context. On first read with nothing stored, getSavedLanguage picks a code from the
 * system locale, saves it and so notifies listeners. applyLocale then sets the process default
 * locale, builds a context with that locale and a fixed font scale, and passes its resources to
 * HighlightText.
 */
package com.velriria.funaudio.cosyvoice

import android.content.Context
import android.content.res.Configuration
import highlight.HighlightText
import java.util.Locale

object LocaleManager {

    private val listeners = mutableListOf<TextCallback>()

    @JvmStatic
    fun applyLocale(context: Context): Context {
        val lang = getSavedLanguage(context)
        val locale = toLocale(lang)

        // Changes the JVM-wide default, so every later Locale.getDefault() in the process sees it.
        Locale.setDefault(locale)

        val config = Configuration()
        config.fontScale = 1.0f // 防止系统字体缩放影响
        config.setLocale(locale)

        val newContext = context.createConfigurationContext(config)

        HighlightText.applyResources(newContext.resources)

        return newContext
    }

    fun saveLanguage(context: Context, languageCode: String) {
        val prefs = context.getSharedPreferences("locale_prefs", Context.MODE_PRIVATE)
        prefs.edit().putString("selected_language", languageCode).apply()

        // Listeners run synchronously on the caller's thread, including during the first-use
        // fallback.
        listeners.forEach { it.onText(languageCode) }
    }

    fun getSavedLanguage(context: Context): String {
        val prefs =
            context.getSharedPreferences("locale_prefs", Context.MODE_PRIVATE)

        // Any stored string is returned as is; toLocale maps codes it does not know to English.
        prefs.getString("selected_language", null)?.let { return it }

        val systemLocale = Locale.getDefault()
        val code = systemLocale.language
        val country = systemLocale.country
        val script = systemLocale.script

        val defaultLang = when {
            // Script comes first, then region: zh-Hant-HK gives zh_TW, zh-HK with no script also
            // gives zh_TW, and plain zh gives zh_CN.
            code == "zh" && script == "Hant" -> "zh_TW"
            code == "zh" && script == "Hans" -> "zh_CN"
            code == "zh" && country in listOf("TW", "HK", "MO") -> "zh_TW"
            code == "zh" -> "zh_CN"
            code == "en" -> "en"
            code == "ja" -> "ja"
            code == "ko" -> "ko"
            else -> "en"
        }

        // Saving the detected default means later calls return it without checking the system
        // locale again.
        saveLanguage(context, defaultLang)
        return defaultLang
    }

    fun toLocale(lang: String): Locale =
        when (lang) {
            "zh_TW" -> Locale.TRADITIONAL_CHINESE
            "zh_CN" -> Locale.SIMPLIFIED_CHINESE
            "en" -> Locale.ENGLISH
            "ja" -> Locale.JAPANESE
            "ko" -> Locale.KOREAN
            else -> Locale.ENGLISH
        }

    fun addListener(listener: TextCallback) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: TextCallback) {
        listeners.remove(listener)
    }
}
