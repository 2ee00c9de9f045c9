package com.velriria.funaudio.cosyvoice.ui.keyboard

import com.velriria.funaudio.cosyvoice.R

/** Tab 类型定义，使用 data class 配置不同的 Tab */
data class KeyboardTab(
    @JvmField val tabId: String,
    val schemaId: String?,
    val label: String,
    val iconRes: Int?,
    @JvmField val isVoice: Boolean,
) {
    /**
     * Predefined tabs. The two traditional Chinese tabs share the id "zh-tw" and differ only by
     * schemaId, so tabId alone does not tell them apart.
     */
    companion object {
        // 语音输入 Tab
        val VOICE = KeyboardTab("voice", null, "", R.drawable.ic_mic_normal, true)

        // 中文 Tab
        val ZH = KeyboardTab("zh", "funaudio", "拼", null, false)

        // 繁体中文 Tab
        val ZH_TW_CANGJIE = KeyboardTab("zh-tw", "cangjie", "倉", null, false)
        val ZH_TW_SUCHENG = KeyboardTab("zh-tw", "sucheng", "速", null, false)

        // 英文 Tab
        val EN = KeyboardTab("en", "english", "EN", null, false)

        // 日文 Tab
        val JA = KeyboardTab("ja", "japanese", "あ", null, false)

        // 韩文 Tab
        val KO = KeyboardTab("ko", "korean", "한", null, false)

        // FR Tab
        val FR = KeyboardTab("fr", "french", "FR", null, false)

        // DE Tab
        val DE = KeyboardTab("de", "german", "DE", null, false)

        // ES Tab
        val ES = KeyboardTab("es", "spanish", "ES", null, false)

        // IT Tab
        val IT = KeyboardTab("it", "italian", "IT", null, false)

        // PT Tab
        val PT = KeyboardTab("pt", "portuguese", "PT", null, false)
    }
}
