/*
 * Shows a bottom-sheet calendar for choosing one seven-day window of past dates. onCreate settles
 * rangeStart and rangeEnd from the arguments or from defaultRange. onCreateView then builds
 * fifteen months of Monday-first day grids inside a NestedScrollView and indexes every cell and
 * row in the maps and lists below. refreshSelection redraws everything that depends on those two
 * keys: day styles, per-row highlight strips, the week-number label and the enabled state of the
 * footer and next-week controls. Taps go to listener objects built with this fragment and an
 * index. All day arithmetic runs on a fixed GMT+8 calendar.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.R
import android.view.Gravity
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.widget.NestedScrollView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.velriria.funaudio.cosyvoice.LocaleManager
import com.velriria.funaudio.cosyvoice.tools.DateKeyUtils
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.widgets.KeyViewUtils
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.TimeZone

/**
 * Holds the chosen range only as two date-key strings. Every view is built in code rather than
 * inflated, so onCreateView must run before refreshSelection or shiftRange touches the lateinit
 * views.
 */
class WeeklyRangePickerSheetFragment : BaseBottomSheetDialogFragment() {
    /**
     * Where a day sits relative to rangeStart..rangeEnd, as computed in updateDayStyle. START, END
     * and SINGLE get the filled accent circle; MIDDLE and NONE keep a plain background.
     */
    enum class RangeRole {
        NONE,
        MIDDLE,
        START,
        END,
        SINGLE
    }

    var onRangeSelected: HistoryFragmentAction? = null
    /**
     * Captured once when the fragment object is constructed; every "has this week ended" test in
     * the class compares against this value.
     */
    val today = DateKeyUtils.todayKey()
    /**
     * Empty until onCreate assigns both ends; toMillis and the string comparisons below assume
     * they then hold normalized day keys.
     */
    var rangeStart = ""
    var rangeEnd = ""
    lateinit var scrollView: NestedScrollView
    lateinit var weekLabelView: TextView
    lateinit var nextWeekRow: LinearLayout
    lateinit var thisWeekButton: TextView
    lateinit var confirmButton: TextView
    /**
     * Pixel sizes derived from density in onCreateView; createWeekRow and refreshSelection read
     * them, so rows built before that point would get zero sizes.
     */
    var cellSize = 0
    var cellMargin = 0
    /**
     * Month keys in display order, oldest first; the last entry is the month after today's.
     */
    val monthKeys = ArrayList<String>()
    val monthContainers = HashMap<String, LinearLayout>()
    /**
     * One entry per real day, keyed by its date key; leading and trailing blank cells are not
     * recorded here.
     */
    val dayCells = HashMap<String, DayCell>()
    /**
     * Every week row of every month in display order. A calendar week that crosses a month
     * boundary appears as two rows, one per month.
     */
    val weekRows = ArrayList<ViewBundle>()
    /**
     * Read by updateDayStyle, keyed by month key, to decide whether a day shows its small marker
     * dot; nothing in this class writes to it.
     */
    val markedDates = HashMap<String, List<String>>()

