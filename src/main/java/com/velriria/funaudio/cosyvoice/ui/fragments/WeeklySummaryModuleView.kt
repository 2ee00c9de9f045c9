/*
 * Shows one week's summary of review activity and ignores answers that arrive out of date.
 * loadWindow sets the range label, bumps requestSeq, and either shows the anonymous empty state at
 * once or asks DailyReviewApi for the summary through a ResultCallback that carries that sequence
 * number. applyResult drops any answer whose number is no longer current, then shows the offline
 * or ineligible empty state or renders the summary. render fills the stats, the trend chart, the
 * day list and the tag line; selectDay redraws only the day list to highlight a day.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.velriria.funaudio.cosyvoice.AccountManager
import com.velriria.funaudio.cosyvoice.DailyReviewApi
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.TagCount
import com.velriria.funaudio.cosyvoice.WeeklyDailyPoint
import com.velriria.funaudio.cosyvoice.WeeklySummary
import com.velriria.funaudio.cosyvoice.tools.DateKeyUtils
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.widgets.TrendChartView
import com.velriria.funaudio.cosyvoice.LocaleManager

/**
 * The History tab's weekly summary module: one week's word, record and starred counts, the words of
 * each day and the top tags, from DailyReviewApi.queryWeeklySummary; an empty state with its reason
 * otherwise.
 */
class WeeklySummaryModuleView(context: Context) : LinearLayout(context) {
    /** Reasons the module shows its empty state. */
    enum class EmptyKind { ANONYMOUS, OFFLINE, INELIGIBLE }

    /**
     * Defaults to the week that contains today.
     */
    @JvmField var windowStart: String = DateKeyUtils.weekStart(DateKeyUtils.todayKey())
    /**
     * The end is six days after the start, so the window covers seven days, both ends included.
     */
    @JvmField var windowEnd: String = DateKeyUtils.addDays(6, windowStart)
    @JvmField var onCalendarTap: (() -> Any?)? = null
    /** Opens the week picker (HistoryDetailClickListener kind 2). */
    var onRangeTap: (() -> Any?)? = null
    var onDayTap: ((String) -> Unit)? = null
    var onShareTap: ((WeeklySummary) -> Unit)? = null
    var summary: WeeklySummary? = null
    var selectedDay: String? = null
    /**
     * Raised by each load; only the answer tagged with the latest value is applied.
     */
    private var requestSeq = 0

    private val rangeLabel = TextView(context)
    private val calendarHint = TextView(context)
    private val statsText = TextView(context)
    /** Each day's words over the week. */
    val trendChart = TrendChartView(context)
    private val dailyList = LinearLayout(context).apply { orientation = VERTICAL }
    private val tagsText = TextView(context)
    private val emptyText = TextView(context)

