/*
 * Runs a two-tab screen: a hotword tab that shows one hotword list through three grid lists (all,
 * automatic, manual), and a style tab of preset and custom dictation styles whose lock state comes
 * from EquityEngine. refreshView is debounced and skipped during multi-select; it calls
 * loadHotwords, which hands off to a suspend loader in the view lifecycle scope. rebuildAdapters,
 * showState and updateListVisibility then switch between loading, list, empty and error views. The
 * shared state is binding, the `adapter` alias for the current filter, and the quota fields that
 * decide the add button and hint bubble. Requests that arrive before the view exists are stored in
 * pending fields and replayed in onViewCreated.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.R
import android.content.Context
import android.content.IntentFilter
import android.graphics.Paint
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.view.doOnLayout
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.CoCreationManager
import com.velriria.funaudio.cosyvoice.DictationStyleManager
import com.velriria.funaudio.cosyvoice.HotwordManager
import com.velriria.funaudio.cosyvoice.HotwordStatusText
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.VoiceInputManager
import com.velriria.funaudio.cosyvoice.equity.EquityEngine
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.EdgeToEdgeHelper
import com.velriria.funaudio.cosyvoice.ui.adapters.SkillStylePreset
import com.velriria.funaudio.cosyvoice.ui.widgets.PopupMenuAnchor
import com.velriria.funaudio.cosyvoice.ui.widgets.PopupMenuItem
import com.velriria.funaudio.cosyvoice.ui.widgets.PopupMenuPanel
import com.velriria.funaudio.cosyvoice.databinding.FragmentHotWordsV2Binding
import kotlinx.coroutines.launch
import app.ui.lists.DictationStyleAdapter
import lists.EmptyResult
import app.ui.lists.ErrorResult
import app.ui.lists.HotWordAdapter
import app.ui.lists.HotWordItem
import lists.LoadingResult
import app.ui.lists.SkillStyleAdapter
import app.ui.lists.SuccessResult
import app.login.receivers.LoginEventReceiver
import results.HomeContentResult

/**
 * 热词页面：热词/风格两个 Tab。
 */
class HotWordsFragment : BaseFragment() {

    /**
     * Non-null only between onCreateView and onDestroyView. Helpers that dereference it with !!
     * must only run while the view exists, while lifecycle callbacks and coroutine continuations
     * check it for null first.
     */
    var binding: FragmentHotWordsV2Binding? = null
    var hintDismissed = false
    var styleEquityLoaded = false
    /** 提示气泡是否处于显示周期内 */
    var hintVisible = false
    /** 提示气泡显示 7 秒后执行 */
    val hideHintRunnable = FragmentDispatchRunnable(this, 1)

    /**
     * Each source filter has its own adapter and RecyclerView. Switching filters therefore only
     * changes which list is visible and does not re-submit data. rebuildAdapters fills all three
     * adapters from allHotwords.
     */
    lateinit var adapterAll: HotWordAdapter
    lateinit var adapterAuto: HotWordAdapter
    lateinit var adapterManual: HotWordAdapter
    /**
     * Alias for whichever of the three adapters matches sourceFilter. Multi-select, the selection
     * count and back handling all read it, so it must be reassigned through currentAdapter
     * whenever sourceFilter changes. Being lateinit, it can only be used after onViewCreated has
     * assigned it.
     */
    lateinit var adapter: HotWordAdapter
    /**
     * Unfiltered list. The auto and manual adapters are derived from it by the type field, where
     * any value other than "automatic" counts as manual.
     */
    val allHotwords = ArrayList<HotWordItem>()

    /**
     * Starts at ALL. A back press first resets it to ALL, before it leaves multi-select or the
     * page.
     */
    var sourceFilter = SourceFilter.ALL
    /**
     * Manual quota. Once used reaches limit, the add button starts the share flow instead of the
     * input dialog, or only shows a toast when maxLimitReached is set. While it is null, the
     * dialog opens normally.
     */
    var hotwordQuota: HotwordManager.HotwordQuota? = null
    /**
     * Only the maxLimitReached flag of this quota is read in this class, combined with the manual
     * one in isQuotaFull.
     */
    var autoHotwordQuota: HotwordManager.HotwordQuota? = null
    var styleAdapter: SkillStyleAdapter? = null
    var customStyleAdapter: DictationStyleAdapter? = null
    /**
     * Set when the first server request for custom styles is issued. Later loadCustomStyles calls
     * only show the cached DictationStyleManager list.
     */
    var customStylesLoaded = false
    /** 是否有分享流程正在进行，避免重复触发 */
    var equityShareInProgress = false

    /** 当前的风格解锁状态；获取失败时保持 null，按"未解锁"处理非免费风格 */
    var styleUnlocks: Map<String, Boolean>? = null
    /** 是否有风格解锁请求正在进行，避免按钮被快速重复点击 */
    var unlockInProgress = false
    /** 等待解锁状态就绪后自动继续解锁的目标风格 id */
    var pendingUnlockStyleId: String? = null
    /** 视图尚未就绪时暂存"打开自动热词并分享"的请求 */
    var pendingAutoTabOpen = false
    /** 外部请求切换 tab 时暂存（true=风格 Tab, false=热词 Tab），延迟到 onViewCreated 执行 */
    var pendingStyleTab: Boolean? = null
    /** 上次刷新热词列表的时间戳，用于防抖 */
    var lastRefreshTime = 0L

    /** 热词来源过滤：全部/自动热词/手动热词 */
    enum class SourceFilter { ALL, AUTO, MANUAL }

    override fun getPageName() = "hot_words"

