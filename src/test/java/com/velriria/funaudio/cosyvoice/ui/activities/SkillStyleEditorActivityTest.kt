package com.velriria.funaudio.cosyvoice.ui.activities

import android.content.Context
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import shadows.ShadowVoiceInputManager

@RunWith(RobolectricTestRunner::class)
class SkillStyleEditorActivityTest {

    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun noStyles() = ShadowVoiceInputManager.styles.clear()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The editor as the Hot words tab's "+ New style" entry opens it from the main screen. */
    private fun openEditor(): SkillStyleEditorActivity {
        AppPreferences.getTutorialPrefs(app).edit().putBoolean("privacy_policy_agreed", true).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        main.tabHotWords.performClick()
        main.hotWordsFragment.binding!!.tabStyles.performClick()
        idle()
        main.hotWordsFragment.binding!!.addStyleButton.performClick()
        val intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(SkillStyleEditorActivity::class.java, intent).setup().get()
    }

    private fun save(editor: SkillStyleEditorActivity, name: String, desc: String) {
        (editor.binding.aliases as EditText).setText(name)
        (editor.binding.progressBar as EditText).setText(desc)
        editor.binding.statusText.performClick()
        idle()
    }

    @Test
    fun createdStyleIsSavedAndSelected() {
        val editor = openEditor()
        save(editor, "Pirate", "Write like a pirate")
        val (id, style) = ShadowVoiceInputManager.styles.entries.single().toPair()
        assertEquals(listOf("Pirate", "Write like a pirate"), style.toList())
        assertEquals(id, AppPreferences.getPolishStyle(app))
        assertEquals(AppPreferences.OutputMode.STYLE, AppPreferences.getOutputMode(app))
        assertTrue(editor.isFinishing)
    }

    @Test
    fun emptyDescriptionIsRefusedSilentlyAndADuplicateNameWithAToast() {
        save(openEditor(), "Pirate", "Write like a pirate")
        val editor = openEditor()
        val shown = ToastUtils.currentView
        save(editor, "Pirate", "  ")
        assertEquals(1, ShadowVoiceInputManager.styles.size)
        assertSame(shown, ToastUtils.currentView)
        save(editor, "Pirate", "Another pirate")
        assertEquals(1, ShadowVoiceInputManager.styles.size)
        assertEquals(app.getString(R.string.skill_style_name_duplicated), (ToastUtils.currentView!!.getChildAt(0) as TextView).text.toString())
        assertTrue(editor.binding.statusText.isEnabled)
        assertFalse(editor.isFinishing)
    }
}
