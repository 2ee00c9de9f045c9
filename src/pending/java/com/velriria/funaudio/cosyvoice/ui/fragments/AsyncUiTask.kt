/*
 * Runs UI-related jobs chosen by kind. Kinds 2 and 4 look up generated review days for each group
 * name on whatever thread runs them. They then post kind 3 or 5 to the picker fragment's view,
 * which merges those days into the picker's marked map and restyles every day cell. If that view
 * is null, the result is dropped. Kind 0 focuses the history edit text, selects all of it and asks
 * for the soft keyboard, and kind 1 aligns the hot-words indicator to a TextView.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import com.velriria.funaudio.cosyvoice.DailyReviewApi

/**
 * 异步任务
 * */
class AsyncUiTask(
    val kind: Int,
    val target: Any?,
    val arg: Any?
) : Runnable {

    override fun run() {
        val receiver = target
        val payload = arg
        when (kind) {
            0  -> {

                val fragment = receiver as HistoryDetailDialogFragment
                // Skips the work once the fragment is no longer added, because the branch
                // dereferences binding with !!.
                if (fragment.isAdded) {
                    val view = payload as View
                    view.requestFocus()
                    fragment.binding!!.editText.selectAll()
                    val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    // SHOW_IMPLICIT asks for the keyboard without forcing it; a null
                    // InputMethodManager skips the request.
                    imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
                }
            }

            1  -> {
                val view = payload as TextView
                HotWordsFragment.alignIndicatorToView(receiver as HotWordsFragment, view)
            }

            2 -> {
                @Suppress("UNCHECKED_CAST")
                val groups = receiver as List<String>
                val result = HashMap<String, MutableList<String>>()
                for (group in groups) {
                    result[group] = DailyReviewApi.queryGeneratedDays(group).toMutableList()
                }

                val fragment = payload as ReviewDatePickerSheetFragment
                fragment.view?.post(AsyncUiTask(3, fragment, result))
            }

            3 -> {
                val picker = receiver as ReviewDatePickerSheetFragment
                @Suppress("UNCHECKED_CAST")
                val markedDays = payload as HashMap<String, MutableList<String>>
                // putAll replaces a group's whole list when the key is already present, rather
                // than merging the days.
                picker.markedDaysByMonth.putAll(markedDays)
                for (cells in picker.dayCellsByMonth.values) {
                    for (cell in cells) picker.bindDayCell(cell)
                }
            }

            4 -> {
                val tz = WeeklyRangePickerSheetFragment.gmt8TimeZone
                @Suppress("UNCHECKED_CAST")
                val groups = receiver as List<String>
                val result = HashMap<String, MutableList<String>>()
                for (group in groups) {
                    result[group] = DailyReviewApi.queryGeneratedDays(group).toMutableList()
                }

                val fragment = payload as WeeklyRangePickerSheetFragment
                fragment.view?.post(AsyncUiTask(5, fragment, result))
            }

            else -> {
                val fragment = receiver as WeeklyRangePickerSheetFragment
                @Suppress("UNCHECKED_CAST")
                val markedDates = payload as HashMap<String, MutableList<String>>
                fragment.markedDates.putAll(markedDates)
                for (cell in fragment.dayCells.values) fragment.updateDayStyle(cell)
            }
        }
    }
}