    /**
     * Registered on the tutorial preferences in onViewCreated right after styleAdapter is created.
     * That is why onDestroyView treats a non-null styleAdapter as the sign that it must unregister
     * this listener.
     */
    val preferenceListener = PreferenceChangeListener(this, 0)

    /** 自动热词列表变更广播接收器 */
    val hotwordBroadcastReceiver = LoginEventReceiver(3, this)


    /**
     * 退出多选状态：清除选中状态、隐藏操作栏并刷新Item。
     */
    fun exitMultiSelect() {
        // Returns early when there is nothing to clear. Callers such as switchTab and
        // setSourceFilter can therefore call it unconditionally without forcing a full rebind.
        if (!adapter.selectionMode && adapter.selectedIds.isEmpty()) return
        Logger.d("HotWordsFragment", "exitMultiSelect")
        adapter.selectionMode = false
        adapter.selectedIds.clear()
        // A full rebind is used because every visible item may have to drop its selection marking.
        adapter.notifyDataSetChanged()
        val b = binding!!
        b.submenuCloseButton.visibility = View.GONE
        b.selectionCountText.visibility = View.GONE
        b.multiSelectBar.visibility = View.GONE
        // 仅在热词 Tab 内（非风格面板）才恢复筛选栏和提示横幅
        if (b.stylePanel.visibility != View.VISIBLE) {
            // Restored only while the style panel is hidden. On the style tab, switchTab keeps the
            // filter bar, banner and add button hidden instead.
            b.sourceFilterBar.visibility = View.VISIBLE
            // 提示横幅：用户关闭过则保持隐藏
            val dismissed = requireContext()
                .getSharedPreferences("hotwords_page", Context.MODE_PRIVATE)
                .getBoolean("hotwords_hint_banner_dismissed", false)
            // The dismissal flag is read from the "hotwords_page" preferences file, the same one
            // switchTab reads, so once the flag is set the banner stays hidden.
            b.hintBanner.visibility = if (dismissed) View.GONE else View.VISIBLE
            updateHintBanner()
            updateAddButton()
        }
        b.multiSelectCancelButton.isEnabled = true
    }

    /**
     * 根据当前Tab，获取对应的 adapter 实例
     */
    fun currentAdapter(): HotWordAdapter = when (sourceFilter) {
        SourceFilter.ALL -> adapterAll
        SourceFilter.AUTO -> adapterAuto
        SourceFilter.MANUAL -> adapterManual
    }

    /**
     * 按来源重新拆分热词列表到各 Tab 的 adapter，不执行网络请求。
     */
    fun rebuildAdapters() {
        // toList passes a new list, so the ALL adapter is not handed the mutable allHotwords
        // instance itself.
        adapterAll.updateItems(allHotwords.toList())
        // Example: items typed automatic, manual and automatic give the auto adapter two items and
        // the manual adapter one. Any type other than "automatic", including an empty one, lands
        // in the manual adapter.
        adapterAuto.updateItems(allHotwords.filter { it.type == "automatic" })
        adapterManual.updateItems(allHotwords.filter { it.type != "automatic" })
    }

