package com.velriria.funaudio.cosyvoice.ui.fragments

import android.content.Context
import android.view.HapticFeedbackConstants
import android.view.View
import com.velriria.funaudio.cosyvoice.SourceLanguageOption
import com.velriria.funaudio.cosyvoice.TranslationLanguageOption
import com.velriria.funaudio.cosyvoice.tools.DateKeyUtils
import com.velriria.funaudio.cosyvoice.tools.Logger

/**
 * Single click listener shared by several sheets and views; kind selects the branch, and target
 * and payload are cast to the types that branch expects, so a mismatched pair throws
 * ClassCastException on click.
 * Build copy: the history privacy banner's close (kind 2), the option sheets' rows (kind 3),
 * the memo language sheet's rows (kinds 7 and 8) and the week picker's days (9) are joined; the full file is in src/pending.
 */
class ControlClickListener(
    val kind: Int,
    val target: Any,
    val payload: Any
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (kind) {
        2 -> { val fragment = payload as InputMethodHistoryFragment
                (target as View).visibility = View.GONE
                try {
                    val context = fragment.requireContext()
                    context.getSharedPreferences("app_setting_prefs", Context.MODE_PRIVATE).edit()
                        .putBoolean("history_privacy_banner_dismissed", true).apply()
                } catch (e: Exception) {
                    Logger.w("InputMethodHistoryFrag", "privacy banner: persist flag failed, cause=${e.message}")
                }
            }
        3 -> { val option = payload as SheetOption
                val fragment = target as OptionListSheetFragment
                // Taps on disabled options are ignored entirely.
                if (!fragment.isOptionEnabled(option)) return
                // Reselecting the current value just closes the sheet without reporting a change.
                if (option.optionId == fragment.getCurrentValue()) {
                    fragment.dismissAllowingStateLoss()
                } else {
                    fragment.onOptionSelected(option)
                    // Rows are rebound so the new selection shows during the delay before
                    // dismissal.
                    fragment.rows.forEach { row -> row.invoke() }
                    // Any earlier pending dismiss is cancelled so rapid taps leave only one
                    // delayed dismissal queued.
                    fragment.pendingRunnable?.let { fragment.handler.removeCallbacks(it) }
                    fragment.pendingRunnable = FragmentDispatchRunnable(fragment, 2)
                    fragment.handler.postDelayed(fragment.pendingRunnable!!, fragment.delayMillis)
                }
            }
        7 -> { val sheet = target as TranslationLanguagePickerBottomSheet
                sheet.sourceOption = payload as SourceLanguageOption
                sheet.updateSourceSelection()
            }
        8 -> { val sheet = target as TranslationLanguagePickerBottomSheet
                sheet.translationOption = payload as TranslationLanguageOption
                sheet.updateTranslationSelection()
            }
        else -> { val fragment = target as WeeklyRangePickerSheetFragment
                val day = payload as String
                // A tap on any day selects its whole week, for example a Wednesday maps to that
                // week's Monday through Sunday.
                val monday = DateKeyUtils.weekStart(day)
                val sunday = DateKeyUtils.addDays(6, monday)
                // Weeks ending after today cannot be selected
                if (sunday > fragment.today) return
                fragment.rangeStart = DateKeyUtils.weekStart(day)
                fragment.rangeEnd = DateKeyUtils.addDays(6, fragment.rangeStart)
                fragment.scrollView.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                fragment.refreshSelection(true)
            }
        }
    }
}
