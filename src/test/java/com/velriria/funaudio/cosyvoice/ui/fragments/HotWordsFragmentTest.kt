/*
 * Robolectric tests that drive the hot words screen the way a user would, with the fragment hosted
 * in a bare AppCompatActivity and the shadowed HotwordManager store cleared before each test. Each
 * test seeds words through HotwordManager, opens the fragment with open(), clicks views through
 * the fragment and dialog bindings, and idles the main looper after clicks whose effects are
 * queued. Results are checked in the fragment's adapters and in the store read back by
 * storedWords().
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import app.ui.lists.HotWordItem
import com.velriria.funaudio.cosyvoice.HotwordManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import shadows.ShadowHotwordManager
import java.io.File
import java.io.FileOutputStream

/**
 * Native graphics mode lets render draw the view tree into a bitmap with Robolectric's native
 * rendering.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HotWordsFragmentTest {

    /**
     * Every test starts from an empty store, and the empty-list check in
     * emptyShortAndDuplicateInputIsRejected depends on that.
     */
    @Before
    fun emptyStore() = ShadowHotwordManager.reset()

    /**
     * Runs all tasks queued on the main looper, so work that a click queues is done before the
     * next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The hot words tab as the main screen hosts it, switched to its hot word list. */
    private fun open(
        controller: ActivityController<AppCompatActivity> = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
    ): Pair<AppCompatActivity, HotWordsFragment> {
        // The default controller is already created, started and resumed. Tests that recreate the
        // activity pass their own controller.
        val activity = controller.get()
        val fragment = HotWordsFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()
        fragment.binding!!.tabHotwords.performClick()
        idle()
        return activity to fragment
    }

    /**
     * words is filled only if getHotwordsAsync calls back before it returns. If the callback ran
     * later, this would return an empty list.
     */
    private fun storedWords(): List<String> {
        var words = emptyList<String>()
        HotwordManager.getHotwordsAsync("all") { _, entries, _ -> words = entries.map { it.word } }
        return words
    }

    private fun addThroughDialog(fragment: HotWordsFragment, text: String) {
        fragment.binding!!.addButton.performClick()
        idle()
        // The cast throws if the add button showed no dialog tagged add_hot_word.
        val dialog = fragment.parentFragmentManager.findFragmentByTag("add_hot_word") as HotWordInputDialogFragment
        dialog.binding!!.etInput.setText(text)
        dialog.binding!!.btnSubmit.performClick()
        idle()
    }

    /**
     * The full-width comma splits the input into two words, which are listed in reverse input
     * order, so position 1 is Velriria. Screenshots of both tabs are taken before the delete.
     */
    @Test
    fun addHotWordThenDeleteItThroughConfirmDialog() {
        val (activity, fragment) = open()
        addThroughDialog(fragment, "Velriria，语音输入")
        assertEquals(listOf("语音输入", "Velriria"), fragment.adapterAll.items.map { it.word })
        assertEquals(View.VISIBLE, fragment.binding!!.listAll.visibility)
        render(activity, "hotwords.png")
        fragment.binding!!.tabStyles.performClick()
        idle()
        render(activity, "hotwords_styles.png")
        fragment.binding!!.tabHotwords.performClick()
        idle()

        // More button of "Velriria" → popup menu → Delete → confirm.
        val row = fragment.binding!!.listAll.findViewHolderForAdapterPosition(1)!!.itemView
        row.findViewById<View>(com.velriria.funaudio.cosyvoice.R.id.btn_more).performClick()
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as LinearLayout
        menu.getChildAt(1).performClick()
        idle()
        val confirm = fragment.parentFragmentManager.findFragmentByTag("confirm_delete_hotword") as ConfirmDialogFragment
        confirm.binding!!.confirmBtn.performClick()
        idle()
        assertEquals(listOf("语音输入"), fragment.adapterAll.items.map { it.word })
        // Checking the store as well as the adapter shows that the delete reached HotwordManager
        // and not just the list.
        assertEquals(listOf("语音输入"), storedWords())
    }

    /**
     * No idle follows the chip clicks, so the adapter filter must apply synchronously. listAuto is
     * visible under the auto chip and gone under the manual chip.
     */
    @Test
    fun filtersSplitAutomaticAndManualWords() {
        HotwordManager.addHotwordsAsync(arrayOf("手动词")) { _, _, _ -> }
        HotwordManager.reportAutoHotwordAsync("hello world", "zh", "hello Velriria") { _, _, _, _, _ -> }
        val (_, fragment) = open()
        val b = fragment.binding!!
        b.chipAuto.performClick()
        assertEquals(listOf("Velriria"), fragment.adapter.items.map { it.word })
        assertEquals(View.VISIBLE, b.listAuto.visibility)
        b.chipManual.performClick()
        assertEquals(listOf("手动词"), fragment.adapter.items.map { it.word })
        assertEquals(View.GONE, b.listAuto.visibility)
        b.chipAll.performClick()
        assertEquals(2, fragment.adapter.items.size)
    }

    /**
     * The input " ,a， \n" yields only blanks and the one-character "a", so nothing is stored.
     * Adding 热词 and then 热词,热词 leaves one copy, so repeats are dropped both within one input and
     * against the store.
     */
    @Test
    fun emptyShortAndDuplicateInputIsRejected() {
        val (_, fragment) = open()
        addThroughDialog(fragment, " ,a， \n")
        assertNull(fragment.parentFragmentManager.findFragmentByTag("add_hot_word"))
        assertEquals(emptyList<String>(), storedWords())
        addThroughDialog(fragment, "热词")
        addThroughDialog(fragment, "热词,热词")
        assertEquals(listOf("热词"), storedWords())
    }

    @Test
    fun tappingAWordEditsIt() {
        HotwordManager.addHotwordsAsync(arrayOf("旧词")) { _, _, _ -> }
        val (_, fragment) = open()
        fragment.binding!!.listAll.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        val dialog = fragment.parentFragmentManager.findFragmentByTag("edit_hot_word") as HotWordInputDialogFragment
        assertEquals("旧词", dialog.binding!!.etInput.text.toString())
        dialog.binding!!.etInput.setText("新词")
        dialog.binding!!.btnSubmit.performClick()
        idle()
        assertEquals(listOf("新词"), storedWords())
        assertEquals(listOf("新词"), fragment.adapterAll.items.map { it.word })
    }

    /**
     * The edit dialog is still open when the activity is recreated, and afterwards no dialog
     * tagged edit_hot_word exists.
     */
    @Test
    fun anEditDialogRecreatedWithoutItsWordClosesInsteadOfOfferingAnAdd() {
        HotwordManager.addHotwordsAsync(arrayOf("旧词")) { _, _, _ -> }
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val (_, fragment) = open(controller)
        fragment.binding!!.listAll.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        controller.recreate()
        idle()
        assertNull(controller.get().supportFragmentManager.findFragmentByTag("edit_hot_word"))
    }

    /**
     * Each invoke of StyleMenuAction with an item adds it to selectedIds: two real items plus 200
     * unstored ones stop at 100. Items are listed in reverse insertion order, so take(2) holds 戊己
     * and 丙丁, and deleting them leaves 甲乙.
     */
    @Test
    fun multiSelectStopsAtHundredAndBatchDeleteRemovesTheSelection() {
        HotwordManager.addHotwordsAsync(arrayOf("甲乙", "丙丁", "戊己")) { _, _, _ -> }
        val (_, fragment) = open()
        fragment.binding!!.deleteSelectedButton.performClick()
        val select = StyleMenuAction(fragment, 1)
        val firstTwo = fragment.adapter.items.take(2)
        firstTwo.forEach { select.invoke(null, it) }
        (1..200).forEach { select.invoke(null, HotWordItem("x$it", "词$it", 0, false, "manual")) }
        assertEquals(100, fragment.adapter.selectedIds.size)

        fragment.adapter.selectedIds.retainAll(firstTwo.map { it.id }.toSet())
        // Calling the listener directly opens the confirm dialog tagged
        // confirm_batch_delete_hotword.
        HotWordsClickListener(fragment, 5).onClick(fragment.binding!!.deleteSelectedButton)
        idle()
        (fragment.parentFragmentManager.findFragmentByTag("confirm_batch_delete_hotword") as ConfirmDialogFragment)
            .binding!!.confirmBtn.performClick()
        idle()
        assertEquals(listOf("甲乙"), storedWords())
        assertEquals(listOf("甲乙"), fragment.adapterAll.items.map { it.word })
    }

    @Test
    fun fullManualQuotaOpensNoAddDialog() {
        HotwordManager.addHotwordsAsync(Array(20) { "词语$it" }) { _, _, _ -> }
        val (_, fragment) = open()
        assertEquals(20, fragment.hotwordQuota!!.used)
        fragment.binding!!.addButton.performClick()
        idle()
        assertNull(fragment.parentFragmentManager.findFragmentByTag("add_hot_word"))
    }

    /**
     * createBitmap throws if the decor view has zero width or height. The PNG goes to target in
     * the working directory, and the check only proves that a non-empty file was written.
     */
    private fun render(activity: AppCompatActivity, name: String) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bitmap))
        File("target").mkdirs()
        FileOutputStream(File("target", name)).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(File("target", name).length() > 0)
    }
}
