/*
 * Robolectric tests that drive the dictation-style editor the way a user reaches it from the main
 * screen's Hot words tab. openStyles builds MainActivity and switches to the styles tab.
 * openEditor or editFromMenu then captures the intent the click started and builds the editor from
 * it, so the editor gets the same extras as in the app. ShadowVoiceInputManager.styles stands for
 * the stored styles and is what every assertion reads. save types into the editor and taps its
 * save view, and must run after the editor is set up.
 */
package com.velriria.funaudio.cosyvoice.ui.activities

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.ui.lists.DictationStyleHolder
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.DictationStyleManager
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
import shadows.ShadowAccountManager
import shadows.ShadowVoiceInputManager

@RunWith(RobolectricTestRunner::class)
class SkillStyleEditorActivityTest {

    private val app: Context get() = RuntimeEnvironment.getApplication()

    /**
     * The styles map is static and outlives a single test, so it is emptied first;
     * createdStyleIsSavedAndSelected relies on this because single() fails unless exactly one
     * style exists.
     */
    @Before
    fun noStyles() = ShadowVoiceInputManager.styles.clear()

    /**
     * Runs every task queued on the main looper, so work posted by a click has finished before the
     * next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun openStyles(): MainActivity {
        // The agreement flag is committed before MainActivity is built, so the main screen starts
        // with the policy already agreed.
        AppPreferences.getTutorialPrefs(app).edit().putBoolean("privacy_policy_agreed", true).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        main.tabHotWords.performClick()
        main.hotWordsFragment.binding!!.tabStyles.performClick()
        idle()
        return main
    }

    /** The editor as the Hot words tab's "+ New style" entry opens it from the main screen. */
    private fun openEditor(): SkillStyleEditorActivity {
        val main = openStyles()
        main.hotWordsFragment.binding!!.addStyleButton.performClick()
        // nextStartedActivity pops the intent the add click recorded; returning null here would
        // mean the click started nothing.
        val intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(SkillStyleEditorActivity::class.java, intent).setup().get()
    }

    private fun save(editor: SkillStyleEditorActivity, name: String, desc: String) {
        (editor.binding.aliases as EditText).setText(name)
        (editor.binding.progressBar as EditText).setText(desc)
        // The statusText view acts as the save button, and idle lets the save work it posts
        // complete.
        editor.binding.statusText.performClick()
        idle()
    }

    @Test
    fun createdStyleIsSavedAndSelected() {
        // The editor previews the icon one past the one the new id ("style-1") hashes to; the user keeps it.
        DictationStyleManager.iconOffset = 0
        // Preselects the icon that follows the one "style-1" hashes to, wrapping with % size: if
        // the hash gives the last index, the preview starts at index 0.
        DictationStyleManager.cachedIconIndex = (DictationStyleManager.hashToIconIndex("style-1") + 1) % DictationStyleManager.emojiIcons.size
        val editor = openEditor()
        val shown = editor.binding.confirmButton.text.toString()
        save(editor, "Pirate", "Write like a pirate")
        // toPair splits the only entry into the generated id and its stored array of name and
        // description.
        val (id, style) = ShadowVoiceInputManager.styles.entries.single().toPair()
        assertEquals(listOf("Pirate", "Write like a pirate"), style.toList())
        // The style list shows that icon: its hashed index shifted by the stored offset.
        val offset = app.getSharedPreferences("dictation_style", Context.MODE_PRIVATE).getInt("icon_offset_$id", 0)
        assertEquals(shown, DictationStyleManager.getIconForIndex(DictationStyleManager.hashToIconIndex(id) + offset))
        // Saving a new style also selects it as the polish style and switches the output mode to
        // STYLE.
        assertEquals(id, AppPreferences.getPolishStyle(app))
        assertEquals(AppPreferences.OutputMode.STYLE, AppPreferences.getOutputMode(app))
        assertTrue(editor.isFinishing)
    }

