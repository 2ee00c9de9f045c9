/*
 * Handles clicks on the history screen's controls, with kind choosing the action: 0 opens search,
 * 1 shows an options popup for the current history tab, 2 and 3 switch to the daily review and
 * weekly summary modules, and any other value switches to the tag starmap. The listener keeps no
 * state of its own and reads everything from the HistoryFragment it was given. The popup path
 * reads currentHistoryTab twice, once for the title and once for the emptiness check, and both
 * lookups handle the same three ordinals.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.content.Intent
import android.view.View
import com.velriria.funaudio.cosyvoice.DailyReviewApi
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.SearchActivity
import com.velriria.funaudio.cosyvoice.ui.widgets.PopupMenuItem
import com.velriria.funaudio.cosyvoice.ui.widgets.PopupMenuPanel

class HistoryActionClickListener(
    val fragment: HistoryFragment,
    val kind: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                // The search click is logged with event code 110 before the activity is started.
                Stat.track(
                    "click", 110, mapOf(
                        "position" to "history_search"
                    )
                )
                val context = fragment.requireContext()
                // The current tab's ordinal is passed as initial_tab so search opens on the same
                // tab; for example, the third tab has ordinal 2, so SearchActivity receives 2.
                val initialTabIndex = fragment.currentHistoryTab.ordinal
                val intent = Intent(
                    context,
                    SearchActivity::class.java
                )
                intent.putExtra(
                    "initial_tab",
                    initialTabIndex
                )
                fragment.startActivity(intent)
            }
            1 -> {
                // The delete entry's title follows the tab ordinal, with 0, 1 and 2 mapped to
                // three string resources; any other ordinal throws NoWhenBranchMatchedException
                // before the popup is built.
                val tabTitle = when (fragment.currentHistoryTab.ordinal) {
                    0 -> fragment.getString(R.string.text_interactive)
                    1 -> fragment.getString(R.string.easy_memo_title)
                    2 -> fragment.getString(R.string.tab_upload_records)
                    else -> throw NoWhenBranchMatchedException()
                }
                // A tab counts as having items only if its child fragment is added and its list is
                // non-empty. A child that is not added counts as empty, and a null upload adapter
                // counts as zero items. The result decides whether the delete entry shows a
                // chevron.
                val hasItems: Boolean = when (fragment.currentHistoryTab.ordinal) {
                    0 -> fragment.inputMethodHistoryFragment.isAdded && fragment.inputMethodHistoryFragment.items.isNotEmpty()
                    1 -> fragment.selreTraHistoryFragment.isAdded && fragment.selreTraHistoryFragment.adapter.records
                        .isNotEmpty()
                    2 -> fragment.customUploadHistoryFragment.isAdded && (fragment.customUploadHistoryFragment.adapter?.itemCount ?: 0) > 0
                    else -> throw NoWhenBranchMatchedException()
                }
                val items = ArrayList<PopupMenuItem>()
                // Only the input method tab gets the retention entry, and it is added first so it
                // sits above the delete entry.
                if (fragment.currentHistoryTab == HistoryFragment.HistoryTab.INPUT_METHOD) {
                    val retentionTitle = fragment.getString(
                        R.string.input_method_settings_retention_name
                    )
                    // Maps the stored retention code to its label. Any code other than the five
                    // listed, for example "90d", shows the 60-day label.
                    val retentionValue = when (
                        DailyReviewApi.getRetention()
                    ) {
                        "1d" -> fragment.getString(R.string.input_method_retention_1_day)
                        "7d" -> fragment.getString(R.string.input_method_retention_7_days)
                        "15d" -> fragment.getString(R.string.input_method_retention_15_days)
                        "30d" -> fragment.getString(R.string.input_method_retention_30_days)
                        "none" -> fragment.getString(R.string.input_method_retention_forever)
                        else -> fragment.getString(R.string.input_method_retention_60_days)
                    }
                    items.add(
                        PopupMenuItem(
                            title = retentionTitle,
                            iconRes = R.drawable.ic_input_method_settings_trash,
                            valueText = retentionValue,
                            showsChevron = false,
                            onClick = HistoryMenuAction(
                                fragment,
                                1
                            )
                        )
                    )
                }
                // The delete entry is added for every tab, and it is the only entry on tabs other
                // than input method.
                items.add(
                    PopupMenuItem(
                        title = tabTitle,
                        iconRes = R.drawable.ic_input_method_history_delete,
                        showsChevron = hasItems,
                        onClick = HistoryMenuAction(
                            fragment,
                            0
                        )
                    )
                )
                // The panel gets the fragment's view lifecycle owner rather than the fragment
                // itself, and it is anchored below the end edge of the clicked view.
                val panel = PopupMenuPanel(
                    fragment.requireContext(),
                    items,
                    fragment.viewLifecycleOwner
                )
                panel.showBelowEnd(
                    view
                )
            }
            2 -> {
                fragment.switchModule(HistoryFragment.ModuleTab.DAILY_REVIEW)
            }
            3 -> {
                fragment.switchModule(HistoryFragment.ModuleTab.WEEKLY_SUMMARY)
            }
            else -> {
                // Any kind other than 0 to 3 falls through to the tag starmap module.
                fragment.switchModule(HistoryFragment.ModuleTab.TAG_STARMAP)
            }
        }
    }
}
