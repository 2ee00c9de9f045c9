/*
 * Checks the History tab's tag starmap inside MainActivity. The test seeds two history records for
 * a signed-in user and generates today's daily review, then opens the starmap module. `texts()`
 * gathers the text of every TextView with a given id in a view tree, so the size of its result for
 * `tv_content` gives the number of listed key points. The single test walks through filtering by a
 * tag chip, starring a point, editing it in place, and clearing the filter.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.DailyReviewApi
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.DateKeyUtils
import com.velriria.funaudio.cosyvoice.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import shadows.ShadowAccountManager
import shadows.ShadowHistoryManager

/** The History tab's tag starmap as the main screen hosts it. */
@RunWith(RobolectricTestRunner::class)
class TagStarmapTest {
    /**
     * Runs only the tasks already due on the main looper; the clock is not advanced.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Depth-first, in child order. Buttons are TextViews too, so the star button's label can be
     * read this way. A view that neither matches nor has children yields an empty list.
     */
    private fun texts(v: View, id: Int): List<String> = when {
        v is TextView && v.id == id -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it), id) }
        else -> emptyList()
    }

    @Test
    fun tappedTagListsItsKeyPointsWhichAreFollowedAndEditedInPlace() {
        val app = RuntimeEnvironment.getApplication()
        val today = DateKeyUtils.todayKey()
        ShadowAccountManager.signIn("u1")
        val now = System.currentTimeMillis()
        // The records are stamped a few seconds apart just before now, so both fall on today's
        // review. The later assertions expect one tag for each record.
        ShadowHistoryManager.addRecord("garden beds need compost", now - 3_000)
        ShadowHistoryManager.addRecord("meeting moved to Thursday", now - 2_000)
        DailyReviewApi.generate(today) {}
        AppPreferences.getTutorialPrefs(app).edit().putBoolean("privacy_policy_agreed", true).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        main.tabHistory.performClick()
        idle()
        val b = main.historyFragment.binding!!
        assertTrue(b.moduleTabTagStarmap.isShown)
        b.moduleTabTagStarmap.performClick()
        idle()
        // The starmap is added beside the fragment container, not inside it. `single()` fails if
        // there is none or more than one.
        val root = b.fragmentContainer.parent as ViewGroup
        val starmap = (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<TagStarmapView>().single()
        // Sorted because the order of the tag bar is not asserted.
        assertEquals(listOf("#garden", "#meeting"), starmap.tagBar.tagViews.map { it.text.toString() }.sorted())
        assertEquals(2, texts(starmap, R.id.tv_content).size)

        // A tag's chip lists only its key points; tapping it again lists every tag's.
        starmap.tagBar.tagViews.single { it.text == "#meeting" }.performClick()
        assertEquals(listOf("meeting moved to Thursday"), texts(starmap, R.id.tv_content))

        starmap.findViewById<View>(R.id.btn_star).performClick()
        // Starring turns the point into an active attention and relabels the star button with the
        // starred string.
        assertEquals(listOf("meeting moved to Thursday"), DailyReviewApi.queryActiveAttentions().map { it.content })
        assertEquals(listOf(main.getString(R.string.day_detail_starred)), texts(starmap, R.id.btn_star))

        val edit = ArrayList<View>()
        starmap.findViewsWithText(edit, main.getString(R.string.starmap_edit), View.FIND_VIEWS_WITH_TEXT)
        edit.single().performClick()
        val input = starmap.findViewById<EditText>(R.id.et_input)
        assertTrue(input.isShown)
        input.setText("meeting moved to Friday")
        // The counter shows the text's length against a 100-character limit: "meeting moved to
        // Friday" is 23 characters long.
        assertEquals(listOf("23/100"), texts(starmap, R.id.tv_counter))
        starmap.findViewById<View>(R.id.btn_save).performClick()
        // Saving updates both the listed text and the stored attention.
        assertEquals(listOf("meeting moved to Friday"), texts(starmap, R.id.tv_content))
        assertEquals(listOf("meeting moved to Friday"), DailyReviewApi.queryActiveAttentions().map { it.content })

        // Tapping the selected chip again clears the filter.
        starmap.tagBar.tagViews.single { it.text == "#meeting" }.performClick()
        assertEquals(2, texts(starmap, R.id.tv_content).size)
    }
}