    /**
     * Builds one grid row as a FrameLayout with two children: a highlight strip underneath and a
     * horizontal LinearLayout of cells on top. ViewBundle keeps both views plus the per-column
     * date keys. Only rows after the first in a month get a top gap of cellMargin.
     */
    fun createWeekRow(context: Context, first: Boolean): ViewBundle {
        val frameLayout = FrameLayout(context)
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (!first) {
            layoutParams.topMargin = cellMargin
        }
        frameLayout.setLayoutParams(layoutParams)
        val view = View(context)
        // GONE and one cell in size until refreshSelection gives it a width and start margin. The
        // fill is the accent colour at alpha 31 of 255, so the strip tints the cells above it.
        view.setVisibility(8)
        view.setBackgroundColor(
            ColorUtils.setAlphaComponent(
                ContextCompat.getColor(
                    context,
                    R.color.weekly_picker_accent
                ), 31
            )
        )
        // Gravity TOP|START, so the start margin set later is measured from the row's left edge.
        frameLayout.addView(view, FrameLayout.LayoutParams(cellSize, cellSize, 8388659))
        val linearLayout = LinearLayout(context)
        linearLayout.setOrientation(0)
        linearLayout.setLayoutParams(FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        frameLayout.addView(linearLayout)
        return ViewBundle(frameLayout, view, linearLayout)
    }

    /**
     * Recomputes every visual that depends on the range. First it restyles every day cell, then it
     * sizes each row's highlight strip, then it updates the week label, the confirm button and the
     * navigation controls. The animate flag only controls whether newly shown strips fade in.
     */
    fun refreshSelection(animate: Boolean) {
        for (dayCell in dayCells.values) {
            updateDayStyle(dayCell)
        }
        // The full row width: seven cells and six gaps, for example 7*48 + 6*4 = 360 px at density
        // 1.
        val maxWidth = (cellMargin * 6) + (cellSize * 7)
        for (viewBundle in weekRows) {
            var firstIndex = -1
            var lastIndex = -1
            // Finds the first and last columns of this row that fall inside the range. Blank cells
            // have no date key and are skipped, and string comparison orders yyyy-MM-dd keys the
            // same way as dates.
            for (i4 in 0..6) {
                val dateKey = viewBundle.strings[i4]
                if (dateKey != null && dateKey <= rangeEnd && dateKey >= rangeStart) {
                    if (firstIndex < 0) {
                        firstIndex = i4
                    }
                    lastIndex = i4
                }
            }
            // No day of this row is in range, so the strip is hidden.
            if (firstIndex < 0) {
                animateRowVisibility(viewBundle, false, animate)
            } else {
                // The highlight strip starts/ends at the cell centre on the range's first/last day
                val startX =
                    if (viewBundle.strings[firstIndex] == rangeStart) (cellSize + cellMargin) * firstIndex + cellSize / 2 else (cellSize + cellMargin) * firstIndex
                // If the row ends before the range does, the strip runs through the last cell and
                // its trailing gap, capped at maxWidth. Worked example at density 1 (cell 48, gap
                // 4): rangeStart in column 3 and the range continuing past column 6 gives startX =
                // 52*3 + 24 = 180 and endX = min(52*6 + 52, 360) = 360, so the width is 180. A
                // range that starts and ends in one row at columns 0 and 6 gives 24..336, a width
                // of 312.
                val endX =
                    if (viewBundle.strings[lastIndex] == rangeEnd) (cellSize + cellMargin) * lastIndex + cellSize / 2 else minOf(
                        (cellSize + cellMargin) * lastIndex + cellSize + cellMargin,
                        maxWidth
                    )
                val width = endX - startX
                // A zero width occurs when the range starts and ends on the same cell, because
                // both ends land on that cell's centre.
                if (width <= 0) {
                    animateRowVisibility(viewBundle, false, animate)
                } else {
                    val layoutParams =
                        viewBundle.view.getLayoutParams() as FrameLayout.LayoutParams
                    layoutParams.width = width
                    layoutParams.height = cellSize
                    layoutParams.setMarginStart(startX)
                    viewBundle.view.setLayoutParams(layoutParams)
                    animateRowVisibility(viewBundle, true, animate)
                }
            }
        }
        // Monday as first day with at least four days in the first week gives ISO-style week
        // numbers. calendar.get(3) is WEEK_OF_YEAR, taken from rangeStart.
        val calendar = Calendar.getInstance(gmt8TimeZone)
        calendar.setFirstDayOfWeek(2)
        calendar.setMinimalDaysInFirstWeek(4)
        calendar.clear()
        calendar.set(
            DateKeyUtils.yearOf(rangeStart),
            DateKeyUtils.monthOf(rangeStart) - 1,
            DateKeyUtils.dayOfMonth(rangeStart)
        )
        weekLabelView.setText(getString(R.string.weekly_picker_week_number, calendar.get(3)))
        // Confirm is enabled only for exactly seven days counted inclusively. An unparsable key
        // makes the count 0, which keeps it disabled.
        val isFullWeek = getRangeDayCount() == 7
        confirmButton.setEnabled(isFullWeek)
        if (isFullWeek) {
            confirmButton.setBackgroundResource(R.drawable.bg_weekly_picker_confirm)
            confirmButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.brand_button_text))
        } else {
            // The disabled state uses a plain rounded rectangle with a 14dp radius in place of the
            // drawable resource.
            val dimension = 14.0f * getResources().getDisplayMetrics().density
            val gradientDrawable = GradientDrawable()
            gradientDrawable.setColor(ContextCompat.getColor(requireContext(), R.color.weekly_picker_confirm_disabled_bg))
            gradientDrawable.setCornerRadius(dimension)
            confirmButton.setBackground(gradientDrawable)
            confirmButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.onboarding_button_text_disabled))
        }
        // Next week is offered only when the week after the current one would already be over by
        // today, the same ceiling that shiftRange enforces.
        val canGoNext = DateKeyUtils.addDays(7, rangeEnd) <= today
        nextWeekRow.setEnabled(canGoNext)
        nextWeekRow.setClickable(canGoNext)
        nextWeekRow.setAlpha(if (canGoNext) 1.0f else 0.4f)
        // Uses the same weekdayIndex test as defaultRange, so this button is active exactly on the
        // days when defaultRange returns the week containing today.
        val thisWeekAvailable = DateKeyUtils.weekdayIndex(today) == 6
        thisWeekButton.setEnabled(thisWeekAvailable)
        thisWeekButton.setClickable(thisWeekAvailable)
        thisWeekButton.setAlpha(if (thisWeekAvailable) 1.0f else 0.4f)
    }

    /**
     * Does nothing for a month outside the built fifteen-month window, for example after shifting
     * earlier than the first month. The smooth branch scrolls by the difference between the
     * current offsets and the month container's top, and also resets any horizontal offset.
     */
    fun scrollToMonth(monthKey: String, smooth: Boolean) {
        val linearLayout = monthContainers[monthKey] ?: return
        if (smooth) {
            scrollView.smoothScrollBy(0 - scrollView.scrollX, linearLayout.top - scrollView.scrollY)
        } else {
            scrollView.scrollTo(0, linearLayout.top)
        }
    }

    /**
     * Moves both ends by the same number of days, so a seven-day window stays seven days. If the
     * shifted end would pass today, it jumps to defaultRange rather than clamping. For example,
     * shifting +7 from the latest complete week lands on defaultRange again. Restyling runs
     * without animation, and then the view scrolls to the start month.
     */
    fun shiftRange(days: Int) {
        var addDays = DateKeyUtils.addDays(days, rangeStart)
        var addDays2 = DateKeyUtils.addDays(days, rangeEnd)
        if (addDays2 > today) {
            val range = defaultRange()
            addDays = range.first
            addDays2 = range.second
        }
        rangeStart = addDays
        rangeEnd = addDays2
        refreshSelection(false)
        scrollToMonth(DateKeyUtils.toMonthKey(rangeStart), true)
    }

    /**
     * Applies one cell's look from its role, its enabled flag and markedDates. Cells whose week
     * has not ended keep the disabled text colour and never show a marker, even if they fall
     * inside the range.
     */
    fun updateDayStyle(dayCell: DayCell) {
        val frame = dayCell.frame
        val context = frame.context
        val dateKey = dayCell.date
        val role = if (dateKey >= rangeStart && dateKey <= rangeEnd) {
            if (dateKey == rangeStart && dateKey == rangeEnd) {
                RangeRole.SINGLE
            } else if (dateKey == rangeStart) {
                RangeRole.START
            } else if (dateKey == rangeEnd) {
                RangeRole.END
            } else {
                RangeRole.MIDDLE
            }
        } else {
            RangeRole.NONE
        }
        // A missing month entry counts as not marked.
        val contains = markedDates[DateKeyUtils.toMonthKey(dateKey)]?.contains(dateKey) == true
        val isEdge = role == RangeRole.START || role == RangeRole.END || role == RangeRole.SINGLE
        val label = dayCell.label
        val view = dayCell.marker
        if (!dayCell.enabled) {
            frame.setBackground(null)
            label.setTextColor(ContextCompat.getColor(context, R.color.weekly_picker_day_disabled))
            view.setVisibility(8)
            return
        }
        // Edge days get a filled circle (shape 1 is OVAL) in the accent colour, with contrasting
        // text.
        if (isEdge) {
            val gradientDrawable = GradientDrawable()
            gradientDrawable.setShape(1)
            gradientDrawable.setColor(ContextCompat.getColor(requireContext(), R.color.weekly_picker_accent))
            frame.setBackground(gradientDrawable)
            label.setTextColor(ContextCompat.getColor(context, R.color.weekly_picker_day_on_accent))
        } else {
            frame.setBackground(null)
            label.setTextColor(ContextCompat.getColor(context, R.color.login_cancel_button_text))
        }
        // The marker dot swaps colours on edge days so it stays visible against the accent circle.
        val markerColor = if (!isEdge) R.color.weekly_picker_accent else R.color.weekly_picker_day_on_accent
        val gradientDrawable2 = GradientDrawable()
        gradientDrawable2.setShape(1)
        gradientDrawable2.setColor(ContextCompat.getColor(requireContext(), markerColor))
        view.setBackground(gradientDrawable2)
        view.setVisibility(if (contains) 0 else 8)
    }

    /**
     * Converts both keys to midnight GMT+8 and counts calendar days inclusively. Example: start
     * 2024-03-04 and end 2024-03-10 differ by 6 days, giving 7. The fixed offset has no
     * daylight-saving shifts, so the division by 86 400 000 ms is exact.
     */
    fun getRangeDayCount(): Int {
        val millis =
            toMillis(
                rangeStart
            ) ?: return 0
        val millis2 =
            toMillis(
                rangeEnd
            ) ?: return 0
        return (((millis2 - millis) / 86400000).toInt() + 1)
    }

    /**
     * Returns the week starting at today's week start when weekdayIndex(today) is 6. Otherwise it
     * returns the seven days just before that week start, that is, the previous week.
     */
    fun defaultRange(): Pair<String, String> {
        val monThisWeek = DateKeyUtils.weekStart(today)
        return if (DateKeyUtils.weekdayIndex(today) == 6) {
            Pair<String, String>(monThisWeek, DateKeyUtils.addDays(6, monThisWeek))
        } else {
            Pair<String, String>(
                DateKeyUtils.addDays(-7, monThisWeek),
                DateKeyUtils.addDays(-1, monThisWeek)
            )
        }
    }

    /**
     * Accepts the argument window only if both keys normalize, the end is exactly six days after
     * the start, and the end is not after today. Otherwise both are discarded together and
     * defaultRange is used, so a half-valid pair never mixes with a default end. Alignment of the
     * start to a week start is not checked.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = getArguments()
        val startArg = arguments?.getString("arg_start_date")
        val arguments2 = getArguments()
        val endArg = arguments2?.getString("arg_end_date")
        var normalizeDayKey = if (startArg != null) DateKeyUtils.normalizeDayKey(startArg) else null
        var normalizeDayKey2 = if (endArg != null) DateKeyUtils.normalizeDayKey(endArg) else null
        val valid: Boolean
        if (normalizeDayKey != null && normalizeDayKey2 != null && DateKeyUtils.addDays(
                6,
                normalizeDayKey
            ) == normalizeDayKey2 && normalizeDayKey2 <= today
        ) {
            valid = true
        } else {
            valid = false
        }
        if (!valid) {
            Logger.e(
                "WeeklyRangePicker",
                "onCreate invalid window start=$startArg end=$endArg, fallback to latest complete week"
            )
            normalizeDayKey = null
            normalizeDayKey2 = null
        }
        val pair = defaultRange()
        rangeStart = normalizeDayKey ?: pair.first
        rangeEnd = normalizeDayKey2 ?: pair.second
    }

    /**
     * Builds the whole sheet top to bottom: title bar, navigation row, weekday header, scrolling
     * month grids, divider and footer. It then calls refreshSelection once and starts a background
     * thread. Cell geometry is fixed here at 48dp cells with 4dp gaps.
     */
    override fun onCreateView(inflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View? {
        val requireContext = requireContext()
        val density = requireContext.getResources().getDisplayMetrics().density
        cellSize = (density * 48.0f).toInt()
        cellMargin = (density * 4.0f).toInt()
        val linearLayout = LinearLayout(requireContext)
        linearLayout.setOrientation(1)
        val gradientDrawable = GradientDrawable()
        gradientDrawable.setColor(ContextCompat.getColor(requireContext, R.color.weekly_picker_sheet_bg))
        val f = 16.0f * density
        // Only the top-left and top-right corners are rounded; the bottom corners are 0.
        gradientDrawable.setCornerRadii(floatArrayOf(f, f, f, f, 0.0f, 0.0f, 0.0f, 0.0f))
        linearLayout.setBackground(gradientDrawable)
        linearLayout.addView(
            KeyViewUtils.inflateKeyView(linearLayout,
                R.string.weekly_picker_title, FragmentActionTask(15, this)
            )
        )
        val color = ContextCompat.getColor(requireContext, R.color.login_cancel_button_text)
        val frameLayout = FrameLayout(requireContext)
        // 360dp matches seven 48dp cells plus six 4dp gaps, so the navigation row, weekday header
        // and month grids line up.
        val layoutParams = LinearLayout.LayoutParams((density * 360.0f).toInt(), (density * 32.0f).toInt())
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL
        layoutParams.topMargin = f.toInt()
        frameLayout.setLayoutParams(layoutParams)
        val linearLayout2 = LinearLayout(requireContext)
        linearLayout2.setOrientation(0)
        linearLayout2.setGravity(Gravity.CENTER_VERTICAL)
        val imageView = ImageView(requireContext)
        imageView.setImageResource(R.drawable.ic_weekly_picker_arrow)
        // Mirrors the shared arrow icon so the previous-week control points the opposite way to
        // next-week.
        imageView.setRotationY(180.0f)
        imageView.setColorFilter(color)
        val iconParams =
            LinearLayout.LayoutParams(f.toInt(), f.toInt())
        imageView.setLayoutParams(iconParams)
        linearLayout2.addView(imageView)
        val textView = TextView(requireContext)
        textView.setText(getString(R.string.weekly_picker_previous_week))
        textView.setTextSize(2, 14.0f)
        textView.setTextColor(color)
        val layoutParams2 =
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams2.setMarginStart((density * 2.0f).toInt())
        textView.setLayoutParams(layoutParams2)
        linearLayout2.addView(textView)
        linearLayout2.setClickable(true)
        linearLayout2.setFocusable(true)
        // Listener index 0 is the previous-week control; 1, 2 and 3 below are next-week, this-week
        // and confirm.
        linearLayout2.setOnClickListener(WeeklyRangeClickListener(this, 0))
        frameLayout.addView(linearLayout2, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.CENTER_VERTICAL))
        val textView2 = TextView(requireContext)
        textView2.setTextSize(2, 14.0f)
        textView2.setTextColor(color)
        textView2.setGravity(Gravity.CENTER)
        weekLabelView = textView2
        frameLayout.addView(textView2, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        val linearLayout3 = LinearLayout(requireContext)
        linearLayout3.setOrientation(0)
        linearLayout3.setGravity(Gravity.CENTER_VERTICAL)
        val textView2_2 = TextView(requireContext)
        textView2_2.setText(getString(R.string.weekly_picker_next_week))
        textView2_2.setTextSize(2, 14.0f)
        textView2_2.setTextColor(color)
        linearLayout3.addView(textView2_2)
        val imageView2 = ImageView(requireContext)
        imageView2.setImageResource(R.drawable.ic_weekly_picker_arrow)
        imageView2.setColorFilter(color)
        val layoutParams3 = LinearLayout.LayoutParams(f.toInt(), f.toInt())
        layoutParams3.setMarginStart((density * 2.0f).toInt())
        imageView2.setLayoutParams(layoutParams3)
        linearLayout3.addView(imageView2)
        linearLayout3.setClickable(true)
        linearLayout3.setFocusable(true)
        linearLayout3.setOnClickListener(WeeklyRangeClickListener(this, 1))
        nextWeekRow = linearLayout3
        frameLayout.addView(linearLayout3, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))
        linearLayout.addView(frameLayout)
        // Weekday names follow the saved app language, while month labels further down use the
        // resources' configuration locale.
        val shortWeekdays = DateFormatSymbols(
            LocaleManager.toLocale(
                LocaleManager.getSavedLanguage(
                    requireContext
                )
            )
        ).getShortWeekdays()
        // Monday first, Sunday last
        val arrayList = ArrayList<String?>()
        // getShortWeekdays is indexed by Calendar day constants, 1 for Sunday through 7 for
        // Saturday.
        for (i in 2..7) {
            arrayList.add(shortWeekdays[i])
        }
        arrayList.add(shortWeekdays[1])
        val layoutParams4 = LinearLayout(requireContext)
        layoutParams4.setOrientation(0)
        val layoutParams5 =
            LinearLayout.LayoutParams((360.0f * density).toInt(), (density * 32.0f).toInt())
        layoutParams5.gravity = Gravity.CENTER_HORIZONTAL
        layoutParams5.topMargin = (8.0f * density).toInt()
        layoutParams4.setLayoutParams(layoutParams5)
        for ((i, value) in arrayList.withIndex()) {
            val weekdayName = value
            val textView3 = TextView(requireContext)
            textView3.setText(weekdayName)
            textView3.setTextSize(2, 14.0f)
            textView3.setTextColor(ContextCompat.getColor(requireContext, R.color.rr_card_tag_text))
            textView3.setGravity(Gravity.CENTER)
            val layoutParams6 = LinearLayout.LayoutParams(cellSize, ViewGroup.LayoutParams.MATCH_PARENT)
            // Every header cell except the seventh gets the gap, mirroring the grid cells.
            if (i < 6) {
                layoutParams6.setMarginEnd(cellMargin)
            }
            textView3.setLayoutParams(layoutParams6)
            layoutParams4.addView(textView3)
        }
        linearLayout.addView(layoutParams4)
        val nestedScrollView = NestedScrollView(requireContext, null)
        nestedScrollView.setVerticalScrollBarEnabled(false)
        scrollView = nestedScrollView
        linearLayout.addView(nestedScrollView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f))
        val linearLayout4 = LinearLayout(requireContext)
        linearLayout4.setOrientation(1)
        linearLayout4.setGravity(Gravity.CENTER_HORIZONTAL)
        // Clipping is turned off on the scroll content, month containers and scroll view, so row
        // contents are not clipped at their container bounds.
        linearLayout4.setClipChildren(false)
        linearLayout4.setClipToPadding(false)
        scrollView.setClipChildren(false)
        scrollView.setClipToPadding(false)
        scrollView.addView(linearLayout4)
        val currentMonth = DateKeyUtils.toMonthKey(today)
        // Offsets -13 through 1 produce fifteen months, ending with the month after today's. If
        // the current month key fails to parse, that same key is added for every offset.
        for (offset in -13..1) {
            val parseCalendar =
                DateKeyUtils.parseCalendar(currentMonth, "yyyy-MM")
            val shiftedMonth = if (parseCalendar == null) {
                currentMonth
            } else {
                parseCalendar.add(2, offset)
                DateKeyUtils.formatCalendar(parseCalendar, "yyyy-MM")
            }
            monthKeys.add(shiftedMonth)
        }
        for (monthKey in monthKeys) {
            val linearLayout5 = LinearLayout(requireContext)
            linearLayout5.setOrientation(1)
            linearLayout5.setClipChildren(false)
            linearLayout5.setClipToPadding(false)
            linearLayout5.setLayoutParams(
                LinearLayout.LayoutParams(
                    (360.0f * density).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            monthContainers[monthKey] = linearLayout5
            val textView4 = TextView(requireContext)
            // For a language of zh the label is built from the year and month numbers with fixed
            // characters; otherwise it is the day-1 date formatted as a short month name and year.
            val locale = getResources().getConfiguration().getLocales().get(0)
            textView4.setText(
                if (locale.getLanguage() == "zh") {
                    "${DateKeyUtils.yearOf(monthKey)}\u5e74${DateKeyUtils.monthOf(monthKey)}\u6708"
                } else {
                    DateKeyUtils.formatDate(
                        DateKeyUtils.formatMonthNumber(1, monthKey), "LLL yyyy", locale
                    )
                }
            )
            textView4.setTextSize(2, 14.0f)
            textView4.setTypeface(Typeface.create("sans-serif-medium", 0))
            textView4.setTextColor(ContextCompat.getColor(requireContext, R.color.login_cancel_button_text))
            textView4.setPadding(f.toInt(), 0, 0, 0)
            val layoutParams7 =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // The last month header gets 8dp above it instead of 24dp.
            layoutParams7.topMargin = ((if (monthKey == monthKeys.last()) 8 else 24) * density).toInt()
            layoutParams7.bottomMargin = (8.0f * density).toInt()
            textView4.setLayoutParams(layoutParams7)
            linearLayout5.addView(textView4)
            val parseCalendar2 =
                DateKeyUtils.parseCalendar(DateKeyUtils.formatMonthNumber(1, monthKey), "yyyy-MM-dd")
            // DAY_OF_WEEK runs 1 for Sunday to 7 for Saturday, so weekday is 0 for Sunday. A parse
            // failure counts as Sunday.
            val weekday = if (parseCalendar2 == null) {
                0
            } else {
                parseCalendar2.get(7) - 1
            }
            // Number of empty cells before the 1st, with Monday as the first column
            val leadingBlanks = ((weekday + 6) % 7)
            // Example: a month starting on Wednesday has DAY_OF_WEEK 4, weekday 3 and (3 + 6) % 7
            // = 2 blanks.
            val daysInMonth = DateKeyUtils.daysInMonth(monthKey)
            var weekRow = createWeekRow(requireContext, true)
            // Blank spacer views fill the columns before day 1 and get no date key.
            for (i5 in 0..<leadingBlanks) {
                val view = View(requireContext)
                val layoutParams8 =
                    LinearLayout.LayoutParams(cellSize, cellSize)
                if (i5 < 6) {
                    layoutParams8.setMarginEnd(cellMargin)
                }
                view.setLayoutParams(layoutParams8)
                weekRow.row.addView(view)
            }
            if (1 <= daysInMonth) {
                var day = 1
                while (true) {
                    // A full row is committed to the month container before the next day is
                    // placed, so the last row is only added after the loop.
                    if (weekRow.row.childCount == 7) {
                        linearLayout5.addView(weekRow.frame)
                        weekRows.add(weekRow)
                        weekRow = createWeekRow(requireContext, false)
                    }
                    val linearLayout6 = weekRow.row
                    val childCount = linearLayout6.childCount
                    val formatMonthNumber = DateKeyUtils.formatMonthNumber(day, monthKey)
                    // The column index is the row's current child count, which also ties this key
                    // to the column refreshSelection will inspect.
                    weekRow.strings[childCount] = formatMonthNumber
                    // A day is selectable only when its whole week has already ended
                    val selectable = DateKeyUtils.addDays(
                        6,
                        DateKeyUtils.weekStart(formatMonthNumber)
                    ) <= today
                    val cellFrame = FrameLayout(requireContext)
                    val layoutParams9 =
                        LinearLayout.LayoutParams(cellSize, cellSize)
                    if (childCount < 6) {
                        layoutParams9.setMarginEnd(cellMargin)
                    }
                    cellFrame.setLayoutParams(layoutParams9)
                    val textView5 = TextView(requireContext)
                    textView5.setText(
                        DateKeyUtils.dayOfMonth(
                            formatMonthNumber
                        ).toString()
                    )
                    textView5.setTextSize(2, 14.0f)
                    textView5.setGravity(Gravity.CENTER)
                    textView5.setLayoutParams(FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                    val view2 = View(requireContext)
                    view2.setVisibility(8)
                    // A 4dp dot with gravity 49 (TOP|CENTER_HORIZONTAL), pushed 36dp down, sits
                    // near the bottom of the 48dp cell.
                    val markerParams =
                        FrameLayout.LayoutParams(
                            (view2.getResources().getDisplayMetrics().density * 4.0f).toInt(),
                            (view2.getResources().getDisplayMetrics().density * 4.0f).toInt(),
                            49
                        )
                    markerParams.topMargin = (view2.getResources().getDisplayMetrics().density * 36.0f).toInt()
                    view2.setLayoutParams(markerParams)
                    cellFrame.addView(textView5)
                    cellFrame.addView(view2)
                    val dayCell = DayCell(formatMonthNumber, cellFrame, textView5, view2, selectable)
                    dayCells[formatMonthNumber] = dayCell
                    // Only selectable days get a click listener, built with index 9 and the day's
                    // key.
                    if (selectable) {
                        cellFrame.setOnClickListener(ControlClickListener(9, this, formatMonthNumber))
                    } else {
                        cellFrame.setClickable(false)
                    }
                    // Styled immediately, but rangeStart and rangeEnd are already set by onCreate.
                    updateDayStyle(dayCell)
                    linearLayout6.addView(cellFrame)
                    if (day == daysInMonth) {
                        break
                    } else {
                        day++
                    }
                }
            }
            // Pads the last row to seven columns. Example: 2 blanks plus 31 days is 33, 33 % 7 = 5
            // and 7 - 5 = 2. When the count is already a multiple of seven, the outer % 7 makes it
            // 0.
            val trailingBlanks = (7 - ((leadingBlanks + daysInMonth) % 7)) % 7
            val linearLayout7 = weekRow.row
            for (i8 in 0..<trailingBlanks) {
                val childCount2 = linearLayout7.childCount
                val view3 = View(requireContext)
                val layoutParams10 =
                    LinearLayout.LayoutParams(cellSize, cellSize)
                if (childCount2 < 6) {
                    layoutParams10.setMarginEnd(cellMargin)
                }
                view3.setLayoutParams(layoutParams10)
                linearLayout7.addView(view3)
            }
            // Adds the final, partly built row unless it is empty.
            if (linearLayout7.childCount > 0) {
                linearLayout5.addView(weekRow.frame)
                weekRows.add(weekRow)
            }
            linearLayout4.addView(linearLayout5)
        }
        val view4 = View(requireContext)
        view4.setBackgroundColor(ContextCompat.getColor(requireContext, R.color.weekly_picker_divider))
        view4.setLayoutParams(
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (density * 1.0f).toInt().coerceAtLeast(1))
        )
        linearLayout.addView(view4)
        val layoutParams11 = LinearLayout(requireContext)
        layoutParams11.setOrientation(0)
        layoutParams11.setPadding(
            (density * 20.0f).toInt(),
            f.toInt(),
            (density * 20.0f).toInt(),
            f.toInt()
        )
        val textView6 = TextView(requireContext)
        textView6.setText(getString(R.string.weekly_picker_this_week))
        textView6.setTextSize(2, 14.0f)
        textView6.setTypeface(Typeface.create("sans-serif-medium", 0))
        textView6.setTextColor(ContextCompat.getColor(requireContext, R.color.login_cancel_button_text))
        textView6.setGravity(Gravity.CENTER)
        val gradientDrawable2 = GradientDrawable()
        gradientDrawable2.setColor(ContextCompat.getColor(requireContext, R.color.weekly_picker_sheet_bg))
        gradientDrawable2.setStroke(
            density.toInt().coerceAtLeast(1),
            ContextCompat.getColor(requireContext, R.color.weekly_picker_divider)
        )
        gradientDrawable2.setCornerRadius(14.0f * density)
        textView6.setBackground(gradientDrawable2)
        val layoutParams12 = LinearLayout.LayoutParams(0, (44.0f * density).toInt(), 1.0f)
        layoutParams12.gravity = Gravity.CENTER_VERTICAL
        layoutParams12.setMarginEnd((density * 10.0f).toInt())
        textView6.setLayoutParams(layoutParams12)
        textView6.setClickable(true)
        textView6.setFocusable(true)
        textView6.setOnClickListener(WeeklyRangeClickListener(this, 2))
        thisWeekButton = textView6
        layoutParams11.addView(textView6)
        val textView7 = TextView(requireContext)
        textView7.setText(getString(R.string.weekly_picker_confirm))
        textView7.setTextSize(2, 14.0f)
        textView7.setTypeface(Typeface.create("sans-serif-medium", 0))
        textView7.setGravity(Gravity.CENTER)
        val layoutParams13 = LinearLayout.LayoutParams(0, (density * 48.0f).toInt(), 1.0f)
        layoutParams13.gravity = Gravity.CENTER_VERTICAL
        textView7.setLayoutParams(layoutParams13)
        textView7.setClickable(true)
        textView7.setFocusable(true)
        textView7.setOnClickListener(WeeklyRangeClickListener(this, 3))
        confirmButton = textView7
        layoutParams11.addView(textView7)
        linearLayout.addView(layoutParams11)
        // Runs once all lateinit views are assigned, so the first frame already shows the
        // selection.
        refreshSelection(false)
        // Receives a snapshot copy of monthKeys, so the thread does not see later changes to the
        // list.
        val aggregateDates =
            AsyncUiTask(4, monthKeys.toList(), this)
        Thread(aggregateDates, "WeeklyRangePickerDays").start()
        return linearLayout
    }

    override fun getTheme(): Int {
        return R.style.Theme_Cosyvoice_BottomSheetDialog
    }

    /**
     * Sizes the sheet to the screen height minus 60dp and opens it fully expanded with no
     * collapsed state. The runnable is posted to the scroll view's queue, so it runs on the main
     * thread after the current layout work.
     */
    override fun onStart() {
        super.onStart()
        val dialog = getDialog()
        if (dialog != null) {
            val findViewById = dialog.findViewById<View?>(R.id.design_bottom_sheet)
            if (findViewById != null) {
                val displayMetrics = getResources().getDisplayMetrics()
                val layoutParams = findViewById.getLayoutParams()
                layoutParams.height =
                    displayMetrics.heightPixels - (displayMetrics.density * 60.0f).toInt()
                findViewById.setLayoutParams(layoutParams)
                val behavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(findViewById)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                behavior.skipCollapsed = true
                scrollView.post(FragmentDispatchRunnable(this, 4))
            }
        }
    }

    companion object {
        @JvmField
        val gmt8TimeZone: TimeZone = TimeZone.getTimeZone("GMT+8")

        /**
         * Reads the previous visibility before cancelling any running fade. Hiding is immediate
         * and resets alpha to 1. Showing fades in over 140 ms only when animate is true and the
         * strip was not already visible, so an already-visible strip does not flicker while it is
         * resized.
         */
        fun animateRowVisibility(weekRow: ViewBundle, visible: Boolean, animate: Boolean) {
            val value = weekRow.view.getVisibility() == 0
            weekRow.view.animate().cancel()
            if (!visible) {
                weekRow.view.setVisibility(8)
                weekRow.view.setAlpha(1.0f)
                return
            }
            weekRow.view.setVisibility(0)
            if (!animate || value) {
                weekRow.view.setAlpha(1.0f)
            } else {
                weekRow.view.setAlpha(0.0f)
                weekRow.view.animate().alpha(1.0f).setDuration(140L).start()
            }
        }

        /**
         * Returns midnight in GMT+8 for the normalized key, or null when the key does not
         * normalize. calendar.clear() zeroes the time fields so only the date contributes.
         */
        fun toMillis(date: String): Long? {
            val normalizeDayKey = DateKeyUtils.normalizeDayKey(date) ?: return null
            val calendar = Calendar.getInstance(gmt8TimeZone)
            calendar.clear()
            calendar.set(
                DateKeyUtils.yearOf(normalizeDayKey),
                DateKeyUtils.monthOf(normalizeDayKey) - 1,
                DateKeyUtils.dayOfMonth(normalizeDayKey)
            )
            return calendar.getTimeInMillis()
        }
    }
}
