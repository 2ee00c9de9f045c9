/*
 * Click and query actions for the style pickers of the hot words fragment, selected by kind. Kind
 * 0 applies a built-in preset by updating the output mode, polish level or polish style in
 * AppPreferences and VoiceInputManager. Kind 1 reports whether a preset is locked, kind 2 forwards
 * an unlock click, and any other kind applies a custom style. Both apply paths skip a style that
 * is already selected, log the mode transition, refresh both style adapters and track a click
 * stat.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.DictationStyleItem
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.VoiceInputManager
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.adapters.SkillStylePreset

/**
 * Callbacks for the built-in skill style presets and the custom styles; kind selects the behaviour.
 */
class HotWordsStyleAction(
    private val fragment: HotWordsFragment,
    private val kind: Int
) : (Any?) -> Any?{
    override fun invoke(p1: Any?): Any? {
        when (kind) {

            /* ─── 分支 0: 应用内置风格预设 ─── */
            0 -> {
                val preset = p1 as SkillStylePreset
                val selectedPreset = preset
                val selectedName = selectedPreset.id
                // The preset is compared by reference; reapplying the selected preset changes
                // nothing and tracks no stat.
                if (selectedPreset === fragment.getSelectedPreset()) {
                    Logger.d(
                        "HotWordsFragment",
                        "applySkillStylePreset: already selected, ignore preset=$selectedName"
                    )
                    return Unit
                }

                val ctx = fragment.requireContext()
                // Captured before any change; it is passed to applyOutputMode and shown in the log
                // beside the mode read afterwards.
                val oldMode = AppPreferences.getOutputMode(ctx)
                when {
                    selectedPreset === SkillStylePreset.ORIGINAL -> {
                        fragment.applyOutputMode(AppPreferences.OutputMode.ORIGINAL, oldMode)
                    }

                    selectedPreset === SkillStylePreset.TRANSLATE -> {
                        fragment.applyOutputMode(AppPreferences.OutputMode.TRANSLATE, oldMode)
                    }

                    // The polish level is always written to preferences and the engine, but the
                    // mode is switched only when it is not already POLISH. For example, going from
                    // one polish level preset to another while in POLISH only changes the level.
                    selectedPreset.polishLevel() != null -> {
                        val level = selectedPreset.polishLevel()!!
                        AppPreferences.setPolishLevel(ctx, level)
                        VoiceInputManager.setPolishLevel(level.engineLevel)
                        val targetMode = AppPreferences.OutputMode.POLISH
                        if (oldMode != targetMode) {
                            fragment.applyOutputMode(targetMode, oldMode)
                        }
                    }

                    else -> {
                        // Every preset that is not ORIGINAL, TRANSLATE or a polish level reaches
                        // this line, so such a preset must have a polish style or this throws
                        // NullPointerException.
                        val style = selectedPreset.polishStyle()!!
                        AppPreferences.getTutorialPrefs(ctx).edit()
                            .putString("polish_style", style).apply()
                        val targetMode = AppPreferences.OutputMode.STYLE
                        // If the mode is already STYLE, only the engine style changes; otherwise
                        // the mode is switched first and the style is pushed after it.
                        if (oldMode == targetMode) {
                            VoiceInputManager.setPolishStyle(style)
                        } else {
                            fragment.applyOutputMode(targetMode, oldMode)
                            VoiceInputManager.setPolishStyle(style)
                        }
                    }
                }

                val newMode = AppPreferences.getOutputMode(ctx)
                Logger.i(
                    "HotWordsFragment",
                    "applySkillStylePreset: preset=$selectedName mode=${oldMode.value}->${newMode.value}, effective next session"
                )
                fragment.styleAdapter?.refreshSelection()
                // customStyleAdapter is lateinit and may not be set up yet; skip it then
                val customAdapter = try {
                    fragment.customStyleAdapter
                } catch (e: UninitializedPropertyAccessException) {
                    null
                }
                customAdapter?.refreshIfChanged()
                Stat.track(
                    "click",
                    110,
                    mapOf("position" to "skill_style_select_" + selectedName),
                    Stat.Priority.LOW
                )
                return Unit
            }

            /* ─── 分支 1: 结合选中与解锁状态 ─── */
            1 -> {
                val preset = p1 as SkillStylePreset
                val pos = preset === fragment.getSelectedPreset()
                // Returns the lock state as the action's result, so callers of this kind read a
                // Boolean rather than Unit. The selected flag is passed along with the fragment's
                // unlock data.
                return SkillStylePreset.isPresetLocked(preset, fragment.styleUnlocks, pos)
            }

            /* ─── 分支 2: 转交 onStyleUnlockClicked ─── */
            2 -> {
                p1 as SkillStylePreset
                fragment.onStyleUnlockClicked(p1)
                return Unit
            }

            /* ─── 分支 3: 应用自定义风格 ─── */
            else -> {
                val style = p1 as DictationStyleItem
                val selectedId = style.styleId
                // Same guard as for presets, but by style id; a repeated selection is only logged
                // and tracks no stat.
                if (fragment.getSelectedStyleKey() == selectedId) {
                    Logger.d(
                        "HotWordsFragment",
                        "applyCustomStyle: already selected, ignore styleId=$selectedId"
                    )
                } else {
                    val ctx = fragment.requireContext()
                    val oldMode = AppPreferences.getOutputMode(ctx)
                    // The id is stored in preferences before any mode switch. The engine gets the
                    // id after the switch, or directly when STYLE is already active.
                    AppPreferences.setPolishStyle(ctx, selectedId)
                    val targetMode = AppPreferences.OutputMode.STYLE
                    if (oldMode == targetMode) {
                        VoiceInputManager.setPolishStyle(selectedId)
                    } else {
                        fragment.applyOutputMode(targetMode, oldMode)
                        VoiceInputManager.setPolishStyle(selectedId)
                    }
                    val newMode = AppPreferences.getOutputMode(ctx)
                    Logger.i(
                        "HotWordsFragment",
                        "applyCustomStyle: styleId=$selectedId mode=${oldMode.value}->${newMode.value}, effective next session"
                    )
                    fragment.styleAdapter?.refreshSelection()
                    fragment.customStyleAdapter?.refreshIfChanged()
                    Stat.track(
                        "click", 110,
                        mapOf("position" to "skill_style_select_custom", "style_id" to selectedId),
                        Stat.Priority.LOW
                    )
                }
                return Unit
            }
        }
    }
}
