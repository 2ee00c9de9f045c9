package com.velriria.funaudio.cosyvoice.ui.fragments

import android.content.Intent
import android.view.View
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.SearchActivity

/**
 * Click handler for history toolbar actions: 0 opens search, 1 opens the overflow menu, and 2, 3
 * and anything else switch modules.
 * Build copy: kind 0 (search) only; the menu and module kinds are in the full file in src/pending.
 */
class HistoryActionClickListener(
    val fragment: HistoryFragment,
    val kind: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                Stat.track(
                    "click", 110, mapOf(
                        "position" to "history_search"
                    )
                )
                val context = fragment.requireContext()
                // The tab ordinal is passed as "initial_tab", so SearchActivity depends on
                // HistoryTab's declaration order.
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
        }
    }
}