    /** The editor as a custom style's more menu entry "Edit" opens it. */
    private fun editFromMenu(main: MainActivity): SkillStyleEditorActivity {
        val list = main.hotWordsFragment.binding!!.customStyleList
        val deadline = System.currentTimeMillis() + 5_000
        // The list may fill after setup, so this polls every 5 ms for at most 5 seconds until the
        // adapter has items.
        while (list.adapter!!.itemCount == 0 && System.currentTimeMillis() < deadline) { Thread.sleep(5); idle() }
        // A measure and layout at 1080x2200 creates the view holders that
        // findViewHolderForAdapterPosition needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 2200)
        (list.findViewHolderForAdapterPosition(0) as DictationStyleHolder).moreButton.performClick()
        // The more button opens a popup window whose content view holds the menu entries as
        // TextViews; single fails unless exactly one reads "Edit".
        val menu = shadowOf(app as android.app.Application).latestPopupWindow.contentView as ViewGroup
        (0 until menu.childCount).map { menu.getChildAt(it) as TextView }.single { it.text == "Edit" }.performClick()
        return Robolectric.buildActivity(SkillStyleEditorActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    @Test
    fun aCustomStyleIsEditedAndDeletedAfterConfirm() {
        // The style is stored under id "s1" before the screen opens, so the list loads it as its
        // first row.
        ShadowVoiceInputManager.styles["s1"] = arrayOf("Pirate", "Write like a pirate")
        ShadowAccountManager.signIn("u1") // custom styles are listed to a signed-in user
        val main = openStyles()
        val editor = editFromMenu(main)
        assertEquals("Pirate", (editor.binding.aliases as EditText).text.toString())
        save(editor, "Captain", "Write like a captain")
        assertEquals(listOf("Captain", "Write like a captain"), ShadowVoiceInputManager.styles.getValue("s1").toList())
        assertTrue(editor.isFinishing)

        // The same main screen is reused, so the second edit starts from the already renamed
        // style.
        val again = editFromMenu(main)
        val delete = ArrayList<View>()
        // The delete control is found by its content description rather than by its visible text.
        again.window.decorView.findViewsWithText(delete, again.getString(R.string.skill_style_delete), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        delete.single().performClick()
        idle()
        // The tap only asks for confirmation, so the style is still stored until the dialog's
        // confirm button is tapped.
        assertEquals(1, ShadowVoiceInputManager.styles.size)
        val dialog = again.supportFragmentManager.findFragmentByTag("confirm_delete_skill_style") as DialogFragment
        dialog.requireDialog().findViewById<View>(R.id.confirm_btn).performClick()
        idle()
        assertTrue(ShadowVoiceInputManager.styles.isEmpty())
    }

    @Test
    fun emptyDescriptionIsRefusedSilentlyAndADuplicateNameWithAToast() {
        save(openEditor(), "Pirate", "Write like a pirate")
        val editor = openEditor()
        // Remembers the toast view on screen now, so the blank-description save can be shown to
        // raise no new toast.
        val shown = ToastUtils.currentView
        // A description of only spaces counts as empty and is refused.
        save(editor, "Pirate", "  ")
        assertEquals(1, ShadowVoiceInputManager.styles.size)
        assertSame(shown, ToastUtils.currentView)
        // The second attempt reuses the name "Pirate" that the first editor saved, so it is
        // refused with the duplicate-name toast.
        save(editor, "Pirate", "Another pirate")
        assertEquals(1, ShadowVoiceInputManager.styles.size)
        assertEquals(app.getString(R.string.skill_style_name_duplicated), (ToastUtils.currentView!!.getChildAt(0) as TextView).text.toString())
        // After the refusal the save control stays enabled and the editor stays open, so the user
        // can correct the entry.
        assertTrue(editor.binding.statusText.isEnabled)
        assertFalse(editor.isFinishing)
    }
}
