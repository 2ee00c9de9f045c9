/*
 * Drives the History screen's Uploads tab from end to end under Robolectric. pick hosts a
 * HistoryFragment in a bare FragmentActivity, switches to the upload tab, clicks the upload button
 * and answers the captured ACTION_GET_CONTENT request with a file Uri. The copy, upload and
 * transcription finish off the main thread, so waitFor polls a condition while sleeping and
 * draining the main looper. The success test copies a WAV from test resources into the app cache
 * and waits for the single record to finish. It then follows the row into SelreTraDetailActivity
 * and compares the original tab's rows with the paragraphs stored for that record. The failure
 * test feeds a text file and expects an error toast, no rows and an empty store.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.SelreTraDetailActivity
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.fragments.HistoryFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import shadows.ShadowSelreTraEngine
import java.io.File

/** History's Uploads tab: a picked audio file is uploaded and transcribed by the memo engine's offline task. */
@RunWith(RobolectricTestRunner::class)
class CustomUploadHistoryFragmentTest {
    /**
     * Runs every task queued on Robolectric's paused main looper; without it, posted work such as
     * result callbacks and adapter updates never executes.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The shadow engine's record map is static, so it is cleared before each test and no records
     * carry over between tests.
     */
    @Before
    fun emptyStore() = ShadowSelreTraEngine.reset()

    /** Waits for the copy, the upload and pocketsphinx (seconds on a loaded machine). */
    private fun waitFor(condition: () -> Boolean) {
        // The deadline is 90 000 ms from the first call; once it passes, check throws
        // IllegalStateException("timed out") and the test fails.
        val end = System.currentTimeMillis() + 90_000
        // The condition is tested before any sleep, so a condition that already holds returns at
        // once.
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // The sleep lets background threads progress, and the idle that follows runs the
            // main-thread callbacks they posted before the condition is read again.
            Thread.sleep(100)
            idle()
        }
    }

    /** Hosts the History tab as the main screen does, shows its Uploads tab and picks [file] in the system picker. */
    private fun pick(file: File): CustomUploadHistoryFragment {
        // setup takes the activity through create, start and resume, so the fragment added below
        // gets a view.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // FragmentTransaction.add needs a container with an id, and generateViewId gives this one
        // a unique id.
        val container = FrameLayout(activity).apply { id = View.generateViewId() }
        activity.setContentView(container)
        val history = HistoryFragment()
        // commitNow runs the transaction synchronously, so the History fragment's view exists
        // before showCustomUploadTab is called.
        activity.supportFragmentManager.beginTransaction().add(container.id, history).commitNow()
        idle()
        history.showCustomUploadTab()
        idle()
        // single() fails the test if the upload tab is missing or present twice among the child
        // fragments.
        val uploads = history.childFragmentManager.fragments.filterIsInstance<CustomUploadHistoryFragment>().single()
        uploads.requireView().findViewById<View>(R.id.upload_button).performClick()
        // The shadow hands back the intent the button started instead of launching it, and the
        // action check shows that the button opened a content picker.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
        return uploads
    }

    /**
     * Measures and lays out at exactly 1080 by 2200 px; a RecyclerView binds its view holders only
     * after layout, so findViewHolderForAdapterPosition would return null without this.
     */
    private fun layout(v: View) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 1080, 2200)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPickedAudioFileIsUploadedAndItsTranscriptionIsListedAndShownInDetail() {
        // The copy target is in the application's cache directory, and the source path is resolved
        // against the test's working directory.
        val wav = File(RuntimeEnvironment.getApplication().cacheDir, "audio_1797296111030.wav")
        File("src/test/resources/audio/one_two_three.wav").copyTo(wav, overwrite = true)
        val uploads = pick(wav)
        // The offline task is done: the record (an upload, transcribed) replaces the placeholder.
        waitFor { uploads.adapter.records.singleOrNull()?.status == 2 }
        val record = uploads.adapter.records.single()
        // 2 is the source type of uploads; the memo list tests store their uploads with the same
        // value.
        assertEquals(2, record.sourceType)
        // The local list that held the placeholder is empty, so the placeholder was dropped and
        // not kept beside the stored record.
        assertTrue(uploads.localRecords.isEmpty())
        // The !! fails the test if the engine store has no record under the listed id.
        val words = ShadowSelreTraEngine.records[record.id]!!.paragraphs
        // Only checks that some text was recognised, not which words.
        assertTrue(words.joinToString(" ").isNotBlank())
        // The row opens the detail, whose original tab shows what pocketsphinx heard.
        val rv = uploads.recyclerView!!
        layout(rv)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Captures the detail intent the row click started, so the detail can be built from it
        // below.
        val intent = shadowOf(uploads.requireActivity()).nextStartedActivity
        assertEquals(record.id, intent.getStringExtra(SelreTraDetailActivity.EXTRA_RECORD_ID))
        // Building the detail from that intent lets it read EXTRA_RECORD_ID exactly as a real
        // launch would.
        val detail = Robolectric.buildActivity(SelreTraDetailActivity::class.java, intent).setup().get()
        // The file's name is the title: one line beside the toolbar's buttons on a 320 dp screen.
        (detail.binding.detailTitle.parent as View).apply { measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), 0); layout(0, 0, 320, measuredHeight) }
        assertEquals(1, detail.binding.detailTitle.lineCount)
        // Tab 0 is the original transcript, hosted by the pager fragment tagged "f0".
        detail.binding.detailTabs.getTabAt(0)!!.select()
        // The fragment and its adapter appear asynchronously, so the ?: 0 keeps polling while
        // either is still null.
        waitFor { ((detail.supportFragmentManager.findFragmentByTag("f0") as? SelreTraOriginalFragment)?.recyclerView?.adapter?.itemCount ?: 0) > 0 }
        val original = (detail.supportFragmentManager.findFragmentByTag("f0") as SelreTraOriginalFragment).recyclerView!!
        layout(original)
        // Reads each row's editor text in adapter order, one paragraph per row.
        val texts = (0 until original.adapter!!.itemCount).map { (original.findViewHolderForAdapterPosition(it) as ParagraphViewHolder).editor.text.toString() }
        assertEquals(words, texts)
    }

    @Test
    fun aFileTheEngineCannotReadDropsItsPlaceholderWithAnError() {
        // The file has a .wav name but holds plain text, so the engine cannot decode it.
        val bad = File(RuntimeEnvironment.getApplication().cacheDir, "notes.wav").apply { writeText("not audio") }
        val uploads = pick(bad)
        // ToastUtils.currentView becomes non-null once a toast is shown, which marks the end of
        // the failed upload.
        waitFor { ToastUtils.currentView != null }
        assertTrue(uploads.adapter.records.isEmpty())
        assertTrue(ShadowSelreTraEngine.records.isEmpty())
        // The toast's first child is the TextView that holds the message, compared here with the
        // string resource.
        assertEquals(uploads.getString(R.string.custom_upload_transcribe_failed), (ToastUtils.currentView!!.getChildAt(0) as TextView).text.toString())
    }
}
