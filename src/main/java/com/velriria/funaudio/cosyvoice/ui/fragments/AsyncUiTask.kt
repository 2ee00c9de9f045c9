package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.DailyReviewApi

/**
 * 异步任务
 * Build copy: the week picker's marked days (kinds 4 and 5) are joined; the full file is in
 * src/pending.
 * */
class AsyncUiTask(
    val kind: Int,
    val target: Any?,
    val arg: Any?
) : Runnable {

    /**
     * Kind 4 queries each group's generated days and posts the result to the fragment's view.
     * Kind 5 applies it there. If the view is gone, the result is dropped.
     */
    override fun run() {
        val receiver = target
        val payload = arg
        when (kind) {
            4 -> {
                // The tz value read here is never used.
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
