/*
 * Rebuilds all of the day's cards from DailyReviewApi each time loadSummary runs. It also keeps
 * the regenerate state that the listeners and callbacks share: generating, the run number and the
 * pending timeout. Regenerate and back are WeeklyDayDetailClickListener kinds 0 and 1, and the
 * confirmation answers on req_weekly_regenerate. Each card switches between a display area and an
 * edit area inside the same row, and a save writes through updateItem before the callback gets the
 * new text.
 */
package com.velriria.funaudio.cosyvoice.ui.activities

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.result.ResultListener
import app.tasks.CallbackTask
import com.velriria.funaudio.cosyvoice.DailyReviewApi
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.DateKeyUtils
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.BaseActivity
import com.velriria.funaudio.cosyvoice.ui.widgets.SwipeRevealLayout
import titlebar.IncludedLayoutBinding

/**
 * One day's review, opened from the calendar: its key points, each starred (followed, so it is on
 * the attention list) or not with a tap, each a swipe card whose Edit button edits it in place (one
 * card open at a time, WeeklyDayDetailCallback), and a regenerate button that asks for confirmation.
 */
class WeeklyDayDetailActivity : BaseActivity() {
    companion object {
        const val EXTRA_DATE = "date"
        const val DEFAULT_INDEX = 0
    }

    lateinit var date: String
    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread, whatever thread
     * posts it.
     */
    val handler = Handler(Looper.getMainLooper())
    var generating = false
    var canRegenerate = false
    /** The number of the latest regenerate run; results and timeouts of older runs are dropped. */
    var destroyCount = 0
    /**
     * Another name for destroyCount; both read and write the same field.
     */
    var regenerateRequestId: Int
        get() = destroyCount
        set(value) { destroyCount = value }
    /** The pending regenerate timeout. */
    var pendingRunnable: Runnable? = null
    /**
     * Another name for pendingRunnable; both read and write the same field.
     */
    var timeoutRunnable: Runnable?
        get() = pendingRunnable
        set(value) { pendingRunnable = value }
    /** The swipe card open now. */
    var expandedCard: SwipeRevealLayout? = null
    private lateinit var regenerateButton: TextView
    private lateinit var itemsContainer: LinearLayout

    override fun getPageName(): String = "weekly_day_detail"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weekly_day_detail)
        // Without the extra, the page shows today.
        date = intent.getStringExtra(EXTRA_DATE) ?: DateKeyUtils.todayKey()
        val header = IncludedLayoutBinding.bind(findViewById(R.id.title_bar))
        header.backButton.setOnClickListener(WeeklyDayDetailClickListener(1, this))
        header.titleView.text = date
        regenerateButton = findViewById(R.id.btn_regenerate)
        regenerateButton.setOnClickListener(WeeklyDayDetailClickListener(0, this))
        itemsContainer = findViewById(R.id.ll_items)
        supportFragmentManager.setFragmentResultListener("req_weekly_regenerate", this, ResultListener(DEFAULT_INDEX, this))
        loadSummary()
    }

    /** Shows the day's key points; a day with records may be (re)generated. */
    fun loadSummary() {
        // Eligibility is checked again on every load, so it follows records added since the last
        // one.
        canRegenerate = DailyReviewApi.isEligibleForReview(date)
        updateRegenerateButton()
        itemsContainer.removeAllViews()
        // Cleared together with the old rows, so a removed card is never taken for the open one.
        expandedCard = null
        // The query runs from the day to itself, and only the first card returned is shown; with
        // no card, the list stays empty and the empty note shows.
        val items = DailyReviewApi.queryCards(date, date).firstOrNull()?.items.orEmpty()
        findViewById<View>(R.id.tv_empty).visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        for (item in items) {
            val row = LayoutInflater.from(this).inflate(R.layout.item_day_detail, itemsContainer, false)
            row.findViewById<TextView>(R.id.tv_content).text = item.content
            val star = row.findViewById<TextView>(R.id.btn_star)
            star.setText(if (item.starred) R.string.day_detail_starred else R.string.day_detail_star)
            star.setOnClickListener { CallbackTask(10, this, item).invoke() }
            val card = SwipeRevealLayout(this, 12f, null, WeeklyDayDetailCallback(0, this))
            card.setContentView(row)
            val display = row.findViewById<View>(R.id.row_display)
            val edit = row.findViewById<View>(R.id.row_edit)
            val input = row.findViewById<EditText>(R.id.et_input)
            val editButton = TextView(this).apply {
                setText(R.string.starmap_edit)
                gravity = Gravity.CENTER
                setTextColor(getColor(R.color.tag_text_selected))
                setBackgroundColor(getColor(R.color.starmap_edit_button))
                // The padding is in pixels, so the button's size varies with screen density.
                setPadding(48, 36, 48, 36)
                setOnClickListener {
                    // The card closes before the row switches to edit mode, and the input starts
                    // from the item's stored content, not from text left by an earlier cancel.
                    SwipeRevealLayout.closeIfOpen(card)
                    input.setText(item.content)
                    display.visibility = View.GONE
                    edit.visibility = View.VISIBLE
                }
            }
            card.setMenuView(FrameLayout(this).apply { addView(editButton) })
            row.findViewById<View>(R.id.btn_cancel).setOnClickListener {
                // Cancel only swaps the areas back; nothing is saved, and the typed text stays in
                // the hidden input.
                edit.visibility = View.GONE
                display.visibility = View.VISIBLE
            }
            row.findViewById<View>(R.id.btn_save).setOnClickListener {
                val text = input.text.toString()
                // A nonzero result counts as failure: the toast shows and the row stays in edit
                // mode. A zero result hands the text, as typed and possibly empty, to the
                // callback.
                if (DailyReviewApi.updateItem(item.summaryId, text) != 0) {
                    ToastUtils.showResourceText(this, R.string.attention_edit_error, style = ToastUtils.Style.ERROR)
                } else WeeklyDayDetailCallback(1, this).invoke(text)
            }
            itemsContainer.addView(card)
        }
    }

    fun updateRegenerateButton() {
        // Disabled while generating, so a second run cannot be started from the button.
        regenerateButton.isEnabled = !generating
        regenerateButton.setText(if (generating) R.string.day_detail_generating else R.string.day_detail_regenerate)
    }
}
