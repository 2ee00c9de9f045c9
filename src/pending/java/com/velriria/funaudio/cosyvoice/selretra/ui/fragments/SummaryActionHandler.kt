/*
 * Resolves one action for a SelreTraSummaryFragment, chosen by kind. Kinds 0 and 1 set the like or
 * dislike state, redraw the icons and send the change in the view lifecycle scope, and a dislike
 * also opens a feedback sheet. Kind 2 copies the summary to the clipboard. Kinds 3 to 6 and any
 * other kind return a color int, while the action kinds return Unit.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import callbacks.ActionCallback
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.SelreTraDetailActivity
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.fragments.FragmentUtils
import kotlinx.coroutines.launch

class SummaryActionHandler(val fragment: SelreTraSummaryFragment, val kind: Int) : ActionCallback {
    override fun resolve(): Any {
        val f = fragment
        return when (kind) {
            0 -> { // \u70b9\u8d5e
                // summaryState is 1 for liked, -1 for disliked and 0 for none; a tap goes from 1
                // to 0, and from 0 or -1 to 1.
                val wasLiked = f.summaryState == 1
                val nowLiked = !wasLiked
                val prevState = when (f.summaryState) { 1 -> "liked"; -1 -> "disliked"; else -> "none" }
                Stat.track("click", 110, mapOf("position" to "easy_note_detail_summary_like", "action" to if (wasLiked) "unlike" else "like", "previous_state" to prevState))
                val newState = if (nowLiked) 1 else 0
                // State and icons change before the request, and with no meeting id no request is
                // sent.
                f.summaryState = newState
                f.updateNavIcons()
                val meetingId = f.summary?.meetingId
                if (meetingId != null) {
                    // The launch is tied to the view lifecycle, so it is cancelled when the view
                    // is destroyed.
                    f.viewLifecycleOwner.lifecycleScope.launch { f.toggleLike(meetingId, newState, wasLiked) }
                }
                Unit
            }
            1 -> { // \u70b9\u8e29
                // A second dislike does nothing: no event, no request and no sheet.
                if (f.summaryState != -1) {
                    val prevState = when (f.summaryState) { 1 -> "liked"; -1 -> "disliked"; else -> "none" }
                    Stat.track("click", 110, mapOf("position" to "easy_note_detail_summary_dislike", "previous_state" to prevState, "next_state" to "disliked"))
                    f.summaryState = -1
                    f.updateNavIcons()
                    val meetingId = f.summary?.meetingId
                    if (meetingId != null) {
                        f.viewLifecycleOwner.lifecycleScope.launch { f.toggleDislike(meetingId) }
                    }
                    // Outside SelreTraDetailActivity the dislike is kept, but no feedback sheet is
                    // shown.
                    val activity = f.activity as? SelreTraDetailActivity ?: return Unit
                    // The activity's summary texts are joined by newlines and trimmed, and missing
                    // data gives an empty string.
                    val genericSummary = activity.detailData?.aiSummaries?.joinToString("\n") { it.text.toString() }?.trim().orEmpty()
                    FragmentUtils.createFeedbackSheet(1, activity.recordId, genericSummary)
                        .show(activity.supportFragmentManager, "record_feedback")
                }
                Unit
            }
            2 -> { // \u590d\u5236
                // Summaries are joined with blank lines; with no summary loaded, nothing is copied
                // and no toast shows.
                val text = f.summary?.aiSummaries?.joinToString("\n\n") { it.text.toString() } ?: return Unit
                val cm = f.requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("summary", text))
                ToastUtils.showText(f.requireContext(), R.string.text_success, style = ToastUtils.Style.SUCCESS)
                Unit
            }
            // Color kinds return an int instead of Unit, and the default matches kind 5.
            3 -> ContextCompat.getColor(f.requireContext(), R.color.easy_memo_decision)
            4 -> ContextCompat.getColor(f.requireContext(), R.color.easy_memo_action_item)
            5 -> ContextCompat.getColor(f.requireContext(), R.color.text_primary_dark)
            6 -> ContextCompat.getColor(f.requireContext(), R.color.easy_memo_nav_highlight)
            else -> ContextCompat.getColor(f.requireContext(), R.color.text_primary_dark)
        }
    }
}
