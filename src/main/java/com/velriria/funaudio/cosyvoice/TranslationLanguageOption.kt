/*
 * Two preference enums that pair a stored code with label and description resources; only the
 * translation enum can look an entry up by its code.
 */
package com.velriria.funaudio.cosyvoice

/** Target language of translation output; [code] is what the preferences store. */
enum class TranslationLanguageOption(val code: String, val labelRes: Int, val descRes: Int) {
    /**
     * NONE is a stored choice of its own with code "none"; unknown codes do not map to it.
     */
    NONE("none", R.string.translation_lang_none, R.string.translation_lang_none_desc),
    CHINESE("zh", R.string.translation_lang_zh, R.string.translation_lang_zh_desc),
    ENGLISH("en", R.string.translation_lang_en, R.string.translation_lang_en_desc),
    TC_CHINESE("zh-TW", R.string.translation_lang_tc, R.string.translation_lang_tc_desc),
    CANTONESE("yue", R.string.translation_lang_yue, R.string.translation_lang_yue_desc),
    JAPANESE("ja", R.string.translation_lang_ja, R.string.translation_lang_ja_desc),
    KOREAN("ko", R.string.translation_lang_ko, R.string.translation_lang_ko_desc),
    FRENCH("fr", R.string.translation_lang_fr, R.string.translation_lang_fr_desc),
    SPANISH("es", R.string.translation_lang_es, R.string.translation_lang_es_desc),
    GERMAN("de", R.string.translation_lang_de, R.string.translation_lang_de_desc);

    companion object {
        @JvmField
        val DEFAULT = ENGLISH

        /** An unknown code reads as the default language. */
        @JvmStatic
        fun fromCode(code: String): TranslationLanguageOption = entries.find { it.code == code } ?: DEFAULT
    }
}

/** Spoken language of a memo; [code] is what the preferences store. */
enum class SourceLanguageOption(val code: String, val nameRes: Int, val descRes: Int?) {
    /**
     * descRes is nullable, though every entry here supplies one.
     */
    AUTO("auto", R.string.source_lang_auto, R.string.source_lang_auto_desc),
    CHINESE("zh", R.string.source_lang_zh, R.string.source_lang_zh_desc),
    ENGLISH("en", R.string.source_lang_en, R.string.source_lang_en_desc);

    companion object {
        /**
         * Unlike the translation enum, this one has no lookup by code.
         */
        @JvmField
        val DEFAULT = AUTO

        /** The order of the rows in the memo language picker. */
        @JvmField
        val DISPLAY_ORDER = listOf(AUTO, CHINESE, ENGLISH)
    }
}
