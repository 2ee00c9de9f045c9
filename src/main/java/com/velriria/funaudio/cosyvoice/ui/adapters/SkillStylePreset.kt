/*
 * Maps the stored output mode, polish level and polish style to one of five fixed presets, and
 * decides which presets are locked. Each preset carries its id, its resources and whether it is
 * free. getLastPreset reads AppPreferences and routes through fromPolishLevel or fromPolishStyle.
 */
package com.velriria.funaudio.cosyvoice.ui.adapters

import android.content.Context
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.R

/**
 * Built-in dictation styles of the style tab: the original text, the three polish levels and
 * translation. [free] presets need no unlock.
 */
enum class SkillStylePreset(
    val id: String,
    val iconRes: Int,
    val titleRes: Int,
    val descriptionRes: Int,
    val free: Boolean,
) {
    /**
     * The id is the key isPresetLocked looks up in the unlock map.
     */
    ORIGINAL("original", R.drawable.ic_skill_style, R.string.skill_style_original, R.string.skill_style_original_desc, true),
    LIGHT("light", R.drawable.ic_skill_style, R.string.skill_style_light, R.string.skill_style_light_desc, true),
    STANDARD("standard", R.drawable.ic_skill_style, R.string.skill_style_standard, R.string.skill_style_standard_desc, true),
    HEAVY("heavy", R.drawable.ic_skill_style, R.string.skill_style_heavy, R.string.skill_style_heavy_desc, false),
    /**
     * Heavy and translate are the only non-free presets, so only they can be locked; e.g. heavy is
     * open with unlocks {"heavy": true} and locked with a null map.
     */
    TRANSLATE("translate", R.drawable.ic_skill_style, R.string.skill_style_translate, R.string.skill_style_translate_desc, false);

    /** The polish level this preset applies, or null for presets that are not a polish level. */
    fun polishLevel(): AppPreferences.PolishLevel? = when (this) {
        LIGHT -> AppPreferences.PolishLevel.LIGHT
        STANDARD -> AppPreferences.PolishLevel.STANDARD
        HEAVY -> AppPreferences.PolishLevel.HEAVY
        else -> null
    }

    /** The polish style key this preset applies; no built-in preset is a polish style. */
    fun polishStyle(): String? = null

    companion object {
        /** The preset the stored output mode stands for (a custom style's mode shows standard). */
        @JvmStatic
        fun getLastPreset(context: Context): SkillStylePreset = when (AppPreferences.getOutputMode(context)) {
            // The when has no else, so a new output mode needs a branch here.
            AppPreferences.OutputMode.ORIGINAL -> ORIGINAL
            AppPreferences.OutputMode.POLISH -> fromPolishLevel(AppPreferences.getPolishLevel(context))
            AppPreferences.OutputMode.TRANSLATE -> TRANSLATE
            // polishStyle is null for every preset, so this branch always yields STANDARD,
            // whatever style key is stored.
            AppPreferences.OutputMode.STYLE -> fromPolishStyle(AppPreferences.getPolishStyle(context))
        }

        /**
         * first throws NoSuchElementException when no preset maps to the level; LIGHT, STANDARD
         * and HEAVY each map to exactly one preset.
         */
        @JvmStatic
        fun fromPolishLevel(level: AppPreferences.PolishLevel): SkillStylePreset =
            entries.first { it.polishLevel() == level }

        /** A stored polish style has no built-in preset; the style tab then shows standard. */
        @JvmStatic
        fun fromPolishStyle(styleKey: String?): SkillStylePreset =
            entries.firstOrNull { it.polishStyle() != null && it.polishStyle() == styleKey } ?: STANDARD

        /**
         * Locked when the preset is not free and the unlock snapshot does not list it as unlocked;
         * with no snapshot (null) every non-free preset is locked. [selected] does not unlock it.
         */
        @JvmStatic
        fun isPresetLocked(preset: SkillStylePreset, unlocks: Map<String, Boolean>?, selected: Boolean): Boolean =
            !preset.free && unlocks?.get(preset.id) != true
    }
}
