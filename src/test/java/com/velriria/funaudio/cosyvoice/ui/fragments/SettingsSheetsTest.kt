/*
 * Exercises the option sheets that the Settings tab's rows open, with the main looper paused so
 * that nothing posted runs until `idle()` is called. `open()` builds the host activity and fetches
 * the fragment tagged "settings". `pick()` finds a sheet by its child-fragment tag and clicks the
 * row with a given title, and `checked()` reports which rows show their check icon. Each test
 * opens a row, reads the marked choice, picks another and then checks three things: the stored
 * preference, the value the shadow managers recorded, and the row's value label.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.TranslationLanguageOption
import haptics.HapticState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import com.velriria.funaudio.cosyvoice.ui.MainActivity
import org.robolectric.RuntimeEnvironment
import shadows.ShadowAccountManager
import shadows.ShadowVoiceInputManager
import java.time.Duration

/** The option sheets the Settings tab's rows open. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class SettingsSheetsTest {

    /**
     * Advances the paused main looper by 500 ms, so tasks posted with a delay inside that window
     * also run, not only those already due.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /**
     * `setup()` takes the activity through create, start and resume. The fragment transaction runs
     * in the following `idle()`. If no fragment has the "settings" tag, the cast to a non-null
     * type throws.
     */
    private fun open(): SettingsFragment {
        val a = Robolectric.buildActivity(SettingsHostActivity::class.java).setup().get()
        idle()
        return a.supportFragmentManager.findFragmentByTag("settings") as SettingsFragment
    }

    /** Taps the sheet row whose title is [title]; returns the sheet. */
    private fun pick(settings: SettingsFragment, tag: String, title: String): OptionListSheetFragment {
        val sheet = settings.childFragmentManager.findFragmentByTag(tag) as OptionListSheetFragment
        // `first` throws when no row title matches exactly, so callers pass the same string
        // resource the sheet uses.
        val row = sheet.rows.first { it.option.optionTitle == title }
        row.row.performClick()
        // Lets the save and the sheet's delayed dismissal run before the caller reads preferences
        // or looks up the sheet.
        idle()
        return sheet
    }

    /**
     * A row counts as selected when its icon view is VISIBLE. Ids come back in row order, so a
     * single-choice sheet yields a one-element list.
     */
    private fun checked(sheet: OptionListSheetFragment) =
        sheet.rows.filter { it.iconView.visibility == View.VISIBLE }.map { it.option.optionId }

    @Test
    fun eachSheetShowsTheStoredChoiceSavesTheNewOneAndTheRowReadsItBack() {
        val settings = open()
        val b = settings.binding!!
        val ctx = settings.requireContext()

        // The sheet is only added to the child fragment manager once the looper runs, so the
        // lookup must follow `idle()`.
        b.rowPunctuation.performClick(); idle()
        val punct = settings.childFragmentManager.findFragmentByTag("punctuation_sheet") as OptionListSheetFragment
        // With nothing stored, punctuation reads as SMART.
        assertEquals(listOf("SMART"), checked(punct))
        pick(settings, "punctuation_sheet", ctx.getString(R.string.punctuation_space))
        assertEquals(AppPreferences.PunctuationMode.SPACE, AppPreferences.getPunctuationMode(ctx))
        // The voice input manager receives punctuation as a number: SPACE arrives as 1.
        assertEquals(1, ShadowVoiceInputManager.punctMode)
        assertEquals(ctx.getString(R.string.punctuation_space), b.tvPunctuationValue.text.toString())
        // The sheet closes after its short delay.
        assertNull(settings.childFragmentManager.findFragmentByTag("punctuation_sheet"))

        b.rowPolishLevel.performClick(); idle()
        pick(settings, "polish_level_sheet", ctx.getString(R.string.polish_level_aggressive))
        // The "aggressive" title stores the HEAVY level, and the manager receives it as the
        // lowercase name "heavy".
        assertEquals(AppPreferences.PolishLevel.HEAVY, AppPreferences.getPolishLevel(ctx))
        assertEquals("heavy", ShadowVoiceInputManager.polishLevel)
        assertEquals(ctx.getString(R.string.polish_level_aggressive), b.tvPolishLevelValue.text.toString())

        b.rowKeyboardVibration.performClick(); idle()
        pick(settings, "keyboard_vibration_sheet", ctx.getString(R.string.home_keyboard_vibration_off_label))
        assertFalse(HapticState.isHapticEnabled)
        // Both the in-memory haptic flag and the "keyboard_settings" file change. The `true`
        // default means the assertion also fails if the key was never written.
        assertFalse(ctx.getSharedPreferences("keyboard_settings", 0).getBoolean("haptic_feedback_enabled", true))
        assertEquals(ctx.getString(R.string.home_keyboard_vibration_off_label), b.tvKeyboardVibrationValue.text.toString())

        b.rowPinyinDisplay.performClick(); idle()
        pick(settings, "pinyin_display_sheet", ctx.getString(R.string.home_pinyin_display_input_label))
        // The pinyin choice is stored as the plain string "input".
        assertEquals("input", AppPreferences.getPinyinDisplay(ctx))

        b.rowTranslationLanguage.performClick(); idle()
        pick(settings, "translation_lang_sheet", ctx.getString(R.string.translation_lang_ja))
        assertEquals(TranslationLanguageOption.JAPANESE, AppPreferences.getTranslationLanguage(ctx))
        assertEquals(ctx.getString(R.string.translation_lang_ja), b.tvTranslationLanguageValue.text.toString())
    }

    @Test
    fun reselectingTheStoredChoiceClosesWithoutAChange() {
        val settings = open()
        val ctx = settings.requireContext()
        // Clears the recorded level, so a null afterwards shows that no call reached the manager.
        ShadowVoiceInputManager.polishLevel = null
        settings.binding!!.rowPolishLevel.performClick(); idle()
        // Nothing stored reads as the light level.
        pick(settings, "polish_level_sheet", ctx.getString(R.string.polish_level_light))
        assertNull(ShadowVoiceInputManager.polishLevel)
        // Picking the choice that is already marked writes no "polish_level" key, yet the sheet
        // still closes.
        assertFalse(AppPreferences.getTutorialPrefs(ctx).contains("polish_level"))
        assertNull(settings.childFragmentManager.findFragmentByTag("polish_level_sheet"))
    }

    @Test
    fun languageSheetMarksTheCurrentLanguageAndRestartsTheMainScreen() {
        val settings = open()
        val ctx = settings.requireContext()
        settings.binding!!.rowLanguage.performClick(); idle()
        val sheet = settings.childFragmentManager.findFragmentByTag("language_sheet") as OptionListSheetFragment
        // The expected marked row is read from the saved language rather than assumed, so the test
        // holds whatever default the locale gives.
        val current = com.velriria.funaudio.cosyvoice.LocaleManager.getSavedLanguage(ctx)
        assertEquals(listOf(current), checked(sheet))
        // The marked row's subtitle carries the "current" badge.
        val badge = sheet.rows.first { it.option.optionId == current }.subtitleView!!.text.toString()
        assertEquals(ctx.getString(R.string.current_language_badge), badge)
        pick(settings, "language_sheet", ctx.getString(R.string.lang_ja_title))
        assertEquals("ja", com.velriria.funaudio.cosyvoice.LocaleManager.getSavedLanguage(ctx))
        // `nextStartedActivity` takes the intent off the queue. Choosing a language starts
        // MainActivity afresh and finishes the settings host.
        val next = shadowOf(settings.requireActivity()).nextStartedActivity
        assertEquals("com.velriria.funaudio.cosyvoice.ui.MainActivity", next.component!!.className)
        assertTrue(settings.requireActivity().isFinishing)
    }

    @Test
    fun speechInputLanguageSheetFromTheSettingsTabKeepsTheChoiceForItsNextOpening() {
        ShadowAccountManager.signIn("u-1")
        // The sign-in and the privacy agreement are written before `setup()`, so they are in place
        // when MainActivity first runs.
        AppPreferences.getTutorialPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("privacy_policy_agreed", true).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // Here the sheet is reached through the Settings fragment that MainActivity hosts, not
        // through the standalone host.
        main.switchFragment(main.settingsFragment)
        idle()
        val settings = main.settingsFragment
        val b = settings.binding!!
        val ctx = settings.requireContext()
        // With nothing stored, the row shows the "all languages" label.
        assertEquals(ctx.getString(R.string.asr_input_language_all), b.tvAsrInputLanguageValue.text.toString())

        b.rowAsrInputLanguage.performClick(); idle()
        val sheet = settings.childFragmentManager.findFragmentByTag("asr_input_language_sheet") as OptionListSheetFragment
        // The sheet offers exactly auto, ja and ko, in that order.
        assertEquals(listOf("auto", "ja", "ko"), sheet.rows.map { it.option.optionId })
        assertEquals(listOf("auto"), checked(sheet))
        pick(settings, "asr_input_language_sheet", ctx.getString(R.string.asr_input_language_ja))
        // The choice is stored under "asr_input_language" in the tutorial preferences.
        assertEquals("ja", AppPreferences.getTutorialPrefs(ctx).getString("asr_input_language", null))
        assertEquals(ctx.getString(R.string.asr_input_language_ja), b.tvAsrInputLanguageValue.text.toString())

        // Opened again, the sheet marks the stored choice.
        b.rowAsrInputLanguage.performClick(); idle()
        val again = settings.childFragmentManager.findFragmentByTag("asr_input_language_sheet") as OptionListSheetFragment
        assertEquals(listOf("ja"), checked(again))
        // The marked row's subtitle shows that language's description.
        assertEquals(ctx.getString(R.string.asr_input_language_ja_desc),
            again.rows.first { it.option.optionId == "ja" }.subtitleView!!.text.toString())
    }
}
