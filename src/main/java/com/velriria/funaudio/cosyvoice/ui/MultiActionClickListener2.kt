package com.velriria.funaudio.cosyvoice.ui

import android.view.View
import app.bridge.core.TitleBarButtonSpec
import app.bridge.core.WebBridge
import org.json.JSONObject
import app.ui.lists.HeaderItem
import app.ui.lists.HistoryListAdapter
import com.velriria.funaudio.cosyvoice.ui.fragments.InputMethodHistoryFragment

/**
 * Shared click handler: kind selects the action, and owner and target must have the types that
 * kind casts them to or the click throws.
 * Build copy: kinds 2 (the web title bar's buttons) and 9 (the history list's date-group toggle);
 * the other kinds' screens are not in the build (whole file in src/pending).
 */
class MultiActionClickListener2(
    private val kind: Int,
    private val owner: Any,
    private val target: Any
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (kind) {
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
