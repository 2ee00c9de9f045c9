/*
 * Turns a tap into a change on the sheet or view held in target. Depending on kind, it posts a
 * fragment result and dismisses, saves a preference flag, changes an option and schedules a
 * delayed runnable, toggles a star through DailyReviewApi and refreshes, closes a swipe row before
 * an edit, or updates a language or week selection. The listener keeps no state of its own. Every
 * guard and selection is read from or written to the target's fields, so one instance can stay
 * bound to a view for any number of clicks.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.content.Context
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.core.os.bundleOf
import com.velriria.funaudio.cosyvoice.DailyReviewApi
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.SourceLanguageOption
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.TagDetailItem
import com.velriria.funaudio.cosyvoice.TranslationLanguageOption
import com.velriria.funaudio.cosyvoice.tools.DateKeyUtils
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.widgets.SwipeRevealLayout

/**
 * Single click listener shared by several sheets and views; kind selects the branch, and target
 * and payload are cast to the types that branch expects, so a mismatched pair throws
 * ClassCastException on click.
 * Build copy: the add-keyboard sheet's languages (kind 1), the history privacy banner's close
 * (kind 2), the option sheets' rows (kind 3), the tag starmap's star and edit (5, 6), the memo
 * language sheet's rows (kinds 7 and 8) and the week picker's days (9) are joined; the full file
 * is in src/pending.
 */
class ControlClickListener(
    val kind: Int,
    val target: Any,
    val payload: Any
) : View.OnClickListener {

    /**
     * The clicked view v is ignored. Each branch works only from target and payload, and any kind
     * value not matched below falls through to the week-picker branch.
     */
    override fun onClick(v: View) {
        when (kind) {
        1 -> { val sheet = target as AddKeyboardBottomSheet
                val language = payload as String
                // Maps a language code to a keyboard layout name; for example "fr" gives "azerty".
                // Any other code, such as "ja", gives null, so the result bundle carries only
                // "language" and no "layout" key.
                val layout = when (language) {
                    "de" -> "qwertz"
                    "en" -> "qwerty"
                    "es" -> "spanish_qwerty"
                    "fr" -> "azerty"
                    "it" -> "italian_qwerty"
                    "ko" -> "hangul"
                    "pt" -> "portuguese_qwerty"
                    else -> null
                }
                Logger.i("AddKeyboardSheet", "selectLanguage: lang=$language layout=$layout")
                val result = if (layout != null) {
                    bundleOf("language" to language, "layout" to layout)
                } else {
                    bundleOf("language" to language)
                }
                // The result reaches whatever listener the parent fragment manager holds for
                // "request_add_keyboard". Dismissing with state loss allowed keeps a click that
                // arrives after state is saved from throwing.
                sheet.parentFragmentManager.setFragmentResult("request_add_keyboard", result)
                sheet.dismissAllowingStateLoss()
            }
        // The banner is hidden before the flag is written, so it disappears from this view even if
        // saving the flag fails.
        2 -> { val fragment = payload as InputMethodHistoryFragment
                (target as View).visibility = View.GONE
                try {
                    // requireContext throws when the fragment is detached. The catch turns that,
                    // or a preferences failure, into a warning log, and apply writes the flag
                    // asynchronously.
                    val context = fragment.requireContext()
                    context.getSharedPreferences("app_setting_prefs", Context.MODE_PRIVATE).edit()
                        .putBoolean("history_privacy_banner_dismissed", true).apply()
                } catch (e: Exception) {
                    Logger.w("InputMethodHistoryFrag", "privacy banner: persist flag failed, cause=${e.message}")
                }
            }
        3 -> { val option = payload as SheetOption
                val fragment = target as OptionListSheetFragment
                // A disabled option ignores the tap completely: nothing is selected and the sheet
                // stays open.
                if (!fragment.isOptionEnabled(option)) return
                // Tapping the option that is already current only closes the sheet and never calls
                // onOptionSelected.
                if (option.optionId == fragment.getCurrentValue()) {
                    fragment.dismissAllowingStateLoss()
                } else {
                    fragment.onOptionSelected(option)
                    // Every row callback runs after onOptionSelected, so each one sees the new
                    // selection.
                    fragment.rows.forEach { row -> row.invoke() }
                    // Any runnable posted by an earlier tap is cancelled first, so after rapid
                    // taps only the latest one is still pending.
                    fragment.pendingRunnable?.let { fragment.handler.removeCallbacks(it) }
                    fragment.pendingRunnable = FragmentDispatchRunnable(fragment, 2)
                    // The !! cannot fail here, because pendingRunnable was assigned on the line
                    // above on the same thread.
                    fragment.handler.postDelayed(fragment.pendingRunnable!!, fragment.delayMillis)
                }
            }
        // Inside run, context and refresh resolve to the TagStarmapView.
        5 -> { (target as TagStarmapView).run {
                val item = payload as TagDetailItem
                val summaryId = item.summaryId
                val currentStarred = item.starred
                // A starred item is unstarred with unfocusBySource(1, summaryId), and an unstarred
                // one is starred with addAttention using its content. For example, starred=true
                // with a return of 0 logs toStarred=false and refreshes. Any non-zero return
                // leaves the view untouched and shows the error toast.
                val ret = if (currentStarred) {
                    DailyReviewApi.unfocusBySource(1, summaryId)
                } else {
                    DailyReviewApi.addAttention(1, summaryId, item.content)
                }
                if (ret != 0) {
                    Logger.e("TagStarmapModuleView", "toggleStar failed rc=$ret summaryId=$summaryId starred=$currentStarred")
                    ToastUtils.showResourceText(context, R.string.toast_star_failed, style = ToastUtils.Style.ERROR)
                } else {
                    Logger.i("TagStarmapModuleView", "toggleStar success summaryId=$summaryId toStarred=${currentStarred.not()}")
                    // item.starred is never flipped here; the new star state only appears through
                    // refresh.
                    refresh("star_toggle")
                }
            } }
        6 -> { Stat.track("click", 110, mapOf("position" to "starmap_swipe_edit"), Stat.Priority.LOW)
                    // The swipe row is closed before the inline edit action runs.
                    SwipeRevealLayout.closeIfOpen(target as SwipeRevealLayout)
                    (payload as InlineEditAction).invoke()
                }
        7 -> { val sheet = target as TranslationLanguagePickerBottomSheet
                sheet.sourceOption = payload as SourceLanguageOption
                // Kinds 7 and 8 store the tapped option on the sheet first and only then redraw
                // the selection, so the update reads the new value.
                sheet.updateSourceSelection()
            }
        8 -> { val sheet = target as TranslationLanguagePickerBottomSheet
                sheet.translationOption = payload as TranslationLanguageOption
                sheet.updateTranslationSelection()
            }
        else -> { val fragment = target as WeeklyRangePickerSheetFragment
                val day = payload as String
                val monday = DateKeyUtils.weekStart(day)
                val sunday = DateKeyUtils.addDays(6, monday)
                // Weeks ending after today cannot be selected
                if (sunday > fragment.today) return
                // The range is the week start of the tapped day plus six days. A tap on any day of
                // one week therefore selects that same seven-day span.
                fragment.rangeStart = DateKeyUtils.weekStart(day)
                fragment.rangeEnd = DateKeyUtils.addDays(6, fragment.rangeStart)
                // A haptic tick plays before refreshSelection(true) redraws the chosen week.
                fragment.scrollView.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                fragment.refreshSelection(true)
            }
        }
    }
}
