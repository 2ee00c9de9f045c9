/*
 * Handles ViewPager2 page events in a mode chosen by index, with snapshot holding the object that
 * mode acts on. Mode 0 refreshes a ParserConfig on both scroll-state changes and page selection.
 * Mode 1 handles tab switches in a detail activity. Mode 2 runs a looping banner on HomeFragment,
 * re-centering and restarting auto-scroll when idle. Mode 3, made by the no-argument constructor,
 * forwards every event to each callback in its list.
 */
package androidx.viewpager2.adapter

import config.ParserConfig
import androidx.viewpager2.widget.ViewPager2
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.ControlClickListener2
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.SelreTraDetailActivity
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.SelreTraMarkerSheetFragment
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.SelreTraTodoFragment
import com.velriria.funaudio.cosyvoice.ui.fragments.BannerAdapter
import com.velriria.funaudio.cosyvoice.ui.fragments.HomeFragment
import java.util.ConcurrentModificationException

class b_2(val index: Int, val snapshot: Any?) : ViewPager2.OnPageChangeCallback() {

    /**
     * The list starts empty, with room for three callbacks.
     */
    constructor() : this(3, ArrayList<Any>(3))
    override fun onPageScrollStateChanged(state: Int) {
        when (index) {
            0 -> (snapshot as ParserConfig).update(false)
            2 -> {
                val fragment = snapshot as HomeFragment
                fragment.pageScrollState = state
                // State 0 is ViewPager2's idle state. Any other state stops auto-scroll by
                // removing the pending task from the fragment's handler.
                if (state == 0) {
                    val adapter = fragment.binding!!.bannerPager.adapter
                    val bannerAdapter = if (adapter is BannerAdapter) adapter else null
                    if (bannerAdapter != null) {
                        val list = bannerAdapter.banners
                        // A single banner needs no re-centering, but auto-scroll is still
                        // restarted below.
                        if (list.size > 1) {
                            val binding = fragment.binding!!
                            val currentItem = binding.bannerPager.currentItem
                            val size = list.size
                            // Once a full cycle away from the middle copy, jump back without animation.
                            if (Math.abs(currentItem - size) >= list.size) {
                                // With 5 banners, item 10 gives |10-5| = 5, which is at least 5,
                                // so it jumps to 10%5+5 = 5. Item 7 gives 2, so it stays.
                                val realIndex = currentItem % list.size + size
                                fragment.binding!!.bannerPager.setCurrentItem(realIndex, false)
                            }
                        }
                    }
                    // This runs on every idle state, even when the adapter is not a BannerAdapter.
                    fragment.startAutoScroll()
                } else {
                    fragment.handler.removeCallbacks(fragment.autoScrollTask)
                }
            }
            3 -> try {
                // Forwards the event to every registered callback.
                val callbacks = snapshot as ArrayList<*>
                val size = callbacks.size
                for (j in 0 until size) {
                    val callback = callbacks[j]
                    (callback as ViewPager2.OnPageChangeCallback).onPageScrollStateChanged(state)
                }
            } catch (ex: ConcurrentModificationException) {
                // The original exception is kept as the cause of the IllegalStateException.
                throw IllegalStateException("Adding and removing callbacks during dispatch to callbacks is not supported", ex)
            }
        }
    }

    /**
     * Only mode 3 reacts to scroll offsets. The other modes ignore them.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        when (index) {
            3 -> try {
                val callbacks = snapshot as ArrayList<*>
                val size = callbacks.size
                for (j in 0 until size) {
                    val callback = callbacks[j]
                    (callback as ViewPager2.OnPageChangeCallback).onPageScrolled(position, positionOffset, positionOffsetPixels)
                }
            } catch (ex: ConcurrentModificationException) {
                throw IllegalStateException("Adding and removing callbacks during dispatch to callbacks is not supported", ex)
            }
        }
    }

    override fun onPageSelected(position: Int) {
        when (index) {
            0 -> (snapshot as ParserConfig).update(false)
            1 -> {
                val activity = snapshot as SelreTraDetailActivity
                val previousTab = activity.currentTab
                // Re-selecting the current tab does nothing, so close and show tracking fire once
                // per real change.
                if (position != previousTab) {
                    activity.trackTabClose(previousTab)
                    
                    // Leaving tab 2 clears focus in the fragment tagged "f2". If the tag is
                    // missing or names another type, the is-check skips it.
                    if (previousTab == 2 && position != 2) {
                        val f2 = activity.getSupportFragmentManager().findFragmentByTag("f2")
                        if (f2 is SelreTraTodoFragment) f2.clearFocus()
                    }
                    
                    // Leaving tab 0 dismisses the marker sheet if one is attached.
                    if (previousTab == 0 && position != 0) {
                        val sheet = activity.getSupportFragmentManager().findFragmentByTag("marker_sheet")
                        if (sheet is SelreTraMarkerSheetFragment) sheet.dismissSheet()
                    }
                    // currentTab is updated before highlighting and tracking, and trackTabShow
                    // gets both the new and the old tab.
                    activity.currentTab = position
                    activity.searching = false
                    activity.updateEquityMask()
                    activity.highlightTab(position)
                    activity.trackTabShow(position, previousTab)
                    // Posting queues the listener on the pager's message queue, so it runs after
                    // this dispatch finishes.
                    activity.binding.viewPager.post(ControlClickListener2(activity, 3))
                }
            }
            2 -> {
                val fragment = snapshot as HomeFragment
                val adapter = fragment.binding!!.bannerPager.adapter
                val bannerAdapter = if (adapter is BannerAdapter) adapter else null
                // Maps a looped position to a real banner. With 5 banners, position 7 becomes 2.
                // Without a BannerAdapter, the raw position is used.
                val actualPosition = if (bannerAdapter != null) position % bannerAdapter.banners.size else position
                fragment.onBannerSelected(actualPosition)
            }
            else -> try {
                val callbacks = snapshot as ArrayList<*>
                val size = callbacks.size
                for (j in 0 until size) {
                    val callback = callbacks[j]
                    (callback as ViewPager2.OnPageChangeCallback).onPageSelected(position)
                }
            } catch (ex: ConcurrentModificationException) {
                throw IllegalStateException("Adding and removing callbacks during dispatch to callbacks is not supported", ex)
            }
        }
    }
}