    init {
        orientation = VERTICAL
        val pad = toPx(16)
        setPadding(pad, pad, pad, pad)
        val header = LinearLayout(context)
        calendarHint.setText(R.string.weekly_calendar)
        calendarHint.setTextColor(Color.parseColor("#3366CC"))
        calendarHint.setOnClickListener(ActionClickListener(1, this))
        rangeLabel.textSize = 16f
        rangeLabel.setSingleLine(true)
        rangeLabel.setOnClickListener { onRangeTap?.invoke() }
        header.addView(rangeLabel)
        header.addView(calendarHint, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { marginStart = toPx(8) })
        header.addOnLayoutChangeListener(TextFitLayoutListener(this, rangeLabel, calendarHint))
        addView(header)
        // Added in order after the header, giving header, stats, daily list, tags and empty text.
        for (v in listOf(statsText, dailyList, tagsText, emptyText)) {
            addView(v, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = toPx(8) })
        }
        // Inserting at index 2 places the chart after the header (0) and the stats (1), above the
        // daily list.
        addView(trendChart, 2, LayoutParams(LayoutParams.MATCH_PARENT, toPx(120)).apply { topMargin = toPx(8) })
        // Tapping the empty state reloads the window.
        emptyText.setOnClickListener(ActionClickListener(0, this))
    }

    /**
     * Rounds to the nearest pixel, like the starmap's dp: at density 2, 16 dp gives 32.5, which
     * truncates to 32.
     */
    fun toPx(dp: Int): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()

    /** Loads the summary of [start]..[end]; anonymous users get the empty state. */
    fun loadWindow(start: String, end: String) {
        windowStart = start
        windowEnd = end
        rangeLabel.text = "$start ~ $end"
        // Captured before the request. If two loads run quickly they get 1 and 2; when the answer
        // for 1 arrives after 2 has started, 1 != 2, so that answer is dropped.
        val seq = ++requestSeq
        when {
            // The anonymous path sends no query, but the sequence was still raised, so an earlier
            // pending answer can no longer overwrite this state.
            AccountManager.getState() == AccountManager.AccountState.ANONYMOUS -> showEmpty(EmptyKind.ANONYMOUS)
            else -> DailyReviewApi.queryWeeklySummary(start, end, LocaleManager.getSavedLanguage(context), ResultCallback(seq, this))
        }
    }

    fun selectDay(dateKey: String) {
        selectedDay = dateKey
        // While the empty state shows, summary is null, so the day is only stored and gets
        // highlighted on the next render.
        summary?.let { renderDaily(it) }
    }

    private fun showEmpty(kind: EmptyKind) {
        Logger.i("WeeklySummaryModule", "empty kind=$kind window=$windowStart..$windowEnd")
        // Clearing summary keeps selectDay from redrawing the hidden day list.
        summary = null
        statsText.visibility = View.GONE
        trendChart.visibility = View.GONE
        dailyList.visibility = View.GONE
        tagsText.visibility = View.GONE
        emptyText.visibility = View.VISIBLE
        emptyText.setText(
            when (kind) {
                EmptyKind.ANONYMOUS -> R.string.weekly_empty_anonymous
                EmptyKind.OFFLINE -> R.string.weekly_empty_offline
                EmptyKind.INELIGIBLE -> R.string.weekly_empty_ineligible
            },
        )
    }

    private fun render(s: WeeklySummary) {
        summary = s
        emptyText.visibility = View.GONE
        statsText.visibility = View.VISIBLE
        trendChart.visibility = View.VISIBLE
        dailyList.visibility = View.VISIBLE
        statsText.text = context.getString(R.string.weekly_stats, s.wordCount, s.recordCount, s.starredCount)
        // Only elements that are WeeklyDailyPoint reach the chart; any others are skipped.
        trendChart.setPoints(s.daily.filterIsInstance<WeeklyDailyPoint>())
        renderDaily(s)
        val tags = s.topTags.filterIsInstance<TagCount>()
        // The tag line is hidden when there are no tags, so an empty line takes no space.
        tagsText.visibility = if (tags.isEmpty()) View.GONE else View.VISIBLE
        // For example, tags (work, 3) and (rest, 1) give "#work 3  #rest 1".
        tagsText.text = tags.joinToString("  ") { "#${it.tag} ${it.count}" }
    }

    private fun renderDaily(s: WeeklySummary) {
        // The rows are rebuilt on every call, so a new selectedDay takes effect without a new
        // query.
        dailyList.removeAllViews()
        for (point in s.daily.filterIsInstance<WeeklyDailyPoint>()) {
            val row = TextView(context)
            row.text = context.getString(R.string.weekly_day_words, point.date, point.wordCount)
            row.setPadding(0, toPx(4), 0, toPx(4))
            // A row is highlighted only when its date string equals selectedDay exactly.
            if (point.date == selectedDay) row.setBackgroundColor(Color.parseColor("#DDE6F7"))
            row.setOnClickListener { onDayTap?.invoke(point.date) }
            dailyList.addView(row)
        }
    }

    companion object {
        /** Shows a query's result unless a later load was started since; a failed query shows the offline state. */
        @JvmStatic
        fun applyResult(index: Int, owner: WeeklySummaryModuleView, rc: Int, summary: WeeklySummary?) {
            // An answer for an earlier load is ignored, so a slow reply can never replace the
            // current window's state.
            if (index != owner.requestSeq) return
            when {
                // A failed or empty result is checked before eligibility, so a null summary never
                // reaches the eligible test.
                rc != 0 || summary == null -> owner.showEmpty(EmptyKind.OFFLINE)
                !summary.eligible -> owner.showEmpty(EmptyKind.INELIGIBLE)
                else -> owner.render(summary)
            }
        }
    }
}
