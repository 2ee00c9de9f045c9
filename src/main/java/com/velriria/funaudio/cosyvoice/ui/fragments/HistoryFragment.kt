/*
 * Runs the history screen, which has two separate switchers. A module bar (daily review, weekly
 * summary, tag starmap) toggles views placed in the parent of the fragment container, and three
 * child list fragments, one per history tab, are shown and hidden inside that container.
 * onViewCreated finds or creates the children, picks the starting tab, wires the module bar and
 * builds the daily review controller; switchModule builds the starmap and weekly views lazily on
 * first use. switchTab carries the scroll position from the outgoing list to the incoming one and
 * closes the analytics timer, then calls showTabFragment, which commits the transaction and
 * records the current tab. The weekly and starmap module tabs are shown or hidden from
 * CoCreationManager and DailyReviewApi data, and lifecycle callbacks pair tab_show and tab_close
 * events through tabShowTimeMillis.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.velriria.funaudio.cosyvoice.CoCreationManager
import com.velriria.funaudio.cosyvoice.DailyReviewApi
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.CustomUploadHistoryFragment
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.SelreTraHistoryFragment
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.databinding.HistoryFragmentBinding

class HistoryFragment : BaseFragment() {
    /**
     * Order matters here: ordinals are written to the saved state and read back by index in
     * onViewCreated and selectTabAt, so reordering the entries changes which tab a saved value or
     * index opens.
     */
    enum class HistoryTab {
        INPUT_METHOD,
        SUIJI,
        CUSTOM_UPLOAD,
    }

    /**
     * updateModuleTabStyles also iterates these entries to count how many module tabs are visible.
     */
    enum class ModuleTab {
        DAILY_REVIEW,
        WEEKLY_SUMMARY,
        TAG_STARMAP,
    }

    /**
     * This value is also sent as page_name in the tab_show and tab_close events.
     */
    override fun getPageName(): String = "history"

    /**
     * Non-null only between onCreateView and onDestroyView; code that uses binding!! must run
     * inside that window, which is why showCustomUploadTab and showSuijiTab check it first.
     */
    var binding: HistoryFragmentBinding? = null

    // ── Module tab state ────────────────────────────────────────────────
    private var currentModuleTab = ModuleTab.DAILY_REVIEW
    /**
     * The weekly and starmap views are created on the first switch to their module and kept until
     * onDestroyView, so their callbacks and chips are set up once per view.
     */
    var weeklySummaryView: WeeklySummaryModuleView? = null
    private var tagStarmapView: TagStarmapView? = null
    /**
     * The header and footer click handlers read this field at click time, so once onDestroyView
     * clears it those clicks do nothing.
     */
    var dailyReviewController: RecordReviewCardController? = null

    /**
     * Cached visibility of the module tabs; a view is touched only when a freshly computed value
     * differs from this one.
     */
    private var starmapTabVisible = true
    private var weeklyTabVisible = true
    private var loadingView: View? = null
    /**
     * Survives recreation through the saved state and is cleared when a child fragment posts the
     * REQUEST_RETENTION_CONFIRM result.
     */
    private var pendingRetentionPolicy: String? = null

    /**
     * These fields outlive the view; onViewCreated reassigns each one from the child manager by
     * tag, or creates a new instance if none was restored.
     */
    lateinit var inputMethodHistoryFragment: InputMethodHistoryFragment
    lateinit var selreTraHistoryFragment: SelreTraHistoryFragment
    lateinit var customUploadHistoryFragment: CustomUploadHistoryFragment

    /**
     * Set by showTabFragment. It stays null until the first tab is shown, which lets switchTab
     * tell a first call apart from a repeat of the same tab.
     */
    private var currentFragment: BaseFragment? = null
    var currentHistoryTab: HistoryTab = HistoryTab.INPUT_METHOD
    /**
     * Holds a tab requested while no view exists; onViewCreated gives it priority over the
     * restored tab and then clears it.
     */
    private var pendingTab: HistoryTab? = null
    /**
     * Pixel distance that the first list item has scrolled above the top, carried from the
     * outgoing list to the incoming one in switchTab.
     */
    private var savedScrollOffset = 0
    /**
     * Zero means no tab_show is open; a positive value is the start time of the open one.
     */
    private var tabShowTimeMillis = 0L

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = HistoryFragmentBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (savedInstanceState != null) {
            // Only a stored string is applied, so a bundle without the key leaves the field as it
            // is.
            savedInstanceState.getString(KEY_PENDING_RETENTION_POLICY)?.let { pendingRetentionPolicy = it }
        }

        // Scoped to viewLifecycleOwner, so the listener is dropped with the view and registered
        // again on each onViewCreated.
        childFragmentManager.setFragmentResultListener(
            REQUEST_RETENTION_CONFIRM, viewLifecycleOwner
        ) { _, _ ->
            pendingRetentionPolicy = null
        }

        // Check for existing cached fragments (e.g. after config change)
        inputMethodHistoryFragment =
            childFragmentManager.findFragmentByTag(FRAGMENT_TAG_INPUT_METHOD) as? InputMethodHistoryFragment
                ?: InputMethodHistoryFragment()
        selreTraHistoryFragment =
            childFragmentManager.findFragmentByTag(FRAGMENT_TAG_SUIJI) as? SelreTraHistoryFragment
                ?: SelreTraHistoryFragment()
        customUploadHistoryFragment =
            childFragmentManager.findFragmentByTag(FRAGMENT_TAG_CUSTOM_UPLOAD) as? CustomUploadHistoryFragment
                ?: CustomUploadHistoryFragment()

        // Remove orphaned fragments from R.id.fragment_container
        val orphaned = childFragmentManager.fragments.filter {
            // Any other fragment still attached to the container, such as one restored under an
            // unrecognised tag, would stay stacked behind the lists, so it is removed.
            it.id == R.id.fragment_container && it != inputMethodHistoryFragment &&
                    it != selreTraHistoryFragment && it != customUploadHistoryFragment
        }
        if (orphaned.isNotEmpty()) {
            val tx = childFragmentManager.beginTransaction()
            orphaned.forEach { tx.remove(it) }
            tx.commitAllowingStateLoss()
        }

        // getInt returns -1 when the key is absent. getOrNull turns that, or any out-of-range
        // ordinal, into null, so the chain falls back to INPUT_METHOD.
        val restoredTab = savedInstanceState
            ?.getInt(KEY_CURRENT_TAB, -1)
            ?.let { raw -> HistoryTab.entries.getOrNull(raw) }
        // A tab requested by showCustomUploadTab or showSuijiTab before the view existed wins over
        // the restored one; for example, a restored SUIJI with pendingTab CUSTOM_UPLOAD opens the
        // custom upload list.
        val targetTab = pendingTab ?: restoredTab ?: HistoryTab.INPUT_METHOD
        pendingTab = null
        // Calls showTabFragment directly rather than switchTab, so no scroll carry-over or
        // tab_close happens here; onResume sends the tab_show later.
        showTabFragment(targetTab)

        val b = binding!!

        b.dailyTrailIcon.setOnClickListener { parentFragmentManager.popBackStack() }
        b.dailyLeadIcon.setOnClickListener { findNavController().navigate(R.id.action_home) }
        b.historySearchEntry.setOnClickListener(HistoryActionClickListener(this, 0))
        b.historyMenuEntry.setOnClickListener(HistoryActionClickListener(this, 1))

        // ── Module tabs ─────────────────────────────────────────────
        b.moduleTabDailyReview.setOnClickListener { switchModule(ModuleTab.DAILY_REVIEW) }
        b.moduleTabWeeklySummary.setOnClickListener { switchModule(ModuleTab.WEEKLY_SUMMARY) }
        b.moduleTabTagStarmap.setOnClickListener { switchModule(ModuleTab.TAG_STARMAP) }

        // ── Loading view ────────────────────────────────────────────
        val root = b.fragmentContainer.parent as ViewGroup
        val loading = LayoutInflater.from(requireContext())
            .inflate(R.layout.view_history_loading, root, false)
        // Added on top of the container and left visible here; switchModule hides it on any actual
        // module change.
        root.addView(loading)
        loadingView = loading

        // ── Initialize controller ───────────────────────────────────
        dailyReviewController = RecordReviewCardController(
            fragment = this,
            headerBinding = object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dailyReviewController?.toggleExpand()
                }
            },
            footerBinding = object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dailyReviewController?.collapseToCollapsedState("button_back")
                }
            },
        )

        // Runs once the controller exists; if the tag cloud is empty, the starmap tab is hidden
        // and the bar is restyled.
        updateStarmapTabVisibility("init")

        // Weekly tab visibility
        val totalActiveDays = CoCreationManager.activeDays()
        // For example, zero active days hides the weekly tab. Because the field starts as true,
        // only that case changes the view on a first creation.
        val newWeeklyVisible = totalActiveDays > 0
        if (newWeeklyVisible != weeklyTabVisible) {
            val oldWeeklyVisible = weeklyTabVisible
            weeklyTabVisible = newWeeklyVisible
            Logger.i("HistoryFragment", "weekly tab visibility from=$oldWeeklyVisible to=$newWeeklyVisible reason=init")
            binding!!.moduleTabWeeklySummary.visibility = if (newWeeklyVisible) View.VISIBLE else View.GONE
            updateModuleTabStyles()
            if (!newWeeklyVisible && currentModuleTab == ModuleTab.WEEKLY_SUMMARY) {
                switchModule(ModuleTab.DAILY_REVIEW)
            }
        }

        // Called unconditionally because the visibility checks above restyle only when something
        // changed, and the active tab still needs its colours on a fresh view.
        updateModuleTabStyles()
        dailyReviewController?.bindLatestCard("init")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the ordinal is saved, so the meaning of the value depends on the HistoryTab order.
        outState.putInt(KEY_CURRENT_TAB, currentHistoryTab.ordinal)
        pendingRetentionPolicy?.let { outState.putString(KEY_PENDING_RETENTION_POLICY, it) }
    }

    /**
     * Guarded by tabShowTimeMillis, so repeated calls from onResume, onHiddenChanged and switchTab
     * send one event until trackTabClose runs.
     */
    fun trackTabShow() {
        if (tabShowTimeMillis > 0L) return
        tabShowTimeMillis = System.currentTimeMillis()
        val tabName = when (currentHistoryTab) {
            HistoryTab.INPUT_METHOD -> "input_method_history"
            HistoryTab.SUIJI -> "easy_note_history"
            HistoryTab.CUSTOM_UPLOAD -> "custom_upload_history"
        }
        Stat.track("tab_show", 104, mapOf(
            "page_name" to getPageName(),
            "tab_name" to tabName,
        ))
    }

    /**
     * Reads currentHistoryTab at close time, which is why switchTab calls this before
     * showTabFragment changes the tab. For example, a tab shown at 10000 ms and closed at 13500 ms
     * sends duration_ms "3500" and resets the start to 0.
     */
    fun trackTabClose() {
        if (tabShowTimeMillis <= 0L) return
        val durationMs = System.currentTimeMillis() - tabShowTimeMillis
        tabShowTimeMillis = 0L
        val tabName = when (currentHistoryTab) {
            HistoryTab.INPUT_METHOD -> "input_method_history"
            HistoryTab.SUIJI -> "easy_note_history"
            HistoryTab.CUSTOM_UPLOAD -> "custom_upload_history"
        }
        Stat.track("tab_close", 105, mapOf(
            "page_name" to getPageName(),
            "tab_name" to tabName,
            "duration_ms" to durationMs.toString(),
        ))
    }

    override fun onResume() {
        super.onResume()
        // While this fragment is hidden, only the active list is refreshed; analytics, card
        // binding and the starmap check wait for onHiddenChanged(false).
        if (!isHidden) {
            trackTabShow()
            if (currentModuleTab == ModuleTab.DAILY_REVIEW) {
                dailyReviewController?.bindLatestCard("resume")
            }
            updateStarmapTabVisibility("resume")
            DailyReviewApi.maybeCleanup()
        }
        refreshActiveFragment()
    }

    override fun onPause() {
        super.onPause()
        trackTabClose()
    }

    /**
     * Hiding and showing through a fragment transaction does not pass through onPause and
     * onResume, so the same show/close pairing and refresh are repeated here.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            trackTabClose()
        } else {
            trackTabShow()
            refreshActiveFragment()
            if (currentModuleTab == ModuleTab.DAILY_REVIEW) {
                dailyReviewController?.bindLatestCard("visible")
            }
            updateStarmapTabVisibility("visible")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The controller drops its transient state, UI and card view references before it is
        // released, since those views belong to the view being destroyed.
        dailyReviewController?.let {
            it.resetTransientState()
            it.cleanupUi()
            it.clearCardViewRefs()
        }
        dailyReviewController = null
        loadingView = null
        weeklySummaryView = null
        tagStarmapView = null
        // Reset because the lazily built module views were just dropped; a new view starts on the
        // daily module and rebuilds the others on demand.
        currentModuleTab = ModuleTab.DAILY_REVIEW
        binding = null
    }

    // ── UI building ─────────────────────────────────────────────────────

    fun switchModule(tab: ModuleTab) {
        // Returns early for the current module, so repeated taps do not rebuild the starmap chips
        // or reload the weekly window.
        val oldTab = currentModuleTab
        if (tab == oldTab) return
        Logger.i("HistoryFragment", "module switch from=$oldTab to=$tab")
        currentModuleTab = tab
        updateModuleTabStyles()

        val b = binding!!
        val showDaily = tab == ModuleTab.DAILY_REVIEW
        val showTagStarmap = tab == ModuleTab.TAG_STARMAP
        val showWeekly = tab == ModuleTab.WEEKLY_SUMMARY

        // Trail/lead icons visibility by module
        b.dailyTrailIcon.isVisible = showDaily
        b.dailyLeadIcon.isVisible = showDaily

        // Daily review cards
        b.fragmentContainer.isVisible = showDaily
        // The loading view is hidden on every actual module change, whichever module is chosen.
        loadingView?.isVisible = false

        // Tag starmap view (lazy)
        if (showTagStarmap) {
            // On first use the view is created hidden, added full-size to the container's parent
            // and cached, so later switches only toggle its visibility.
            val starmap = tagStarmapView ?: run {
                val root = b.fragmentContainer.parent as ViewGroup
                TagStarmapView(requireContext()).also {
                    it.isVisible = false
                    root.addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                    tagStarmapView = it
                }
            }
            starmap.isVisible = true
            // The tag cloud is queried again each time this module is opened, so the chips reflect
            // data that changed since the last visit.
            val tagCloud = DailyReviewApi.queryTagCloud()
            starmap.items = tagCloud
            Logger.d("TagStarmapModuleView", "load: tagCloud count=${tagCloud.size}")

            // Without tags the tag bar is hidden and the details start at the top.
            val lp = starmap.detailContainer.layoutParams as LinearLayout.LayoutParams
            val hideTagBar = starmap.items.isEmpty()
            if (hideTagBar) {
                starmap.tagBar.visibility = View.GONE
                lp.topMargin = 0
                starmap.detailContainer.layoutParams = lp
                starmap.renderDetails(TagStarmapView.collectEntries())
            } else {
                starmap.tagBar.visibility = View.VISIBLE
                // With tags present, the detail container gets a negative top margin of 80 dp,
                // which pulls it up by that amount under the tag bar area.
                lp.topMargin = -starmap.dp(80)
                starmap.detailContainer.layoutParams = lp

                val tagBar = starmap.tagBar
                val items = starmap.items
                val activeTag = starmap.selectedTag
                // Only the first 20 tags get chips.
                val tags = items.take(20)
                tagBar.tags = tags
                // A remembered selection survives only if it is among the shown tags; for example,
                // if the selected tag is 25th in the cloud, no chip is highlighted.
                val selected = if (tags.any { it.tag == activeTag }) activeTag else null
                tagBar.setSelectedTag(selected)
                Logger.d("TagStarmapStarView", "bindTags count=${items.size} shown=${tags.size} selected=$selected")
                // Old chips are removed from both the bar and tagViews before rebuilding, so
                // repeated switches do not stack duplicates.
                tagBar.tagViews.forEach { tagBar.removeView(it) }
                tagBar.tagViews.clear()
                tags.forEach { item ->
                    val tag = item.tag
                    val density = tagBar.resources.displayMetrics.density
                    val chip = TextView(tagBar.context)
                    chip.text = "#$tag"
                    chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                    // Sizes are dp values scaled by screen density. At density 2.0 the padding is
                    // 20 by 12 px and the maximum width is 220 px, and longer tags are ellipsized
                    // at the end.
                    val padH = (10 * density).toInt()
                    val padV = (6 * density).toInt()
                    chip.setPadding(padH, padV, padH, padV)
                    chip.setSingleLine(true)
                    chip.ellipsize = TextUtils.TruncateAt.END
                    chip.maxWidth = (110 * density).toInt()
                    chip.gravity = Gravity.CENTER
                    tagBar.applyChipStyle(chip, tag == selected)
                    chip.setOnClickListener { tagBar.onChipClick(tag) }
                    tagBar.addView(chip)
                    tagBar.tagViews.add(chip)
                }
                tagBar.requestLayout()

                // The details follow starmap.selectedTag rather than the filtered selected value,
                // so a selected tag outside the first 20 still narrows the details while no chip
                // is highlighted.
                starmap.renderDetails(
                    if (starmap.selectedTag == null) TagStarmapView.collectEntries()
                    else DailyReviewApi.queryTagDetails(starmap.selectedTag!!),
                )
            }
        } else {
            // The view is hidden rather than removed, so its chips and selection remain for the
            // next visit.
            tagStarmapView?.isVisible = false
        }

        // Weekly summary view (lazy)
        if (showWeekly) {
            // Built and wired once, like the starmap view; its callbacks capture this fragment,
            // and the view is dropped in onDestroyView.
            val weekly = weeklySummaryView ?: run {
                val root = b.fragmentContainer.parent as ViewGroup
                WeeklySummaryModuleView(requireContext()).also {
                    it.isVisible = false
                    // Opens CalendarActivity with the window start and end passed as highlight
                    // extras.
                    it.onCalendarTap = {
                        val calIntent = android.content.Intent(requireContext(), CalendarActivity::class.java)
                        calIntent.putExtra(CalendarActivity.EXTRA_HIGHLIGHT_START, it.windowStart)
                        calIntent.putExtra(CalendarActivity.EXTRA_HIGHLIGHT_END, it.windowEnd)
                        startActivity(calIntent)
                    }
                    it.onRangeTap = HistoryDetailClickListener(2, this, it)
                    // A day tap only updates the selection inside the view; nothing else in this
                    // fragment reacts to it.
                    it.onDayTap = { dateKey ->
                        it.selectDay(dateKey)
                    }
                    // Sharing shows a not-available toast and does nothing else.
                    it.onShareTap = {
                        Toast.makeText(requireContext(), R.string.export_not_available, Toast.LENGTH_SHORT).show()
                    }
                    root.addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                    weeklySummaryView = it
                }
            }
            weekly.isVisible = true
            // Reloads the view's current window each time the module is opened, so returning to it
            // shows fresh data for the same range.
            weekly.loadWindow(weekly.windowStart, weekly.windowEnd)
        } else {
            weeklySummaryView?.isVisible = false
        }

        // The daily card is rebound after the views have switched, tagged with the reason
        // "module_switch".
        if (showDaily) dailyReviewController?.bindLatestCard("module_switch")
    }

    /**
     * Colours and fonts follow the active module. The indicator appears only when more than one
     * module tab is visible; for example, with weekly and starmap hidden, the lone daily tab gets
     * no indicator.
     */
    fun updateModuleTabStyles() {
        val b = binding!!
        val tabs = listOf(
            Triple(b.dailyReviewLabel, b.dailyReviewIndicator, ModuleTab.DAILY_REVIEW),
            Triple(b.weeklySummaryLabel, b.weeklySummaryIndicator, ModuleTab.WEEKLY_SUMMARY),
            Triple(b.tagStarmapLabel, b.tagStarmapIndicator, ModuleTab.TAG_STARMAP),
        )
        // Counts the tab containers by isVisible, so this must run after any visibility change,
        // which is why both visibility updates call it.
        val visibleCount = ModuleTab.entries.count { tag ->
            when (tag) {
                ModuleTab.DAILY_REVIEW -> b.moduleTabDailyReview
                ModuleTab.WEEKLY_SUMMARY -> b.moduleTabWeeklySummary
                ModuleTab.TAG_STARMAP -> b.moduleTabTagStarmap
            }.isVisible
        }
        tabs.forEach { (label, indicator, tag) ->
            val active = tag == currentModuleTab
            label.setTextColor(ContextCompat.getColor(requireContext(), if (active) R.color.secondary else R.color.text_default))
            label.typeface = Typeface.create(if (active) "sans-serif-medium" else "sans-serif", Typeface.NORMAL)
            indicator.visibility = if (active && visibleCount > 1) View.VISIBLE else View.INVISIBLE
        }
    }

    // ── 历史记录 tab（子 fragment） ──────────────────────────────────────

    /** Shows the custom-upload list, e.g. after a file was picked on the Home tab. */
    fun openUploadTab() = switchTab(HistoryTab.CUSTOM_UPLOAD, animate = true)

    /**
     * Out-of-range indices are ignored.
     */
    fun selectTabAt(index: Int) {
        HistoryTab.entries.getOrNull(index)?.let { switchTab(it, animate = true) }
    }

    /**
     * Hides every other child that is already added, then shows the target or adds it under its
     * tag so that a recreated fragment can find it with findFragmentByTag.
     */
    fun showTabFragment(tab: HistoryTab) {
        val targetFragment = fragmentForTab(tab)
        val tx = childFragmentManager.beginTransaction()

        HistoryTab.entries.forEach { other ->
            val f = fragmentForTab(other)
            if (other != tab && f.isAdded) tx.hide(f)
        }

        if (targetFragment.isAdded) {
            tx.show(targetFragment)
        } else {
            val tag = when (tab) {
                HistoryTab.INPUT_METHOD -> FRAGMENT_TAG_INPUT_METHOD
                HistoryTab.SUIJI -> FRAGMENT_TAG_SUIJI
                HistoryTab.CUSTOM_UPLOAD -> FRAGMENT_TAG_CUSTOM_UPLOAD
            }
            tx.add(R.id.fragment_container, targetFragment, tag)
        }
        // The commit is asynchronous, so currentFragment and currentHistoryTab are updated before
        // the hide and show actually take place.
        tx.commitAllowingStateLoss()

        currentFragment = targetFragment
        currentHistoryTab = tab
        // When the target already has a view, its first adapter item is rebound on each show; the
        // first two types check binding first, while the custom upload adapter is reached through
        // a null-safe call.
        when (targetFragment) {
            is InputMethodHistoryFragment -> {
                if (targetFragment.binding != null) {
                    targetFragment.historyAdapter?.notifyItemChanged(0)
                }
            }
            is SelreTraHistoryFragment -> {
                if (targetFragment.binding != null) {
                    targetFragment.adapter.notifyItemChanged(0)
                }
            }
            is CustomUploadHistoryFragment -> {
                targetFragment.adapter?.notifyItemChanged(0)
            }
        }
    }

    /**
     * Maps each tab to its cached child; onViewCreated must assign the fields before this is
     * called.
     */
    fun fragmentForTab(tab: HistoryTab): BaseFragment = when (tab) {
        HistoryTab.INPUT_METHOD -> inputMethodHistoryFragment
        HistoryTab.SUIJI -> selreTraHistoryFragment
        HistoryTab.CUSTOM_UPLOAD -> customUploadHistoryFragment
    }

    fun switchTab(target: HistoryTab, animate: Boolean) {
        // A repeated request for the shown tab only refreshes it. A null currentFragment lets the
        // first call through even for the default tab.
        if (target == currentHistoryTab && currentFragment != null) {
            refreshActiveFragment()
            return
        }
        if (animate) {
            // Measures how far the outgoing list has scrolled: minus the top of item 0 when it is
            // laid out, otherwise the list's computed scroll offset, and never below 0. For
            // example, item 0 at top -120 px gives 120.
            currentFragment?.let { fragment ->
                savedScrollOffset = when (fragment) {
                    is InputMethodHistoryFragment -> {
                        fragment.binding?.let { b ->
                            val rv = b.recyclerView
                            val firstVh = rv.findViewHolderForAdapterPosition(0)
                            firstVh?.itemView?.let { -it.top }?.coerceAtLeast(0)
                                ?: rv.computeVerticalScrollOffset().coerceAtLeast(0)
                        } ?: 0
                    }
                    is SelreTraHistoryFragment -> {
                        fragment.binding?.let { b ->
                            val rv = b.recyclerView
                            val firstVh = rv.findViewHolderForAdapterPosition(0)
                            firstVh?.itemView?.let { -it.top }?.coerceAtLeast(0)
                                ?: rv.computeVerticalScrollOffset().coerceAtLeast(0)
                        } ?: 0
                    }
                    is CustomUploadHistoryFragment -> {
                        fragment.recyclerView?.let { rv ->
                            val firstVh = rv.findViewHolderForAdapterPosition(0)
                            firstVh?.itemView?.let { -it.top }?.coerceAtLeast(0)
                                ?: rv.computeVerticalScrollOffset().coerceAtLeast(0)
                        } ?: 0
                    }
                    else -> savedScrollOffset
                }
            }
        }
        // Closes the event while currentHistoryTab still names the old tab.
        trackTabClose()
        if (animate) {
            val targetFragment = fragmentForTab(target)
            val offset = savedScrollOffset
            // Positions the incoming list before it is shown, with item 0 at minus the saved
            // offset; with 120 px, item 0 starts 120 px above the top, like the outgoing list. A
            // target without a view is skipped.
            when (targetFragment) {
                is InputMethodHistoryFragment -> {
                    targetFragment.binding?.recyclerView?.let { rv ->
                        (rv.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, -offset.coerceAtLeast(0))
                    }
                }
                is SelreTraHistoryFragment -> {
                    targetFragment.binding?.recyclerView?.let { rv ->
                        (rv.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, -offset.coerceAtLeast(0))
                    }
                }
                is CustomUploadHistoryFragment -> {
                    targetFragment.recyclerView?.let { rv ->
                        (rv.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, -offset.coerceAtLeast(0))
                    }
                }
            }
        }
        showTabFragment(target)
        // tab_show goes out only when this fragment is visible; otherwise onHiddenChanged sends it
        // later.
        if (!isHidden) trackTabShow()
    }

    fun showCustomUploadTab() {
        // Without a view, the request is parked in pendingTab and applied by onViewCreated; with a
        // view, the tab switches without scroll carry-over.
        if (binding == null) {
            pendingTab = HistoryTab.CUSTOM_UPLOAD
            return
        }
        switchTab(HistoryTab.CUSTOM_UPLOAD, animate = false)
    }

    fun showSuijiTab() {
        // Uses the same deferral as showCustomUploadTab.
        if (binding == null) {
            pendingTab = HistoryTab.SUIJI
            return
        }
        switchTab(HistoryTab.SUIJI, animate = false)
    }

    fun refreshActiveFragment() {
        // The input method list refreshes on every call, the SUIJI list loads its first page only
        // until pageState reports it loaded, and custom upload needs nothing here; children not
        // yet added are skipped.
        when (currentHistoryTab) {
            HistoryTab.INPUT_METHOD -> if (inputMethodHistoryFragment.isAdded) {
                inputMethodHistoryFragment.refreshHistory()
            }
            HistoryTab.SUIJI -> if (selreTraHistoryFragment.isAdded) {
                if (!selreTraHistoryFragment.pageState.loaded) {
                    selreTraHistoryFragment.loadRecords(append = false)
                }
            }
            HistoryTab.CUSTOM_UPLOAD -> Unit
        }
    }

    fun updateStarmapTabVisibility(reason: String) {
        val tagCloud = DailyReviewApi.queryTagCloud()
        val tagCount = tagCloud.size
        // One tag is enough to show the starmap tab. Only a change from the cached value touches
        // the view, logs, and may switch the module back to daily.
        val newVisible = tagCount >= 1
        if (newVisible != starmapTabVisible) {
            val oldVisible = starmapTabVisible
            starmapTabVisible = newVisible
            Logger.i("HistoryFragment", "starmap tab visibility from=$oldVisible to=$newVisible reason=$reason tagCount=$tagCount")
            binding!!.moduleTabTagStarmap.isVisible = newVisible
            updateModuleTabStyles()
            // If current tab was starmap and we're hiding it, switch to daily
            if (!newVisible && currentModuleTab == ModuleTab.TAG_STARMAP) {
                switchModule(ModuleTab.DAILY_REVIEW)
            }
        }
    }

    /**
     * Shows an empty TextView in the text_on_primary_variant colour; the padding values are raw
     * pixels, not dp.
     */
    class PlaceholderFragment : androidx.fragment.app.Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            return TextView(requireContext()).apply {
                text = null
                textSize = 18f
                setTextColor(resources.getColor(R.color.text_on_primary_variant, null))
                setPadding(48, 96, 48, 48)
            }
        }
    }

    private companion object {
        const val KEY_CURRENT_TAB = "current_tab"
        const val KEY_PENDING_RETENTION_POLICY = "pending_retention_policy"
        const val REQUEST_RETENTION_CONFIRM = "request_retention_confirm"
        /**
         * These tags identify the child fragments across recreation; a child restored under a
         * different tag is not found and is removed as orphaned in onViewCreated.
         */
        const val FRAGMENT_TAG_INPUT_METHOD = "history_child_input_method"
        const val FRAGMENT_TAG_SUIJI = "history_child_suiji"
        const val FRAGMENT_TAG_CUSTOM_UPLOAD = "history_child_custom_upload"
    }
}
