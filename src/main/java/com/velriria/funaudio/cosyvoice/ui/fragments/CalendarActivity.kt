/*
 * Draws one month at a time into a grid container, keeping the shown month key and a map from date
 * key to cell. The highlighted week comes from the intent and defaults to the current week. The
 * month buttons step monthKey, showMonth rebuilds everything from DateKeyUtils and DailyReviewApi,
 * and bindDayCell styles each cell and wires its tap to WeeklyDayDetailActivity.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.velriria.funaudio.cosyvoice.DailyReviewApi
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.DateKeyUtils
import com.velriria.funaudio.cosyvoice.ui.BaseActivity
import com.velriria.funaudio.cosyvoice.ui.activities.WeeklyDayDetailActivity
import titlebar.IncludedLayoutBinding

/**
 * The weekly summary's calendar: a month grid (Monday first) with the summary's week highlighted and
 * a dot on each day that has a generated review; such a day opens its detail.
 */
class CalendarActivity : BaseActivity() {
    companion object {
        const val EXTRA_HIGHLIGHT_START = "highlight_start"
        const val EXTRA_HIGHLIGHT_END = "highlight_end"
    }

    lateinit var highlightStart: String
    lateinit var highlightEnd: String
    lateinit var monthKey: String
    val dayCells = HashMap<String, DayCell>()

    override fun getPageName(): String = "calendar"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calendar)
        highlightStart = intent.getStringExtra(EXTRA_HIGHLIGHT_START) ?: DateKeyUtils.weekStart(DateKeyUtils.todayKey())
        // The week ends six days after its start; e.g. a week starting on the 3rd ends on the 9th.
        highlightEnd = intent.getStringExtra(EXTRA_HIGHLIGHT_END) ?: DateKeyUtils.addDays(6, highlightStart)
        // The first month shown is that of the week's end, so a week crossing into a new month
        // opens on the new one.
        monthKey = DateKeyUtils.toMonthKey(highlightEnd)
        val header = IncludedLayoutBinding.bind(findViewById(R.id.title_bar))
        header.backButton.setOnClickListener { finish() }
        header.titleView.setText(R.string.calendar_title)
        // Day 1 minus one day lands in the previous month, whose key is taken.
        findViewById<View>(R.id.btn_prev_month).setOnClickListener { showMonth(DateKeyUtils.toMonthKey(DateKeyUtils.addDays(-1, DateKeyUtils.formatMonthNumber(1, monthKey)))) }
        // Day 1 plus the month's length lands on day 1 of the next month; e.g. for a 30-day month,
        // the 1st plus 30 days is the next month's 1st.
        findViewById<View>(R.id.btn_next_month).setOnClickListener { showMonth(DateKeyUtils.toMonthKey(DateKeyUtils.addDays(DateKeyUtils.daysInMonth(monthKey), DateKeyUtils.formatMonthNumber(1, monthKey)))) }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on every resume, so returning from a day's detail shows the current review dots.
        showMonth(monthKey)
    }

    /** Builds [month]'s grid of whole weeks; the days around the month's are left blank. */
    fun showMonth(month: String) {
        monthKey = month
        findViewById<TextView>(R.id.tv_month).text = month
        val generated = DailyReviewApi.queryGeneratedDays(month).toSet()
        val grid = findViewById<LinearLayout>(R.id.ll_month_grid)
        grid.removeAllViews()
        dayCells.clear()
        val density = resources.displayMetrics.density
        val lead = DateKeyUtils.weekdayIndex(DateKeyUtils.formatMonthNumber(1, month))
        val days = DateKeyUtils.daysInMonth(month)
        var row: LinearLayout? = null
        // The slot count rounds lead plus days up to whole weeks; e.g. lead 3 and 31 days give (3
        // + 31 + 6) / 7 = 5 rows, or 35 slots.
        for (slot in 0 until (lead + days + 6) / 7 * 7) {
            if (slot % 7 == 0) {
                row = LinearLayout(this)
                grid.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (44 * density).toInt()))
            }
            val frame = FrameLayout(this)
            // Every slot gets a weighted frame, blank or not, so the seven columns stay equal;
            // slot 0 always starts a row, so row is set by the time it is used.
            row!!.addView(frame, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
            if (slot < lead || slot >= lead + days) continue
            // Slot lead holds the 1st; e.g. with lead 3, slot 3 is day 1 and slot 33 is day 31.
            val date = DateKeyUtils.formatMonthNumber(slot - lead + 1, month)
            val label = TextView(this)
            label.text = DateKeyUtils.dayOfMonth(date).toString()
            label.gravity = Gravity.CENTER
            val marker = View(this)
            marker.setBackgroundColor(ContextCompat.getColor(this, R.color.color_F1D46E))
            val markerParams = FrameLayout.LayoutParams((4 * density).toInt(), (4 * density).toInt(), Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM)
            markerParams.bottomMargin = (6 * density).toInt()
            frame.addView(label, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            frame.addView(marker, markerParams)
            val cell = DayCell(date, frame, label, marker, date in generated)
            dayCells[date] = cell
            bindDayCell(cell)
        }
    }

    /** Highlights the week's days, dots and enables days with a review; an enabled day opens its detail. */
    fun bindDayCell(cell: DayCell) {
        // Date keys are compared as strings, so this range check relies on keys that sort in date
        // order.
        val inWeek = cell.date >= highlightStart && cell.date <= highlightEnd
        cell.frame.setBackgroundColor(if (inWeek) Color.parseColor("#FFDDE6F7") else Color.TRANSPARENT)
        cell.marker.visibility = if (cell.enabled) View.VISIBLE else View.GONE
        cell.label.setTextColor(ContextCompat.getColor(this, if (cell.enabled) R.color.color_3A4D53 else R.color.color_8090A1))
        if (cell.enabled) {
            cell.frame.setOnClickListener {
                startActivity(Intent(this, WeeklyDayDetailActivity::class.java).putExtra(WeeklyDayDetailActivity.EXTRA_DATE, cell.date))
            }
        } else {
            // Cells are created anew on each showMonth, so a disabled cell never holds a listener
            // from an earlier build.
            cell.frame.isClickable = false
        }
    }
}
