package com.velriria.funaudio.cosyvoice

/** Target language of translation output; [code] is what the preferences store. */
enum class TranslationLanguageOption(val code: String, val labelRes: Int) {
    NONE("none", R.string.translation_lang_none),
    ENGLISH("en", R.string.translation_lang_en),
    TC_CHINESE("zh-TW", R.string.translation_lang_tc),
    CANTONESE("yue", R.string.translation_lang_yue),
    JAPANESE("ja", R.string.translation_lang_ja),
    KOREAN("ko", R.string.translation_lang_ko);

    companion object {
        @JvmField
        val DEFAULT = ENGLISH

        /** An unknown code reads as the default language. */
        @JvmStatic
        fun fromCode(code: String): TranslationLanguageOption = entries.find { it.code == code } ?: DEFAULT
    }
}

/** Spoken language of a memo; [value] is what the preferences store. */
enum class SourceLanguageOption(val value: String) {
    AUTO("auto");

    companion object {
        @JvmField
        val DEFAULT = AUTO
    }
}