    /**
     * 热词变更后的UI刷新：重建各 Tab adapter，再显示列表或空态。
     */
    fun refreshAfterChange() {
        // Emptiness is judged on the current filter's adapter, not on allHotwords. With only
        // automatic hotwords and the MANUAL filter selected, the empty state is still shown.
        rebuildAdapters()
        if (currentAdapter().items.isEmpty()) {
            showState(EmptyResult)
        } else {
            // showState never reads this payload; only the SuccessResult type decides which views
            // appear.
            showState(SuccessResult(allHotwords.toList()))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        val binding = FragmentHotWordsV2Binding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // 清理延迟任务，避免访问已销毁的binding
        binding?.root?.removeCallbacks(hideHintRunnable)
        // 注销广播接收器，防止泄漏
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(hotwordBroadcastReceiver)
        // A non-null styleAdapter means onViewCreated reached the point where the preference
        // listener was registered.
        if (styleAdapter != null) {
            AppPreferences.getTutorialPrefs(requireContext()).unregisterOnSharedPreferenceChangeListener(preferenceListener)
        }
        // Cleared last, so the cleanup above can still reach the root view to remove the pending
        // hint runnable.
        binding = null
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // When the fragment is hidden, the hint timer stops and any selection is dropped. When it
        // is shown again, the reload below runs only if the view still exists.
        if (hidden) {
            cancelHintBanner()
            // 离开热词Tab时退出多选状态
            exitMultiSelect()
            return
        }
        if (binding == null) {
            return
        }
        // refreshView is debounced, so a show that follows onResume within 500 ms does not start a
        // second hotword load.
        refreshView()
        scheduleHintBanner()
        // 刷新自定义风格列表
        loadCustomStyles()
        // 刷新风格解锁状态
        loadStyleEquity()
    }

    override fun onResume() {
        super.onResume()
        Logger.d("HotWordsFragment", "onResume: refresh HotWordsFragment data")
        // onResume can run while binding is null, and every step below needs the view.
        if (binding == null) {
            // 视图尚未创建，跳过所有UI操作
            return
        }
        refreshView()
        // The hint bubble is only scheduled while the fragment is visible. A hidden fragment
        // schedules it later in onHiddenChanged.
        if (!isHidden) {
            scheduleHintBanner()
        }
        // Both style adapters are refreshed before the new equity snapshot arrives.
        // applyStyleEquitySnapshot refreshes them again if it has to reset a locked style.
        styleAdapter?.refreshSelection()
        customStyleAdapter?.refreshIfChanged()
        // 刷新自定义风格列表
        loadCustomStyles()
        // 刷新风格解锁状态
        loadStyleEquity()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding!!
        // Each scrolling container gets system bar padding on its own, because only one of them is
        // visible at a time.
        EdgeToEdgeHelper.addSystemBarsPadding(b.listAll)
        EdgeToEdgeHelper.addSystemBarsPadding(b.listAuto)
        EdgeToEdgeHelper.addSystemBarsPadding(b.listManual)
        EdgeToEdgeHelper.addSystemBarsPadding(b.stylePanel)
        EdgeToEdgeHelper.addSystemBarsPadding(b.emptyState)
        // The multi-select bar gets a bottom margin rather than padding, which moves the whole bar
        // above the navigation bar.
        EdgeToEdgeHelper.addNavigationBarBottomMargin(b.multiSelectBar)
        // 热词/风格 Tab 切换
        b.tabHotwords.setOnClickListener { switchTab(false) }
        // The style tab is made visible here. switchTab counts visible tabs to decide whether the
        // indicator is shown at all.
        b.tabStyles.visibility = View.VISIBLE
        b.tabStyles.setOnClickListener { switchTab(true) }
        b.deleteSelectedButton.setOnClickListener(HotWordsClickListener(this, 8))
        // 多选操作栏：取消
        b.multiSelectCancelButton.setOnClickListener { exitMultiSelect() }
        b.emptyActionButton.setOnClickListener(HotWordsClickListener(this, 10))
        b.submenuCloseButton.setOnClickListener(HotWordsClickListener(this, 11))
        // 来源筛选（全部/自动/手动）
        b.chipAll.setOnClickListener { setSourceFilter(SourceFilter.ALL) }
        b.chipAuto.setOnClickListener { setSourceFilter(SourceFilter.AUTO) }
        b.chipManual.setOnClickListener { setSourceFilter(SourceFilter.MANUAL) }
        updateSourceChips()
        b.submenuButton.setOnClickListener(HotWordsClickListener(this, 12))
        b.addHintTip.setOnClickListener(HotWordsClickListener(this, 13))
        // 新增按钮
        b.addButton.setOnClickListener { onAddHotWordClicked() }
        Logger.d("HotWordsFragment", "setupHotWordsList: initialize hotword list interactions (V2 grid, 3 independent lists)")
        // 三个独立Adapter：每个Tab维护独立adapter实例
        adapterAll = createHotwordAdapter(showAutoMarks = true)
        // Only the ALL list marks automatic entries. The auto list holds only automatic items and
        // the manual list none, so marking them there would add nothing.
        adapterAuto = createHotwordAdapter(showAutoMarks = false)
        adapterManual = createHotwordAdapter(showAutoMarks = false)
        // 默认显示全部Tab
        adapter = adapterAll
        // The adapters must exist before the switchTab call below, because switchTab calls
        // exitMultiSelect, which reads adapter.
        setupRecycler(b.listAll, adapterAll)
        setupRecycler(b.listAuto, adapterAuto)
        setupRecycler(b.listManual, adapterManual)
        b.retryText.setOnClickListener { refreshView() }
        b.autoShareText.setOnClickListener { openAutoTabAndShare() }
        // 根据待处理的外部请求设置初始 tab，默认风格
        val initialStyleTab = pendingStyleTab
        // Cleared before use so the stored request is applied only once. Without a request, the
        // page opens on the style tab.
        pendingStyleTab = null
        switchTab(initialStyleTab ?: true)
        // Built after switchTab, so the loadCustomStyles call inside that switchTab returns early
        // while customStyleAdapter is still null. The onResume that follows loads the custom
        // styles.
        styleAdapter = SkillStyleAdapter(
            SkillStylePreset.entries,
            ProviderCallback(this, 0),
            HotWordsStyleAction(this, 0),
            HotWordsStyleAction(this, 1),
            HotWordsStyleAction(this, 2)
        )
        b.styleList.layoutManager = LinearLayoutManager(requireContext())
        b.styleList.adapter = styleAdapter
        AppPreferences.getTutorialPrefs(requireContext()).registerOnSharedPreferenceChangeListener(preferenceListener)
        customStyleAdapter = DictationStyleAdapter(
            ProviderCallback(this, 1),
            HotWordsStyleAction(this, 3),
            StyleMenuAction(this, 0)
        )

        b.customStyleList.layoutManager = LinearLayoutManager(requireContext())
        b.customStyleList.adapter = customStyleAdapter
        b.addStyleButton.setOnClickListener(HotWordsClickListener(this, 3))
        b.customStyleActionText.setOnClickListener(HotWordsClickListener(this, 4))
        // First hotword load. lastRefreshTime makes an onResume arriving within 500 ms skip its
        // own load.
        refreshView()

        // 监听自动热词列表变更广播
        val broadcastManager = LocalBroadcastManager.getInstance(requireContext())
        val filter = IntentFilter("com.velriria.funaudio.cosyvoice.AUTO_HOTWORD_LIST_CHANGED")
        // Registered on every view creation and unregistered in onDestroyView, so the receiver
        // follows the view's lifecycle, not the fragment's.
        broadcastManager.registerReceiver(hotwordBroadcastReceiver, filter)
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back presses go in this order: a filter other than ALL returns to ALL first,
                // then multi-select is exited, and only after that is the press passed on.
                if (sourceFilter != SourceFilter.ALL) {
                    setSourceFilter(SourceFilter.ALL)
                } else if (adapter.selectionMode) {
                    exitMultiSelect()
                } else {
                    // The callback disables itself before re-dispatching, because an enabled
                    // callback would receive the dispatched press again. Nothing in this class
                    // enables it again for the rest of this view's life.
                    isEnabled = false
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                }
            }
        })

        // Replays an openAutoTabAndShare request that arrived before the view existed. It runs
        // last, once all listeners and adapters are set up.
        if (pendingAutoTabOpen) {
            openAutoTabAndShare()
        }
    }

    /**
     * 加载热词列表；已有数据时静默刷新，不显示加载态
     */
    fun loadHotwords() {
        // A first load shows the spinner. A reload keeps the current lists on screen while the
        // loader runs.
        val hasExistingData = allHotwords.isNotEmpty()
        if (!hasExistingData) {
            showState(LoadingResult)
        } else {
            Logger.d("HotWordsFragment", "loadHotwords: silent refresh, keep ${allHotwords.size} existing items visible")
        }
        // Launched in the view lifecycle scope, so the loader is cancelled if the view is
        // destroyed before it finishes.
        viewLifecycleOwner.lifecycleScope.launch { loadHotwords(this@HotWordsFragment, hasExistingData) }
    }

    /**
     * 刷新列表和额度。
     */
    fun refreshView() {
        // 多选状态下不刷新视图，避免清除用户当前的选择状态
        if (adapter.selectionMode) {
            // Skipping during selection keeps selectedIds matched to the displayed items.
            // Refreshing resumes with the first call after selection ends.
            Logger.d("HotWordsFragment", "refreshView: skipped (multi-select mode)")
            return
        }
        // 防抖：500ms 内多次调用时跳过
        val now = System.currentTimeMillis()
        // Example: calls at 1000 ms and 1400 ms load once, and a call at 1600 ms loads again
        // because 600 ≥ 500. A skipped call does not move lastRefreshTime.
        if (now - lastRefreshTime < 500) {
            Logger.d("HotWordsFragment", "refreshView: skipped (debounce)")
            return
        }
        lastRefreshTime = now
        loadHotwords()
    }

    /**
     * 外部请求切换 tab。
     * 若视图尚未初始化则暂存，等 onViewCreated 执行时再处理。
     */
    fun requestTabSwitch(isStyleTab: Boolean) {
        // adapter is checked as well as binding, because switchTab reads adapter through
        // exitMultiSelect. binding exists from onCreateView, but the adapters are only built
        // later, in onViewCreated.
        if (binding != null && (::adapter.isInitialized)) {
            pendingStyleTab = null
            switchTab(isStyleTab)
        } else {
            // Only the latest request is kept; onViewCreated consumes it and clears it.
            pendingStyleTab = isStyleTab
            Logger.i("HotWordsFragment", "requestTabSwitch: view not ready, defer styleTab=$isStyleTab")
        }
    }

    /**
     * 切到热词 Tab 的自动热词筛选并触发分享流程；视图未就绪时暂存到 onViewCreated。
     */
    fun openAutoTabAndShare() {
        if (binding == null) {
            // Replayed at the end of onViewCreated.
            pendingAutoTabOpen = true
            Logger.i("HotWordsFragment", "openAutoTabAndShare: view not ready, defer to onViewCreated")
            return
        }
        pendingAutoTabOpen = false
        switchTab(isStyleTab = false)
        // Sets the filter directly instead of calling setSourceFilter, so no filter-click event is
        // tracked. switchTab has already exited multi-select.
        if (sourceFilter != SourceFilter.AUTO) {
            sourceFilter = SourceFilter.AUTO
            updateSourceChips()
            adapter = currentAdapter()
            updateListVisibility()
        }
        Logger.i("HotWordsFragment", "openAutoTabAndShare: auto chip selected, trigger equity share")
        // The share starts even when AUTO was already selected. performEquityShare drops it while
        // an earlier share is still marked in progress.
        performEquityShare("hotword_auto")
    }


    /**
     * 切换来源筛选（全部/自动/手动），各 Adapter 实例保留，仅切换当前 adapter。
     */
    @JvmName("selectSourceFilter")
    fun setSourceFilter(filter: SourceFilter) {
        if (filter != sourceFilter) {
            // 各Adapter独立，切换前退出多选模式
            exitMultiSelect()
            sourceFilter = filter
            updateSourceChips()
            adapter = currentAdapter()
            updateListVisibility()
            // 上报筛选切换
            val path = filter.name.lowercase()
            // The event position is built from the lowercase enum name; for example, MANUAL gives
            // hot_words_filter_manual.
            Stat.track("click", 110, mapOf("position" to "hot_words_filter_$path"), Stat.Priority.LOW)
        }
    }

    /**
     * 更新来源筛选按钮样式
     */
    fun updateSourceChips() {
        val b = binding!!
        val pairs = listOf(
            b.chipAll to SourceFilter.ALL,
            b.chipAuto to SourceFilter.AUTO,
            b.chipManual to SourceFilter.MANUAL
        )
        pairs.forEach { (chip, filter) ->
            val checked = filter == sourceFilter
            // Resource id 0 removes the background, so only the selected chip keeps the checked
            // drawable.
            chip.setBackgroundResource(if (checked) R.drawable.hotwords_chip_checked_bg else 0)
            chip.setTextColor(ContextCompat.getColor(requireContext(), if (checked) R.color.hotwords_text_primary else R.color.hotwords_text_secondary))
        }
    }

    /**
     * 将 HotWordAdapter 配置到指定的 RecyclerView 上。
     */
    fun setupRecycler(recycler: RecyclerView, adapter: HotWordAdapter) {
        val context = requireContext()
        val spanCount = 2
        // 热词使用两列网格排布
        val layoutManager = GridLayoutManager(context, spanCount)
        recycler.layoutManager = layoutManager
        recycler.adapter = adapter
        recycler.itemAnimator = null
        // 热词芯片间距 8dp
        val spacingPx = (8 * resources.displayMetrics.density).toInt()
        // spacingPx is 8 dp converted to pixels and truncated by toInt; for example, a density of
        // 2.0 gives 16 px.
        recycler.addItemDecoration(SpacingItemDecoration(spacingPx))
    }

    /**
     * All three adapters share the same callbacks and differ only in whether automatic entries are
     * marked.
     */
    fun createHotwordAdapter(showAutoMarks: Boolean): HotWordAdapter =
        HotWordAdapter(StyleMenuAction(this, 1), HotWordMoreMenuAction(this, 0), HotWordMoreMenuAction(this, 1), showAutoMarks)

    /** 处理"新增热词"按钮点击；手动额度已满时提示或打开分享面板 */
    fun onAddHotWordClicked() {
        Stat.track("click", 110, mapOf("position" to "hot_words_add_tap"), Stat.Priority.LOW)
        val local = hotwordQuota
        // Full means used ≥ limit, for example 20 of 20. With maxLimitReached set, only a toast is
        // shown. Otherwise the equity share flow for scene hotword_manual starts in place of the
        // input dialog.
        if (local != null && local.used >= local.limit) {
            if (local.maxLimitReached) {
                Logger.i("HotWordsFragment", "showAddHotWordDialog: quota full and hard cap reached, toast only")
                showQuotaFullToast(local.limit)
                return
            }
            Logger.i("HotWordsFragment", "showAddHotWordDialog: manual quota full, open share panel directly")
            performEquityShare("hotword_manual")
            return
        }
        // The words returned by the dialog are converted to an array for runAddHotwords.
        HotWordInputDialogFragment(HotWordAction.ResetState, { words -> runAddHotwords(words.toTypedArray()) })
            .show(parentFragmentManager, "add_hot_word")
    }

    /** 点击热词弹出编辑弹窗 */
    fun showEditHotWordDialog(hotword: HotWordItem) {
        // The dialog starts in edit mode with the current word, and its result goes to a
        // HotWordEditCallback bound to this item.
        HotWordInputDialogFragment(HotWordAction.WordEditAction(hotword.word), null, HotWordEditCallback(this, hotword))
            .show(parentFragmentManager, "edit_hot_word")
    }

    /**
     * 弹出热词操作菜单（两项）。
     */
    fun showHotWordContextMenu(hotword: HotWordItem, anchor: View) {
        Logger.d("HotWordsFragment", "showHotWordContextMenu: word=${hotword.word}")
        val menuItems = listOf(
            PopupMenuItem(
                iconRes = R.drawable.ic_edit,
                title = getString(R.string.hotword_menu_edit),
                onClick = HotWordDeleteAction(this, hotword, 0)
            ),
            PopupMenuItem(
                iconRes = R.drawable.ic_delete,
                title = getString(R.string.hotword_menu_delete),
                onClick = HotWordDeleteAction(this, hotword, 1)
            )
        )
        val popup = PopupMenuPanel(requireContext(), menuItems, viewLifecycleOwner)
        // 弹在元素下方 + 对齐元素中心
        popup.show(anchor, PopupMenuAnchor.BELOW_MID_CENTER, resources.getDimensionPixelSize(R.dimen.hotwords_popup_offset))
    }

    /** 额度达到上限时的提示 */
    fun showQuotaFullToast(limit: Int) {
        // The limit is passed as the format argument of the quota-full string.
        ToastUtils.showMessage(requireContext(), getString(R.string.hotwords_quota_full, limit))
    }

    /**
     * 触发额度分享流程，进行中时忽略重复调用。
     */
    fun performEquityShare(scene: String) {
        // The flag is raised before the coroutine is launched, so repeated taps are dropped until
        // the flag is lowered again.
        if (equityShareInProgress) return
        equityShareInProgress = true
        viewLifecycleOwner.lifecycleScope.launch { fetchAndShareEquity(scene) }
    }

    /** 更新多选计数文案，数字部分单独着色 */
    fun updateSelectionCount() {
        val count = adapter.selectedIds.size
        val text = getString(R.string.hotwords_selection_count, count)
        val spannable = SpannableString(text)
        val numberStr = count.toString()
        // indexOf finds the first place where the count's digits appear in the formatted text, for
        // example "3" in a count of 3. If the localized text does not contain them, no span is
        // added and the text appears uncoloured.
        val start = text.indexOf(numberStr)
        if (start >= 0) {
            val blue = ContextCompat.getColor(requireContext(), R.color.hotwords_selection_count_number)
            spannable.setSpan(
                ForegroundColorSpan(blue),
                start,
                start + numberStr.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        binding!!.selectionCountText.text = spannable
    }

    /**
     * 按当前 adapter 的数据量切换列表/空态；加载中或错误态时不处理。
     */
    fun updateListVisibility() {
        // Does nothing while loading or error views are shown, so a filter switch does not hide
        // them. Returns quietly when the view is gone.
        val b = binding ?: return
        if (b.loadingProgress.visibility == View.VISIBLE || b.errorState.visibility == View.VISIBLE) return
        if (currentAdapter().items.isEmpty()) {
            updateFilterIndicators(show = false)
            b.listContainer.visibility = View.GONE
            // INVISIBLE rather than GONE hides the empty-state action on the AUTO filter while
            // keeping its space in the layout.
            b.emptyActionButton.visibility = if (sourceFilter == SourceFilter.AUTO) View.INVISIBLE else View.VISIBLE
            b.emptyState.visibility = View.VISIBLE
        } else {
            b.emptyState.visibility = View.GONE
            b.listContainer.visibility = View.VISIBLE
            updateFilterIndicators(show = true)
        }
    }

    /**
     * 只显示当前筛选对应的列表。
     */
    fun updateFilterIndicators(show: Boolean) {
        val b = binding!!
        // When show is true exactly one list is visible, the one matching sourceFilter. When it is
        // false, none are.
        b.listAll.visibility = if (show && sourceFilter == SourceFilter.ALL) View.VISIBLE else View.GONE
        b.listAuto.visibility = if (show && sourceFilter == SourceFilter.AUTO) View.VISIBLE else View.GONE
        b.listManual.visibility = if (show && sourceFilter == SourceFilter.MANUAL) View.VISIBLE else View.GONE
    }

    fun showState(state: HomeContentResult) {
        // Every state view is reset first, so exactly one of loading, list, empty and error is
        // visible afterwards.
        updateFilterIndicators(show = false)
        val b = binding!!
        b.listContainer.visibility = View.GONE
        b.loadingProgress.visibility = View.GONE
        b.emptyState.visibility = View.GONE
        b.errorState.visibility = View.GONE
        when (state) {
            is LoadingResult -> b.loadingProgress.visibility = View.VISIBLE
            is SuccessResult<*> -> {
                b.listContainer.visibility = View.VISIBLE
                updateFilterIndicators(show = true)
            }
            is EmptyResult -> {
                // Same rule as updateListVisibility: the action is hidden, but keeps its space, on
                // the AUTO filter.
                b.emptyActionButton.visibility = if (sourceFilter == SourceFilter.AUTO) View.INVISIBLE else View.VISIBLE
                b.emptyState.visibility = View.VISIBLE
            }
            is ErrorResult -> b.errorState.visibility = View.VISIBLE
        }
    }

    /**
     * 点击未解锁风格时启动解锁流程，进行中时忽略重复点击。
     */
    fun onStyleUnlockClicked(preset: SkillStylePreset) {
        // The same guard pattern as performEquityShare: the flag is set before the coroutine
        // starts.
        if (unlockInProgress) return
        unlockInProgress = true
        viewLifecycleOwner.lifecycleScope.launch { handleStyleUnlock(preset) }
    }

    /** 获取当前各风格解锁状态 */
    fun loadStyleEquity() {
        // Each call starts its own fetch in the view lifecycle scope, so the fetch is cancelled
        // together with the view.
        viewLifecycleOwner.lifecycleScope.launch { applyStyleEquitySnapshot() }
    }

    /**
     * 拉取风格解锁状态并应用：已选风格被锁定时重置为标准润色，随后刷新风格列表并处理待续的解锁。
     */
    suspend fun applyStyleEquitySnapshot() {
        // Both server calls finish before binding is checked, because the view can be destroyed
        // while they are suspended.
        val unlocks = EquityEngine.getStyleUnlocks()
        EquityEngine.getStyleQuotaRemaining()
        if (binding == null) return
        // Stored even when null. A failed fetch therefore replaces earlier unlocks, and every
        // non-free style is then treated as locked.
        styleUnlocks = unlocks
        if (unlocks == null) {
            Logger.i("HotWordsFragment", "loadStyleEquity: styleUnlocks not loaded, fail-closed for non-free styles")
        } else {
            val preset = getSelectedPreset()
            // STANDARD is excluded because it is the fallback that a locked selection is reset to.
            if (preset != null && preset != SkillStylePreset.STANDARD &&
                SkillStylePreset.isPresetLocked(preset, styleUnlocks, true)
            ) {
                Logger.i(
                    "HotWordsFragment",
                    "revalidateSelectedStyle: selected preset locked by server, reset to standard preset=" + preset.id
                )
                val context = requireContext()
                // The fallback stores output mode POLISH with level STANDARD and no style. It then
                // clears level and style on VoiceInputManager with empty strings, so the engine
                // matches the stored preferences.
                AppPreferences.setOutputMode(context, AppPreferences.OutputMode.POLISH)
                AppPreferences.setPolishLevel(context, AppPreferences.PolishLevel.STANDARD)
                AppPreferences.setPolishStyle(context, null)
                VoiceInputManager.setPolishLevel("")
                VoiceInputManager.setPolishStyle("")
                Logger.i("DictationStyleManager", "resetToStandardPolish: forced polish+standard, core synced")
                styleAdapter?.refreshSelection()
                customStyleAdapter?.refreshIfChanged()
            }
        }
        // Rebinds every style row against the newly stored styleUnlocks.
        styleAdapter?.notifyDataSetChanged()
        // Runs last, so a deferred unlock sees the snapshot that was just stored.
        consumePendingUnlock()
    }

    /**
     * 解锁状态就绪后，对暂存的目标风格只消费一次；仍未解锁时继续解锁流程。
     */
    fun consumePendingUnlock() {
        val startId = pendingUnlockStyleId ?: return
        if (styleUnlocks == null) {
            // 解锁状态未就绪，保持 pending，等下一次 loadStyleEquity
            Logger.i("HotWordsFragment", "consumePendingUnlock: unlocks not ready, defer targetId=$startId")
            return
        }
        // Cleared before the checks below, so an unknown or already unlocked id is dropped after a
        // single attempt.
        pendingUnlockStyleId = null
        val preset = SkillStylePreset.entries.firstOrNull { it.id == startId }
        if (preset == null) {
            Logger.i("HotWordsFragment", "consumePendingUnlock: unknown styleId=$startId, discard")
            return
        }
        if (!SkillStylePreset.isPresetLocked(preset, styleUnlocks, false)) {
            Logger.i("HotWordsFragment", "consumePendingUnlock: styleId=$startId already unlocked, discard")
            return
        }
        Logger.i("HotWordsFragment", "consumePendingUnlock: auto-continue unlock styleId=$startId")
        // Passes through the same in-progress guard as a user tap.
        onStyleUnlockClicked(preset)
    }

    /** 当前输出模式对应的风格预设 */
    fun getSelectedPreset(): SkillStylePreset? {
        val context = requireContext()
        // 按输出模式的声明序号映射到预设
        return when (AppPreferences.getOutputMode(context).ordinal) {
            // The mapping depends on the declaration order of OutputMode. Reordering that enum
            // changes which preset each mode maps to; ordinals 1 and 3 are resolved through the
            // stored polish level and polish style.
            0 -> SkillStylePreset.ORIGINAL
            1 -> SkillStylePreset.fromPolishLevel(AppPreferences.getPolishLevel(context))
            2 -> SkillStylePreset.TRANSLATE
            3 -> SkillStylePreset.fromPolishStyle(AppPreferences.getPolishStyle(context))
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /** 风格模式下返回当前风格，否则为 null */
    fun getSelectedStyleKey(): String? {
        val context = requireContext()
        // The stored style is returned only in STYLE mode, so any style left over from another
        // mode is ignored.
        if (AppPreferences.getOutputMode(context) != AppPreferences.OutputMode.STYLE) {
            return null
        }
        return AppPreferences.getPolishStyle(context)
    }

    fun applyOutputMode(mode: AppPreferences.OutputMode, previousMode: AppPreferences.OutputMode) {
        // Writes only when the mode actually changes. Leaving STYLE clears the engine's polish
        // style with an empty string, while the style stored in AppPreferences is kept.
        if (mode != previousMode) {
            AppPreferences.setOutputMode(requireContext(), mode)
            if (previousMode == AppPreferences.OutputMode.STYLE) {
                VoiceInputManager.setPolishStyle("")
            }
        }
    }

    fun clearCustomStyles() {
        val b = binding!!
        // Empties only this container. The separate customStyleList is filled through the
        // adapter's submitList.
        b.customStyleContainer.removeAllViews()
        b.customStyleContainer.visibility = View.GONE
    }

    /** 手动与自动热词额度都已达到硬上限 */
    fun isQuotaFull(): Boolean =
        hotwordQuota?.maxLimitReached == true && autoHotwordQuota?.maxLimitReached == true

    /** 刷新自定义风格列表：未登录时清空，已登录时先显示缓存，首次再请求服务端 */
    fun loadCustomStyles() {
        val styles = customStyleAdapter
        // Both the view and the adapter are required. The adapter is still null during the
        // switchTab call made inside onViewCreated.
        if (binding == null || styles == null) return
        if (!CoCreationManager.isLoggedIn()) {
            // When logged out, the adapter receives an empty list and the container is cleared.
            styles.submitList(emptyList())
            clearCustomStyles()
            return
        }
        // The cached list is shown right away. The server is asked only the first time, and later
        // calls show whatever the cache holds by then.
        styles.submitList(DictationStyleManager.styles)
        clearCustomStyles()
        if (!customStylesLoaded) {
            // Set before the request is sent, so overlapping calls from onResume, onHiddenChanged
            // and switchTab start only one request.
            customStylesLoaded = true
            VoiceInputManager.getDictationStylesAsync(1, 20, CustomStyleCallback(this))
        }
    }

    fun updateAddButton() {
        val b = binding ?: return
        // The add button is hidden only when both the manual and the auto quota have reached their
        // hard cap. A quota that is still null counts as not full.
        b.addButton.visibility = if (isQuotaFull()) View.GONE else View.VISIBLE
    }

    fun updateHintBanner() {
        val b = binding ?: return
        // The tip needs all four conditions: an active bubble cycle, the hotword panel shown, no
        // multi-select, and a quota that is not full.
        val show = hintVisible && b.stylePanel.visibility != View.VISIBLE && !adapter.selectionMode && !isQuotaFull()
        b.addHintTip.visibility = if (show) View.VISIBLE else View.GONE
    }

    /** 显示新增提示气泡，7 秒后触发 hideHintRunnable */
    fun scheduleHintBanner() {
        val b = binding ?: return
        if (b.stylePanel.visibility == View.VISIBLE) return
        if (adapter.selectionMode || isQuotaFull()) return
        // Removing any pending copy first restarts the 7 s timer instead of stacking callbacks.
        // For example, two calls 3 s apart run the runnable once, 7 s after the second call.
        b.root.removeCallbacks(hideHintRunnable)
        hintVisible = true
        b.root.postDelayed(hideHintRunnable, 7000L)
        b.addHintTip.visibility = View.VISIBLE
    }

    fun cancelHintBanner() {
        // hintVisible is cleared even when there is no view, so updateHintBanner cannot show the
        // tip again later.
        hintVisible = false
        val b = binding ?: return
        b.root.removeCallbacks(hideHintRunnable)
        b.addHintTip.visibility = View.GONE
    }

    /** 将 Tab 指示器水平居中到目标 Tab 下方 */
    fun moveTabIndicator(target: TextView) {
        val b = binding ?: return
        val indicator = b.tabIndicator
        val parent = indicator.parent as? View ?: return
        val width = indicator.layoutParams.width
        // Centres the indicator under the tab using integer division. Example: tab left 100, tab
        // width 80, indicator width 24 and parent start padding 16 give (80 − 24) / 2 + 100 − 16 =
        // 112 px. The width comes from layoutParams, so the indicator needs a fixed width.
        indicator.translationX = ((target.width - width) / 2 + target.left - parent.paddingStart).toFloat()
    }

    /** 热词/风格 Tab 切换 */
    fun switchTab(isStyleTab: Boolean) {
        // Any selection is dropped before the panels swap, which also requires adapter to be
        // initialised.
        exitMultiSelect()
        val b = binding!!
        // 选中的 Tab 加粗
        b.tabHotwords.paintFlags = if (isStyleTab) {
            // Fake bold is toggled by changing only its flag bit, leaving the other paint flags
            // untouched.
            b.tabHotwords.paintFlags and Paint.FAKE_BOLD_TEXT_FLAG.inv()
        } else {
            b.tabHotwords.paintFlags or Paint.FAKE_BOLD_TEXT_FLAG
        }
        b.tabStyles.paintFlags = if (isStyleTab) {
            b.tabStyles.paintFlags or Paint.FAKE_BOLD_TEXT_FLAG
        } else {
            b.tabStyles.paintFlags and Paint.FAKE_BOLD_TEXT_FLAG.inv()
        }
        // The selected tab gets hotwords_tab_selected and the other tab gets
        // hotwords_text_primary.
        b.tabHotwords.setTextColor(ContextCompat.getColor(requireContext(), if (isStyleTab) R.color.hotwords_text_primary else R.color.hotwords_tab_selected))
        b.tabStyles.setTextColor(ContextCompat.getColor(requireContext(), if (!isStyleTab) R.color.hotwords_text_primary else R.color.hotwords_tab_selected))
        val visibleTabs = listOf(b.tabHotwords, b.tabStyles).count { it.visibility == View.VISIBLE }
        b.tabIndicator.visibility = if (visibleTabs > 1) View.VISIBLE else View.INVISIBLE
        val target = if (isStyleTab) b.tabStyles else b.tabHotwords
        // A width of 0 means the tab has not been measured yet. Both doOnLayout and the posted
        // call reposition the indicator; running the calculation twice gives the same position.
        if (target.width > 0) {
            moveTabIndicator(target)
        } else {
            // 目标 Tab 尚未完成测量时，等布局完成后再定位
            target.doOnLayout { moveTabIndicator(target) }
            b.root.post { moveTabIndicator(target) }
        }
        b.sourceFilterBar.visibility = if (isStyleTab) View.GONE else View.VISIBLE
        b.submenuCloseButton.visibility = View.GONE
        b.addStyleButton.visibility = if (isStyleTab) View.VISIBLE else View.GONE
        b.hotwordsHeader.visibility = if (isStyleTab) View.GONE else View.VISIBLE
        val dismissed = requireContext()
            .getSharedPreferences("hotwords_page", Context.MODE_PRIVATE)
            .getBoolean("hotwords_hint_banner_dismissed", false)
        // The banner shows only on the hotword tab, and only if it has never been dismissed.
        b.hintBanner.visibility = if (!isStyleTab && !dismissed) View.VISIBLE else View.GONE
        b.selectionCountText.visibility = View.GONE
        b.multiSelectBar.visibility = View.GONE
        b.hotwordsPanel.visibility = if (isStyleTab) View.GONE else View.VISIBLE
        b.stylePanel.visibility = if (!isStyleTab) View.GONE else View.VISIBLE
        // The hint bubble timer stops on the style tab and restarts on the hotword tab.
        if (isStyleTab) {
            cancelHintBanner()
        } else {
            scheduleHintBanner()
        }
        if (!isStyleTab) {
            updateAddButton()
        }
        // Custom styles are loaded only for the style tab; the hotword tab clears their container.
        if (isStyleTab) {
            loadCustomStyles()
        } else {
            clearCustomStyles()
        }
        // Runs on every tab switch, so the style lock state is fetched again each time a tab is
        // chosen.
        loadStyleEquity()
    }

    /** 将无效热词的状态转换为提示文案，每条一行 */
    fun invalidReasonsText(entries: Array<HotwordManager.InvalidHotwordEntry>): String =
        entries.map { getString(HotwordStatusText.messageRes(it.status)) }.joinToString("\n")

    /** 按无效条目的下标取出对应的热词 */
    fun collectInvalidWords(
        words: Array<String>,
        entries: Array<HotwordManager.InvalidHotwordEntry>
    ): ArrayList<String> = entries.mapNotNullTo(ArrayList()) { words.getOrNull(it.index) }

    /** 热词解锁结果埋点；scene 为 style 时改走风格解锁埋点 */
    fun trackHotwordUnlock(scene: String, result: String, code: Int) {
        // The style scene is sent as the skill style unlock event with type invite and no style
        // name.
        if (scene == "style") {
            trackSkillStyleUnlock(code, result, type = "invite")
            return
        }
        // Hotword unlock events carry the result, type invite, the numeric code as a string, and
        // the scene.
        val params = mapOf(
            "result" to result,
            "type" to "invite",
            "code" to code.toString(),
            "scene" to scene
        )
        Stat.track("hot_words_unlock_result", 114, params)
    }

    companion object {
        /** 风格解锁结果埋点，scene 固定为 style，具体风格通过 style 参数传递 */
        fun trackSkillStyleUnlock(code: Int, result: String, type: String, style: String? = null) {
            // The style key is added only when one is given, so events without a style leave the
            // field out entirely.
            val params = mutableMapOf<String, String>(
                "result" to result,
                "type" to type,
                "code" to code.toString(),
                "scene" to "style"
            ).apply { style?.let { put("style", it) } }
            Stat.track("skill_style_unlock_result", 114, params)
        }
    }

}
