/*
 * Handles the detail screen's two translation controls by kind. Kind 1 receives a
 * TranslationLanguageOption, and any other kind receives the bilingual display mode as an Int.
 * Both paths return early on an unchanged value. Otherwise they mark translation state dirty,
 * track the click and resync the mode before starting asynchronous work.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import androidx.lifecycle.lifecycleScope
import callbacks.ValueCallback2
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.TranslationLanguageOption
import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine
import kotlinx.coroutines.launch

/**
 * 翻译选择监听：
 * - kind=0 [SelreTraDetailActivity] 双语显示开关变化
 * - kind=1 [SelreTraDetailActivity] 目标语言变化
 */
class TranslationSelectionListener : ValueCallback2 {

    val kind: Int
    val activity: SelreTraDetailActivity

    constructor(activity: SelreTraDetailActivity, kind: Int) {
        this.kind = kind
        this.activity = activity
    }

    override fun invoke(value: Any?): Any {
        when (kind) {
            1 -> {
                val target = value as TranslationLanguageOption
                activity.let { self ->
                    if (self.targetLanguage == target) return Unit
                    self.translationDirty = true
                    // NONE maps to the literal "Original"; any other option uses its localized
                    // label. The same string is both tracked and sent as the requested language.
                    val lang = if (target == TranslationLanguageOption.NONE) "Original" else self.getString(target.labelRes)
                    Stat.track("click", 110, mapOf(
                        "position" to "easy_note_detail_translate_language_select",
                        "target_language" to lang,
                        "target_language_type" to if (target == TranslationLanguageOption.NONE) "none" else "language"
                    ))
                    self.targetLanguage = target
                    // The incremented value is captured and passed with the request, so a result
                    // can later be compared with translationSeq and dropped once another selection
                    // has bumped it.
                    self.translationSeq++
                    val localSeq = self.translationSeq
                    // Cleared so no earlier key can match and suppress the first final result for
                    // the new language.
                    self.lastAppliedTranslation = null
                    self.syncTranslationMode()
                    val recordId = self.recordId
                    SelreTraEngine.requestTranslation(
                        recordId,
                        lang,
                        TranslationResultPoster(self, recordId, localSeq, lang)
                    )
                }
                return Unit
            }
            else -> {
                val enabled = value as Int
                activity.let { self ->
                    if (self.translationMode == enabled) return Unit
                    self.translationDirty = true
                    self.translationMode = enabled
                    // A mode of 0 is tracked as "on" and any other value as "off".
                    Stat.track("toggle", 113, mapOf(
                        "position" to "easy_note_detail_translate_bilingual_toggle",
                        "action" to if (enabled == 0) "on" else "off"
                    ))
                    self.syncTranslationMode()
                    // Captured now, so the coroutine acts on the record shown when the toggle
                    // happened.
                    val recordId = self.recordId
                    self.lifecycleScope.launch {
                        handleTranslationDisplayModeChanged(enabled, recordId)
                    }
                }
                return Unit
            }
        }
    }
}
