/*
 * Two sidebar types keyed by label, with a lenient reverse lookup.
 */
package com.velriria.funaudio.cosyvoice

/**
 * The keyboards whose sidebar shows editable symbols: the T9 pinyin keyboard (punctuation) and the
 * number keyboard (symbols). [label] names the type in logs and in the "sidebar_type" extra.
 */
enum class SidebarSymbolType(val label: String) {
    PINYIN("pinyin"),
    NUMBER("number");

    companion object {
        /** The type a "sidebar_type" extra names: "pinyin" is the pinyin sidebar, any other value the number one. */
        @JvmStatic
        fun fromLabel(label: String?): SidebarSymbolType = if (label == PINYIN.label) PINYIN else NUMBER
    }
}
