package com.velriria.funaudio.cosyvoice.ui

import android.view.View
import app.bridge.core.TitleBarButtonSpec
import app.bridge.core.WebBridge
import app.tasks.UpdateResultTask
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.AttentionRow
import com.velriria.funaudio.cosyvoice.DailyReviewApi
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.activities.KeyboardLayoutAndSelectionActivity
import com.velriria.funaudio.cosyvoice.ui.activities.KeyboardSwitchHolder
import com.velriria.funaudio.cosyvoice.ui.widgets.SwipeRevealLayout
import org.json.JSONObject
import app.ui.lists.HeaderItem
import app.ui.lists.HistoryListAdapter
import com.velriria.funaudio.cosyvoice.ui.fragments.InputMethodHistoryFragment

/**
 * Shared click handler: kind selects the action, and owner and target must have the types that
 * kind casts them to or the click throws.
 * Build copy: kinds 0 and 1 (the attention list's unfocus and swipe edit), 2 (the web title bar's
 * buttons), 3 (the keyboard list's remove) and 9 (the history list's date-group toggle);
 * the other kinds' screens are not in the build (whole file in src/pending).
 */
class MultiActionClickListener2(
    private val kind: Int,
    private val owner: Any,
    private val target: Any
) : View.OnClickListener {

    override fun onClick(v: View) {
        val low = Stat.Priority.LOW
        when (kind) {
            0 -> {
                Stat.track(
                    "click",
                    110,
                    mapOf("position" to "attention_list_star_unfocus"),
                    low
                )
                val activity = owner as AttentionListActivity
                val attention = target as AttentionRow
                val id = attention.id
                val sourceRefId = attention.sourceRefId
                val sourceType = attention.sourceType
                // A return code of 0 means success
                val rc = DailyReviewApi.unfocusBySource(sourceType, sourceRefId)
                if (rc != 0) {
                    Logger.e(
                        "AttentionListActivity",
                        "doUnfocus failed rc=$rc id=$id sourceType=$sourceType"
                    )
                    ToastUtils.showResourceText(
                        activity,
                        R.string.attention_edit_error,
                        null,
                        ToastUtils.Style.ERROR
                    )
                } else {
                    // The list is reloaded only on success; on failure it is kept and an error
                    // toast is shown.
                    activity.refreshData()
                }
            }
            1 -> {
                Stat.track(
                    "click",
                    110,
                    mapOf("position" to "attention_list_swipe_edit"),
                    low
                )
                val swipeRow = owner as SwipeRevealLayout
                // The row is closed before the edit action runs, so the edit does not start on an
                // open swipe row.
                SwipeRevealLayout.closeIfOpen(swipeRow)
                (target as UpdateResultTask)()
            }
            2 -> {
                // Report the tapped title bar button to the web page
                val helper = (owner as WebViewActivity).bridgeHelper
                // With no bridge helper the tap is dropped and the page gets no event.
                if (helper != null) {
                    val buttonId = (target as TitleBarButtonSpec).id
                    // The page receives a titleBarButtonTap event whose payload is {"id":
                    // buttonId}.
                    val payload = JSONObject().put("id", buttonId)
                    (helper.webBridge as WebBridge).emitEvent(
                        "titleBarButtonTap",
                        payload
                    )
                }
            }
            3 -> {
                // Remove the keyboard at the clicked position and persist the list
                val index = (target as KeyboardSwitchHolder).bindingAdapterPosition
                val activity = owner as KeyboardLayoutAndSelectionActivity
                val keyboards = activity.keyboards
                // The holder position is mapped to a list index; a null result or an out-of-range
                // index removes nothing.
                val idx = activity.toKeyboardIndex(index)
                if (idx != null) {
                    val k = keyboards.getOrNull(idx)
                    if (k != null) {
                        keyboards.removeAt(idx)
                        // Saved right after removal, so the stored list matches the one in memory
                        // before the adapter redraws.
                        AppPreferences.saveUserKeyboards(activity, keyboards)
                        Logger.i(
                            "KeyboardLayoutSelection",
                            "removeKeyboard: lang=${k.language} count=${keyboards.size}"
                        )
                        activity.keyboardAdapter.refresh()
                    }
                }
            }
            9 -> {
                val handler = (owner as HistoryListAdapter).actionListener
                if (handler != null) {
                    val header = target as HeaderItem
                    val fragment = handler.mValue as InputMethodHistoryFragment
                    // Toggle the collapsed state of this date, then rebuild the list.
                    val dates = fragment.collapsedDates
                    // remove returns false when the date was not collapsed, so one tap flips the
                    // state either way.
                    if (!dates.remove(header.dateStartMs)) {
                        dates.add(header.dateStartMs)
                    }
                    // Rebuilds the whole list because collapsing changes which rows exist, not
                    // just how one looks.
                    InputMethodHistoryFragment.requestFullRebuild(fragment, 3)
                }
            }
        }
    }
}
