/*
 * Routes a click to one of several screens, using action to choose the target's type and what
 * position means. Tab switcher clicks re-fire only for a new tab or the current "zh" tab. Detail
 * screen clicks page the pager or highlight a tab. Search clicks switch the filter and reload. Any
 * other action hands position to a value callback or a bubble layout.
 */
package com.velriria.funaudio.cosyvoice

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import callbacks.ValueCallback2
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.SelreTraDetailActivity
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.SearchActivity
import com.velriria.funaudio.cosyvoice.ui.widgets.BubbleCloudLayout

class DispatchingClickListener(
    val target: Any,
    val position: Int,
    val action: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                val switcher = target as ModeTabSwitcherView
                // A click on the tab that is already selected returns early, unless that tab
                // exists and its tabId is "zh".
                if (switcher.selectedTab == position) {
                    val tab = switcher.tabs.getOrNull(position)
                    if (tab == null || tab.tabId != "zh") return
                }
                switcher.listener?.onTabSelected(position)
            }
            1 -> {
                val detail = target as SelreTraDetailActivity
                // A click on a different page only moves the pager; a click on the current page
                // refreshes the tab highlight instead.
                if ((detail.binding.viewPager as ViewPager2).currentItem != position) {
                    (detail.binding.viewPager as ViewPager2).currentItem = position
                } else {
                    detail.highlightTab(position)
                }
            }
            2 -> {
                val search = target as SearchActivity
                // Positions outside filterTabs are ignored, so a bad index cannot select a filter.
                if (position >= 0 && position < search.filterTabs.size) {
                    search.exitBrowsingAllHistory()
                    search.currentFilter = position
                    search.renderFilterTabs(position)
                    search.clearCriteriaChips()
                    // The running search job is cancelled and generation is advanced before
                    // reloading. An empty originalQuery loads the default data; otherwise the
                    // cached content is filtered with the query.
                    val job = search.searchJob
                    if (job != null) {
                        job.cancel(null)
                    }
                    search.generation++
                    if (search.originalQuery.isEmpty()) {
                        search.loadDefaultData()
                    } else {
                        search.filterCachedContent(search.originalQuery, false)
                    }
                }
            }
            3 -> (target as ValueCallback2).onValue(position)
            else -> (target as BubbleCloudLayout).onBubbleClicked(position)
        }
    }
}
