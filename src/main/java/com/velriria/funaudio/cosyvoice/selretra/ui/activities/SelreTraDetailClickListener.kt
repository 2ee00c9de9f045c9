/*
 * Handles every button click on the detail screen. actionId is fixed per listener instance and
 * chooses between saving edits, search navigation, closing, the more menu and entering search,
 * with 7 and every higher id opening search. Branches read and change state held on
 * SelreTraDetailActivity (isSaving, isSearching, currentTab, detailData) and call back into it,
 * and this class keeps no state of its own. Branches 0, 3 and 4 and the search entry report the
 * click through Stat.track before acting, tagged with the current tab's name.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.lifecycleScope
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.SummaryContent
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.TextMatchController
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.Transcription
import kotlinx.coroutines.launch
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ui.widgets.PopupMenuItem
import com.velriria.funaudio.cosyvoice.ui.widgets.PopupMenuPanel

/**
 * One click handler serves every button on the detail screen. actionId selects the behaviour, and
 * any id above 7 opens search.
 * (Build copy: 0 saves the transcript's or the summary's edits, 1-4 and above 7 the in-text search, 5 closes, 6 the
 * more menu, the pager's position read as the detail's currentTab; 7 is in the full file in src/pending.)
 */
class SelreTraDetailClickListener(
    val activity: SelreTraDetailActivity,
    val actionId: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        val e = activity
        when (actionId) {
            0 -> {
                // While a save is running the click is ignored, so a second tap cannot start a
                // parallel save.
                if (!e.isSaving) {
                    val frag = e.getCurrentEditableFragment()
                    // With no fragment, or with isExpanded false, changed is tracked as "0" and
                    // the screen just leaves edit mode.
                    val isEdited = frag != null && frag.isExpanded()
                    val tabName = SelreTraDetailActivity.tabName(e.currentTab)
                    Stat.track(
                        "click",
                        110,
                        mapOf(
                            "position" to "easy_note_detail_edit_save",
                            "tab" to tabName,
                            "changed" to (if (isEdited) "1" else "0")
                        )
                    )
                    if (frag != null && isEdited) {
                        // recordId is read here, so the coroutine saves under the id that was
                        // current at click time.
                        val convId = e.recordId
                        val content = frag.getContent()
                        when (content) {
                            is Transcription -> {
                                val paras = content.paragraphs
                                // An empty paragraph list leaves edit mode without saving
                                // anything.
                                if (paras.isEmpty()) e.exitEditMode()
                                else {
                                    // lockUnlockButton is called synchronously, before the save
                                    // coroutine is launched.
                                    e.lockUnlockButton()
                                    // lifecycleScope cancels the save if the activity is destroyed
                                    // before it finishes.
                                    e.lifecycleScope.launch {
                                        e.performSaveEdits(convId, paras, e)
                                    }
                                }
                            }
                            is SummaryContent -> {
                                e.lockUnlockButton()
                                e.lifecycleScope.launch {
                                    performSaveEditsSummary(convId, content, e)
                                }
                            }
                            else -> e.exitEditMode()
                        }
                    } else {
                        e.exitEditMode()
                    }
                }
            }

            1 -> {
                e.exitSearchMode()
            }

            2 -> {
                // Only the text is cleared; search mode and the search bar stay as they are.
                e.binding.searchInput.text.clear()
            }

            3 -> {
                Stat.track(
                    "click",
                    110,
                    mapOf(
                        "position" to "easy_note_detail_search_next",
                        "tab" to SelreTraDetailActivity.tabName(e.currentTab)
                    )
                )
                // If there is no search fragment, the jump is skipped but the count label is still
                // refreshed. (TextMatchController's hasMatches moves to the next hit.)
                e.getSearchFragment()?.hasMatches()
                e.updateCountLabel()
            }

            4 -> {
                Stat.track(
                    "click",
                    110,
                    mapOf(
                        "position" to "easy_note_detail_search_previous",
                        "tab" to SelreTraDetailActivity.tabName(e.currentTab)
                    )
                )
                // isActive moves to the previous hit.
                e.getSearchFragment()?.isActive()
                e.updateCountLabel()
            }

            5 -> {
                e.closeDetail()
            }

            6 -> {
                // Refresh and replace are enabled only when detailData exists and its status
                // equals 2.
                val isResolved = e.detailData != null && e.detailData!!.status == 2
                val contentText = if (e.detailData != null && e.detailData!!.transcripts != null) {
                    // The transcripts' texts are joined with newlines and only the outer edges are
                    // trimmed. For example, ["a ", " b "] becomes "a \n b". With no data or no
                    // transcripts the text is empty.
                    e.detailData!!.transcripts!!.joinToString("\n") { it.resultText }.trim()
                } else {
                    ""
                }
                // canEdit needs non-empty text and both load flags, and it enables only the
                // screenshot entry.
                val canEdit = contentText.isNotEmpty() && e.isDetailLoaded && e.isContentRendered

                // The menu order is refresh, replace (when shown), screenshot, save as text and
                // delete, which gives four or five entries.
                val items = mutableListOf<PopupMenuItem>()
                items.add(
                    PopupMenuItem(
                        R.drawable.ic_selretra_refresh_action,
                        e.getString(R.string.selretra_detail_more_refresh),
                        enabled = isResolved,
                        onClick = DetailMoreAction(e, 0)
                    )
                )

                // Replace is offered only on tabs 0 and 1; with currentTab 2, for example, the
                // menu has four entries.
                val pagerPosition = e.currentTab
                if (pagerPosition in 0..1) {
                    items.add(
                        PopupMenuItem(
                            R.drawable.ic_selretra_replace_text_filled,
                            e.getString(R.string.selretra_detail_more_replace),
                            enabled = isResolved,
                            onClick = DetailMoreAction(e, 1)
                        )
                    )
                }

                // Both share actions capture contentText as it was when the menu opened.
                items.add(
                    PopupMenuItem(
                        R.drawable.ic_selretra_screenshot_action,
                        e.getString(R.string.selretra_detail_more_screenshot),
                        enabled = canEdit,
                        onClick = DetailShareAction(e, contentText, 0)
                    )
                )

                // Save as text and delete pass no enabled value, so they take PopupMenuItem's
                // default.
                items.add(
                    PopupMenuItem(
                        R.drawable.ic_selretra_save_as_text_action,
                        e.getString(R.string.selretra_detail_more_save_as_text),
                        onClick = DetailShareAction(e, contentText, 1)
                    )
                )

                items.add(
                    PopupMenuItem(
                        R.drawable.icon_my_delete,
                        e.getString(R.string.selretra_detail_more_delete),
                        onClick = DetailMoreAction(e, 2)
                    )
                )

                // The panel is anchored to the clicked view.
                PopupMenuPanel(e, items, e).showBelowEnd(v)
            }

            else -> {
                // The entry click is tracked even when search is already open; only the UI work
                // below is guarded.
                Stat.track(
                    "click",
                    110,
                    mapOf(
                        "position" to "easy_note_detail_search_entry",
                        "tab" to SelreTraDetailActivity.tabName(e.currentTab)
                    )
                )
                if (!e.isSearching) {
                    // isSearching is set first, so a repeated tap during the 200 ms fade finds it
                    // true and does nothing.
                    e.isSearching = true
                    e.binding.toolbarRow.visibility = View.GONE
                    e.binding.searchBar.visibility = View.VISIBLE
                    // Alpha is reset to 0 before animating, so each entry fades in from fully
                    // transparent.
                    e.binding.searchBar.alpha = 0f
                    e.binding.searchBar.animate().alpha(1f).setDuration(200).start()
                    // Only fragments held directly by the activity's fragment manager are told;
                    // child fragments are not reached by this loop.
                    for (it in e.supportFragmentManager.fragments) {
                        (it as? TextMatchController)?.setSearchActive(true)
                    }
                    // Focus is requested before showSoftInput, which acts on the focused view.
                    e.binding.searchInput.requestFocus()
                    // SHOW_IMPLICIT lets the system decline to show the keyboard.
                    val imm = e.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(e.binding.searchInput, InputMethodManager.SHOW_IMPLICIT)
                    e.updateCountLabel()
                }
            }
        }
    }
}
