/*
 * Groups the candidate bar, the top shortcut bar and the keyboard area into one LinearLayout, and
 * keeps the overlays on that area lined up with keys of the self-drawn KeyboardView2.
 * showKeyboardMode picks a keyboard type from the InputMode, resets the keyboard and pushes the
 * cached Chinese, shift, email and English-tab state into it. It then anchors the T9 sidebar, the
 * delete anchor and the backspace bubble to key rects, once at once and again from a posted
 * runnable, and onLayout re-anchors them whenever it reports a change. Top bar heights come from
 * dimension resources plus the measured pinyin preview height, and updateCandidateBarVisibility
 * chooses between the candidate bar and the shortcut bar. The Return key's label, style state and
 * enabled flag are recomputed whenever the editor action, the composing state or the document text
 * flag changes.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.CandidateBarController
import com.velriria.funaudio.cosyvoice.CandidateExpandPanel
import com.velriria.funaudio.cosyvoice.KeyboardEngine
import com.velriria.funaudio.cosyvoice.LocaleManager
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ShortcutBar
import com.velriria.funaudio.cosyvoice.ShortcutBarListener
import com.velriria.funaudio.cosyvoice.SidebarSymbolType
import com.velriria.funaudio.cosyvoice.T9SidebarSymbols
import com.velriria.funaudio.cosyvoice.TopBarSwipeCollapseGuard
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.keyboard.ActionKeyboardUtils
import com.velriria.funaudio.cosyvoice.ui.keyboard.InputMode
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyListView
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyboardPagerView
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyboardView
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyboardView2
import com.velriria.funaudio.cosyvoice.ui.keyboard.SelfDrawCandidateView
import app.support.EmojiFilter

/**
 * 键盘+候选栏容器 — 将候选栏区域和键盘区域聚合为一个自定义View。
 */

class KeyboardContainerView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : LinearLayout(context, attrs, defStyleAttr) {

    // 编辑器 imeOptions 传过来的原始动作值,默认 0。
    private var editorAction: Int = 0

    // 是否处于拼音组词中。一旦 true,Return 键使用提交标签,覆盖 editorAction。
    private var preeditActive: Boolean = false

    // 当前编辑框是否有文档文本,null 表示未知;参与决定 Return 是否可用。
    private var hasDocumentText: Boolean? = null

    /** 当前键盘模式 */
    private var inputMode: InputMode? = null

    /**
     * Height of one line of pinyin preview text from measurePreeditHeight; refreshTopBarLayout
     * sets it, and candidateBarHeightPx adds it to the normal candidate bar height.
     */
    private var preeditTextHeight = 0
    /**
     * Last state passed to updateCandidateDivider, kept so refreshTopBarLayout can re-apply the
     * same divider look after resizing it.
     */
    private var dividerExpanded = false
    /**
     * Density the expand icon was last loaded at; starting at 0 makes the first
     * refreshTopBarLayout always load the icon, and later calls reload it only when density
     * changes.
     */
    private var lastDensity = 0f

    // ══════════════════════════════════════════════
    // ── 键盘区（FrameLayout 堆叠：主键盘 + T9 前缀栏 + 退格气泡 + 删除锚点） ──
    // ══════════════════════════════════════════════

    /** 键盘区FrameLayout（外部可直接访问用于addView） */
    var keyboardFrame: FrameLayout? = null

    /**
     * Same view as keyboardFrame, read under another name; null whenever keyboardFrame is null.
     */
    val modeSwitchContentView: View?
        get() = keyboardFrame

    /** 自绘键盘View */
    var selfDrawKeyboard: KeyboardView2? = null

    /** 自绘候选栏 */
    var selfDrawCandidateView: SelfDrawCandidateView? = null
    var selfDrawT9Prefix: KeyListView? = null

    /** 自绘键盘退格区域对应的退格气泡 */
    private var backspaceBubble: KeyboardPagerView? = null

    /**
     * Receives the candidate bar height as its vertical content offset in refreshTopBarLayout.
     */
    var keyBubble: KeyboardView? = null

    /** Delete 键锚点 — 跟随自绘键盘中删除键的区域 */
    private var deleteSwipeAnchor: View? = null

    /** 候选字区是否有候选字（由 setCandidates 设置） */
    private var hasCandidates = false

    /** 候选显隐/滚动/选词控制器 */
    var candidateView: CandidateBarController? = null
    /** 候选扩展面板 */
    var candidateExpandPanel: CandidateExpandPanel? = null
        /**
         * Written only through setCandidateExpandPanel; outside code can read it but not assign it
         * directly.
         */
        private set
    /** 工具面板 */
    var functionPanel: FunctionPanelView? = null
    /** 剪贴板面板 */
    var clipboardPanel: ClipboardHistoryPanel? = null

    /** 候选栏根节点 */
    var candidateBar: View? = null

    /** 候选栏展开按钮 */
    var candidateExpandBtn: ImageView? = null

    /** 预测栏根节点(shortcut_bar_root),预测栏可见性锚点 */
    var shortcutBarRoot: View? = null
    /** 拼音预览文字 */
    var preeditView: TextView? = null
    /** 预测栏显隐变更回调 */
    var onSharedTopBarVisibilityChanged: ((Boolean) -> Unit)? = null
    /** 预测栏是否已展示,展示后候选栏不再挂回 */
    private var sharedTopBarHidden: Boolean = false
    /** 候选栏是否处于预测模式 */
    private var candidatePredictionMode: Boolean = false
    /** 扩展面板关闭回调 */
    private var onCandidateDismissListener: Runnable? = null
    /** 候选字长按回调 */
    var onCandidateLongPressed: ((String) -> Unit)? = null
    /** 单字候选选中回调 */
    private var onSingleCharCandidateSelected: ((String) -> Unit)? = null
    /** 会话 id 提供者 */
    private var sessionIdProvider: (() -> Long)? = null
    /** 顶部栏几何变化回调 */
    var onTopBarGeometryChanged: (() -> Unit)? = null
    private var pendingCandidates: List<String>? = null

    /** 上次加载的候选字数量 */
    private var lastCandidateCount: Int = 0

    /** 中英当前状态 */
    private var chineseMode = false
    /**
     * Shift and caps lock flags are not pushed when they change; showKeyboardMode hands both to
     * the keyboard on each switch.
     */
    @JvmField var shiftEnabled = false
    @JvmField var capsLockEnabled = false
    /** 邮件输入态 */
    private var emailFieldState = false

    /** 「英」tab 填充态,切换键盘时下发给自绘键盘 */
    private var englishTabSurface = false

    /**
     * Only stored here; the keyboard gets the value on the next showKeyboardMode call.
     */
    fun setEnglishTabSurface(value: Boolean) {
        englishTabSurface = value
    }

    /** 同步邮件字段状态 */
    fun setEmailFieldState(isEmail: Boolean) {
        // An equal value returns early; a new value goes to the current keyboard at once and is
        // kept for later keyboard switches.
        if (emailFieldState == isEmail) return
        emailFieldState = isEmail
        selfDrawKeyboard?.setEmailFieldState(isEmail)
    }

    // ══════════════════════════════════════════════
    // ── 键盘切换 ──
    // ══════════════════════════════════════════════

    /**
     * 显示指定模式的键盘
     *
     * @param mode 目标键盘模式
     * @param chineseMode 是否中文模式
     * @param autoChange 符号键盘是否直接落地
     */
    fun showKeyboardMode(mode: InputMode, chineseMode: Boolean, autoChange: Boolean) {
        val kbv = selfDrawKeyboard ?: return

        inputMode = mode
        this.chineseMode = chineseMode
        // 按 InputMode 的枚举序号映射到自绘键盘类型,无对应类型时隐藏键盘
        val keyboardType = when (mode.ordinal) {
            // Ordinals 1 to 4 give types 0, 1, 2 and 4, and ordinals 7 to 17 give types 5 to 15,
            // so ordinal 7 becomes type 5. Ordinals 0, 5 and 6, and any ordinal past 17, give null
            // and take the else branch, which hides the keyboard, the sidebar and the bubble.
            1 -> 0
            2 -> 1
            3 -> 2
            4 -> 4
            7 -> 5
            8 -> 6
            9 -> 7
            10 -> 8
            11 -> 9
            12 -> 10
            13 -> 11
            14 -> 12
            15 -> 13
            16 -> 14
            17 -> 15
            else -> null
        }
        if (keyboardType != null) {
            // All layout selectors are set before reset(), so the reset works on the new type with
            // subtype, flag and layout id back at 0.
            kbv.keyboardType = keyboardType
            kbv.subType = 0
            kbv.flag = 0
            kbv.layoutId = 0
            kbv.reset()

            // Symbol mode opens a landing page: landing_direct when autoChange is true,
            // landing_page1 otherwise, with autoChange passed through as well.
            if (mode == InputMode.SYMBOL) {
                kbv.showLanding(if (autoChange) "landing_direct" else "landing_page1", autoChange)
            }

            // 应用中英状态
            kbv.setChineseMode(chineseMode)

            // Shift/CapsLock 状态恢复
            kbv.setShiftState(shiftEnabled, capsLockEnabled)

            // 恢复邮件字段状态
            kbv.setEmailFieldState(emailFieldState)
            // Like the states above, the English tab surface comes from a container field, so each
            // new layout gets the last value stored by setEnglishTabSurface.
            kbv.setEnglishTabSurface(englishTabSurface)

            kbv.visibility = View.VISIBLE
            // The bubble is placed now and again from a posted runnable that runs later on the UI
            // thread, so a key rect that settles only after the keyboard's next layout still gets
            // picked up.
            updateBackspaceBubble()
            kbv.post { updateBackspaceBubble() }

            val fSelfDrawKeyboard = kbv
            val fT9Prefix = selfDrawT9Prefix
            val selfDrawLp = kbv.layoutParams as? FrameLayout.LayoutParams
            // Any left margin on the keyboard is cleared, and the params are assigned back so the
            // change takes effect.
            selfDrawLp?.leftMargin = 0
            selfDrawLp?.let { kbv.layoutParams = it }
            val shouldShowPrefix = mode == InputMode.T9 || mode == InputMode.NUMBER
            // NUMBER fills the sidebar with the number symbol list here; in T9 the sidebar keeps
            // whatever setCandidates last gave it.
            if (mode == InputMode.NUMBER) {
                selfDrawT9Prefix?.setItems(
                    T9SidebarSymbols.getSymbols(context, SidebarSymbolType.NUMBER),
                    true
                )
            }
            // The sidebar shows only in T9 and NUMBER and is hidden in other modes; even in those
            // two modes, layoutT9PrefixAtKeyRect hides it when the keyboard has no rect for its
            // key code.
            if (shouldShowPrefix && fT9Prefix != null) {
                fT9Prefix.layoutT9PrefixAtKeyRect(fSelfDrawKeyboard)
                kbv.post { fT9Prefix.layoutT9PrefixAtKeyRect(fSelfDrawKeyboard) }
            } else {
                fT9Prefix?.visibility = View.GONE
            }

            // The anchor is created once and then reused; it joins keyboardFrame at zero size and
            // is sized by layoutViewAtKeyRect. If keyboardFrame is null the view is stored but
            // never attached, has no FrameLayout params, and later calls only change its
            // visibility.
            val fDeleteAnchor = deleteSwipeAnchor ?: View(context).let {
                it.visibility = View.VISIBLE
                deleteSwipeAnchor = it
                this.keyboardFrame?.addView(it, FrameLayout.LayoutParams(0, 0))
                it
            }
            fDeleteAnchor.layoutViewAtKeyRect(fSelfDrawKeyboard)
            kbv.post { fDeleteAnchor.layoutViewAtKeyRect(fSelfDrawKeyboard) }
            // The keyboard also keeps a reference to the anchor view.
            fSelfDrawKeyboard.deleteSwipeAnchor = fDeleteAnchor
        } else {
            // Without a keyboard type the keyboard, the sidebar and the bubble are hidden, while
            // the delete anchor is left where it was.
            kbv.visibility = View.GONE
            selfDrawT9Prefix?.visibility = View.GONE
            backspaceBubble?.visibility = View.GONE
        }
    }

    /**
     * Does nothing unless a mode swipe is in progress; then it drops the flick of pointer kbv.pid.
     * The pending map holds a flickList index per pointer id and returns -1 when there is none, so
     * the map entry is deleted first and the list item is removed only when an index was found;
     * invalidate redraws the keyboard without that flick.
     */
    fun cancelModeSwipeFlick() {
        val kbv = selfDrawKeyboard ?: return
        if (!kbv.modeSwipeActive) return

        val pid = kbv.pid
        Logger.i("SelfDrawKeyboardView", "flick: cancel for mode swipe pid=$pid")
        kbv.cancelFlick()
        val pending = kbv.pendingFlicks
        val pendingIndex = pending.get(pid, -1)
        pending.delete(pid)
        if (pendingIndex >= 0) {
            kbv.flickList.removeAt(pendingIndex)
        }
        kbv.invalidate()
    }

    /**
     * 加载候选字
     */
    fun loadCandidates(maxN: Int): List<String> {
        // A session id of 0, which is also used when no provider is set, skips the engine and
        // returns the list the candidate bar already holds.
        val sessionId = sessionIdProvider?.invoke() ?: 0L
        if (sessionId == 0L) {
            lastCandidateCount = 0
            return candidateView?.candidates ?: emptyList()
        }
        val count = KeyboardEngine.getCandidateCountFiltered(maxN, sessionId)
        // With no filtered candidates, maxN 0 falls back to the bar's current list and any other
        // maxN yields an empty list; lastCandidateCount is 0 either way.
        if (count <= 0) {
            lastCandidateCount = 0
            if (maxN == 0) {
                return candidateView?.candidates ?: emptyList()
            }
            return emptyList()
        }

        val sentenceItems = KeyboardEngine.getCandidatesFiltered(sessionId, maxN, 0, count)
        // Counts the engine's items before the emoji filter, so it can be larger than the size of
        // the returned list.
        lastCandidateCount = sentenceItems.size

        // 客户端emoji过滤
        val list = ArrayList<String>(sentenceItems.size)
        for (item in sentenceItems) {
            list.add(item.text)
        }
        return EmojiFilter.filterSupported(list)
    }

    // ══════════════════════════════════════════════
    // ── 候选区显隐 ──
    // ══════════════════════════════════════════════

    /**
     * 设置 T9 前缀栏的候选列表
     */
    fun setCandidates(candidates: List<String>?, hasContent: Boolean) {
        val view = selfDrawT9Prefix ?: return
        // True only when hasContent is set and the list is non-null and non-empty; a null list
        // with hasContent true is still passed to setItems.
        hasCandidates = hasContent && candidates?.isNotEmpty() == true
        view.setItems(candidates, hasContent)
    }

    /**
     * 候选栏实际占用高度
     */
    val candidateBarHeightPx: Int
        get() = maxOf(shortcutBarBaseOccupancyPx, resources.getDimensionPixelSize(R.dimen.candidate_bar_height_normal) + preeditTextHeight)

    /** 候选栏高度超出预测栏基础占用的部分 */
    val candidateBarExtraHeightPx: Int
        get() = candidateBarHeightPx - shortcutBarBaseOccupancyPx

    /**
     * candidateBarHeightPx takes the larger of this occupancy and the normal candidate bar height
     * plus preeditTextHeight. If shortcut height plus margin were 44 px, and the bar 36 px plus a
     * 14 px preview gave 50 px, the bar would be 50 px and candidateBarExtraHeightPx 6 px; a 4 px
     * preview would give 44 px and an extra of 0.
     */
    private val shortcutBarBaseOccupancyPx: Int
        get() = resources.getDimensionPixelSize(R.dimen.shortcut_bar_height) +
            shortcutBarMarginTopPx

    private val shortcutBarMarginTopPx: Int
        get() = resources.getDimensionPixelSize(R.dimen.shortcut_bar_margin_top)

    fun getShortcutBar(): ShortcutBar? = null

    fun setShortcutBarListener(listener: ShortcutBarListener) {}

    // ══════════════════════════════════════════════
    // ── 布局变更处理 ──
    // ══════════════════════════════════════════════

    fun refreshTopBarLayout() {
        // 同步拼音预览的字号、色值和左右内边距
        preeditView?.apply {
            // Text size is set before measurePreeditHeight runs below, since that method reads
            // this view's paint metrics.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.pinyin_text_size_normal))
            setTextColor(context.getColor(R.color.icon_color))
            // Side padding is 10.5 dp rounded to whole pixels: at density 2.625 that is 27.56,
            // which rounds to 28 px.
            val padding = Math.rint((resources.displayMetrics.density * 10.5f).toDouble()).toInt()
            setPadding(padding, 0, padding, 0)
        }
        // Measured after the text size change, so candidateBarHeightPx, used further down, sees
        // the new height.
        preeditTextHeight = measurePreeditHeight()
        candidateBar?.apply {
            val buttonSize = resources.getDimensionPixelSize(R.dimen.candidate_shortcut_button_size)
            val barHeight = resources.getDimensionPixelSize(R.dimen.candidate_bar_height_normal)
            val expandButtonSize = resources.getDimensionPixelSize(R.dimen.candidate_expand_button_size)
            // Each size below is compared first and layoutParams assigned only on a change, so
            // repeated calls do not request layouts when nothing moved.
            findViewById<View>(R.id.shortcut_button_container)?.apply {
                val containerLp = layoutParams
                if (containerLp.width != buttonSize || containerLp.height != barHeight) {
                    containerLp.width = buttonSize
                    containerLp.height = barHeight
                    layoutParams = containerLp
                }
                setPaddingRelative(0, 0, resources.getDimensionPixelSize(R.dimen.candidate_shortcut_scroll_gap),
                    resources.getDimensionPixelSize(R.dimen.candidate_bar_padding_vertical))
            }
            findViewById<HorizontalScrollView>(R.id.candidate_scrollbar)?.apply {
                // End padding equal to the shortcut button width keeps scrolled candidates clear
                // of the button column, and the candidate view gets the same width as its end
                // margin.
                setPaddingRelative(paddingStart, paddingTop, buttonSize, paddingBottom)
            }
            selfDrawCandidateView?.apply {
                val candidateLp = layoutParams
                if (candidateLp is FrameLayout.LayoutParams && candidateLp.marginEnd != buttonSize) {
                    candidateLp.marginEnd = buttonSize
                    layoutParams = candidateLp
                }
            }
            candidateExpandBtn?.apply {
                val buttonLp = layoutParams
                if (buttonLp.width != expandButtonSize || buttonLp.height != expandButtonSize) {
                    buttonLp.width = expandButtonSize
                    buttonLp.height = expandButtonSize
                    layoutParams = buttonLp
                }
                val density = resources.displayMetrics.density
                // The icon follows the same order as setCandidatePredictionMode: prediction mode
                // shows the switch icon, otherwise an expanded panel shows the collapse icon and a
                // collapsed one the expand icon.
                if (lastDensity != density) {
                    val icon = if (candidatePredictionMode) R.drawable.shortcut_bar_ic_switch else if (candidateExpandPanel?.isExpanded == true) R.drawable.candidate_panel_collapse else R.drawable.candidate_panel_expand
                    setImageDrawable(resources.getDrawable(icon, this@KeyboardContainerView.context.theme))
                    lastDensity = density
                }
            }
        }
        // Re-applied with the stored state because the divider's size and scale depend on density,
        // which may have changed.
        updateCandidateDivider(dividerExpanded)
        // Fires before the early returns below, so listeners hear of a refresh even when the
        // preview or the shortcut bar is missing.
        onTopBarGeometryChanged?.invoke()
        val preedit = preeditView ?: return
        val preeditLp = preedit.layoutParams ?: return
        // The height sync below needs the preview, its params and margin params on the shortcut
        // bar; if any of them is missing, the method stops here.
        val shortcutLp = shortcutBarRoot?.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        val barHeightPx = candidateBarHeightPx
        keyBubble?.setContentOffsetY(candidateBarHeightPx)
        // The preview gets whatever the top bar has above a normal candidate bar: with 50 px in
        // total and a 36 px bar that is 14 px; when the shortcut bar occupancy is the larger
        // value, the preview takes that larger remainder.
        val preeditHeight = barHeightPx - resources.getDimensionPixelSize(R.dimen.candidate_bar_height_normal)
        // When the preference is not candidate, the preview is emptied and made INVISIBLE, which
        // keeps its space; a GONE preview, as left by showShortcutBar, stays GONE.
        val showInCandidate = "candidate" == AppPreferences.getPinyinDisplay(context)
        if (!showInCandidate && preedit.text.isNotEmpty()) {
            preedit.text = ""
        }
        if (preedit.visibility != View.GONE) {
            preedit.visibility = if (showInCandidate) View.VISIBLE else View.INVISIBLE
        }
        val candidateBarLp = candidateBar?.layoutParams
        val candidateBarHeight = resources.getDimensionPixelSize(R.dimen.candidate_bar_height_normal)
        // Nothing is written or laid out when all three heights already match; null candidate bar
        // params never match, so that case always reaches requestLayout.
        if (preeditLp.height == preeditHeight && shortcutLp.height == barHeightPx && candidateBarLp != null && candidateBarLp.height == candidateBarHeight) {
            return
        }
        preeditLp.height = preeditHeight
        shortcutLp.height = barHeightPx
        // The candidate bar itself stays at the normal height; the extra preview height is carried
        // by the preview and shortcut bar params.
        if (candidateBarLp != null && candidateBarLp.height != candidateBarHeight) {
            candidateBarLp.height = candidateBarHeight
            candidateBar?.requestLayout()
        }
        requestLayout()
    }

    fun measurePreeditHeight(): Int {
        // Starts at the minimum height resource and only grows: font ascent is negative, so ascent
        // -30 and descent 8 give 38, and a 40 px minimum would win over that.
        var height = resources.getDimensionPixelSize(R.dimen.pinyin_text_min_height)
        val preedit = preeditView
        if (preedit != null) {
            val paint = preedit.paint
            if (paint != null) {
                val metrics = paint.fontMetricsInt
                if (metrics != null) {
                    height = maxOf(height, metrics.descent - metrics.ascent)
                }
            }
        }
        return height
    }

    /**
     * The state is stored first, so refreshTopBarLayout can replay it later even when the bar or
     * the divider is absent now.
     */
    fun updateCandidateDivider(expanded: Boolean) {
        dividerExpanded = expanded
        val bar = candidateBar
        if (bar != null) {
            val divider = bar.findViewById<View>(R.id.shortcut_candidate_divider)
            if (divider != null) {
                val params = divider.layoutParams
                // Layout width is density rounded, at least 1 px; scaleX then brings the drawn
                // width to one dp, or half a dp when expanded, pivoting on the left edge. At
                // density 2.625 the width is 3 px, a scale of 0.875 draws 2.625 px collapsed, and
                // a scale of 0.4375 draws about 1.31 px expanded.
                val dividerWidthPx = maxOf(1, Math.rint(resources.displayMetrics.density.toDouble())
                    .toInt())
                val dividerHeight = resources.getDimensionPixelSize(R.dimen.candidate_shortcut_divider_height)
                if (params.width != dividerWidthPx || params.height != dividerHeight) {
                    params.width = dividerWidthPx
                    params.height = dividerHeight
                    divider.layoutParams = params
                }
                divider.pivotX = 0f
                divider.scaleX =
                    (if (expanded) EXPAND_DIVIDER_SCALE_FACTOR else 1.0f) * resources.displayMetrics.density / params.width
                divider.setBackgroundResource(if (expanded) R.color.shortcut_divider_expanded else R.color.shortcut_divider_normal)
                val expandBtn = candidateExpandBtn
                // The expand button tint is reset here as well, but only when the divider view
                // exists.
                expandBtn?.imageTintList =
                    ColorStateList.valueOf(context.getColor(R.color.icon_color))
            }
        }
    }

    // ══════════════════════════════════════════════
    // ── Return 键标签刷新 ──
    // ══════════════════════════════════════════════

    fun setEditorAction(editorAction: Int) {
        // Unlike the two setters below, this one refreshes the key even when the action is
        // unchanged.
        this.editorAction = editorAction
        // 只刷新 Return 一个键
        refreshReturnKeyLabel()
    }

    fun setPreeditActive(active: Boolean) {
        // An unchanged value returns without touching the keyboard.
        if (this.preeditActive == active) return
        this.preeditActive = active
        refreshReturnKeyLabel()
    }

    fun setHasDocumentText(hasDocumentText: Boolean?) {
        // Null, meaning unknown, counts as a value of its own here, so going from null to false
        // triggers a refresh.
        if (this.hasDocumentText == hasDocumentText) return
        this.hasDocumentText = hasDocumentText
        refreshReturnKeyLabel()
    }

    /** 按组词状态和编辑器动作刷新 Return 键的标签、样式状态与可用性 */
    fun refreshReturnKeyLabel() {
        // Labels are read through the context returned by LocaleManager.applyLocale, not through
        // the view's own context.
        val localeContext = LocaleManager.applyLocale(context)
        val label = if (preeditActive) {
            localeContext.getString(R.string.return_key_submit_label)
        } else {
            localeContext.getString(ActionKeyboardUtils.getLabelRes(editorAction))
        }
        // Composing wins over the editor action for label, state and enabled flag. Without
        // composing, GO, SEARCH and SEND share state 2, NEXT gets 3, DONE gets 1 and any other
        // action 0, so SEARCH gives state 2 together with that action's own label.
        val state = if (preeditActive) {
            1
        } else {
            when (editorAction) {
                EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_SEND -> 2
                EditorInfo.IME_ACTION_NEXT -> 3
                EditorInfo.IME_ACTION_DONE -> 1
                else -> 0
            }
        }
        selfDrawKeyboard?.setReturnKeyLabel(label)
        selfDrawKeyboard?.setReturnKeyState(state)
        // While composing, the key is always enabled; otherwise ActionKeyboardUtils decides from
        // the action and the document text flag, which may be null.
        val enabled = preeditActive || ActionKeyboardUtils.isEnabled(editorAction, hasDocumentText)
        selfDrawKeyboard?.setReturnKeyEnabled(enabled)
        Logger.d(TAG, "refreshReturnKeyLabel: hasPreedit=$preeditActive, action=$editorAction, label='$label'")
    }

    // ══════════════════════════════════════════════
    // ── 候选栏显隐管理 ──
    // ══════════════════════════════════════════════

    /**
     * 展示预测栏并隐藏拼音预览
     */
    fun showShortcutBar() {
        // The flag is set before the listener runs, and nothing in this class clears it, so after
        // the first call updateCandidateBarVisibility keeps the candidate bar GONE.
        sharedTopBarHidden = true
        onSharedTopBarVisibilityChanged?.invoke(true)
        shortcutBarRoot?.visibility = View.VISIBLE
        preeditView?.visibility = View.GONE
    }

    /**
     * 切换候选栏预测模式,进入时收起扩展面板并更新展开按钮图标
     */
    fun setCandidatePredictionMode(predictionMode: Boolean) {
        // An unchanged mode returns early; entering prediction mode collapses an expanded panel
        // before the icon switches.
        if (candidatePredictionMode == predictionMode) return
        candidatePredictionMode = predictionMode
        if (predictionMode) {
            if (candidateExpandPanel?.isExpanded == true) {
                candidateExpandPanel?.collapse()
            }
            candidateExpandBtn?.setImageResource(R.drawable.shortcut_bar_ic_switch)
        } else {
            candidateExpandBtn?.setImageResource(R.drawable.candidate_panel_expand)
        }
    }

    fun setCandidateExpandPanel(panel: CandidateExpandPanel) {
        candidateExpandPanel = panel
    }

    fun setOnCandidateDismissListener(listener: Runnable) {
        onCandidateDismissListener = listener
    }

    fun setOnSingleCharCandidateSelected(listener: (String) -> Unit) {
        onSingleCharCandidateSelected = listener
    }

    /**
     * The provider is invoked on each loadCandidates call, and a returned 0 is treated as no
     * session.
     */
    fun setSessionIdProvider(provider: () -> Long) {
        sessionIdProvider = provider
    }

    /**
     * 候选栏可见性管理
     * 扩展面板展开时隐藏;退格气泡可见时占位隐藏;
     * 无候选且拼音预览不在候选栏显示时改为展示预测栏。
     */
    fun updateCandidateBarVisibility() {
        // Checks run in priority order: an expanded panel removes the bar, a visible backspace
        // bubble keeps the bar's space with INVISIBLE, and only after that does content decide.
        val bar = candidateBar ?: return
        if (candidateExpandPanel?.isExpanded == true) {
            bar.visibility = View.GONE
            return
        }
        if (backspaceBubble?.visibility == View.VISIBLE) {
            bar.visibility = View.INVISIBLE
            return
        }
        var showBar = false
        // Content means a non-empty candidate list, or preview text while the preference is
        // candidate; a null candidate list counts as empty.
        if (candidateView?.candidates?.isEmpty() == false) {
            showBar = true
        } else if ("candidate" == AppPreferences.getPinyinDisplay(context) &&
            preeditView?.text?.isNotEmpty() == true
        ) {
            showBar = true
        }
        // With no content and the shortcut bar not yet shown, showShortcutBar runs and sets
        // sharedTopBarHidden, so the check just after falls to GONE within that same call.
        if (!showBar && !sharedTopBarHidden) {
            showShortcutBar()
        }
        if (showBar && !sharedTopBarHidden) {
            bar.visibility = View.VISIBLE
        } else {
            bar.visibility = View.GONE
        }
    }

    /**
     * 退格气泡可见性管理 — 仅在自绘键盘可见且处于退格布局时显示并定位到退格区域
     */
    fun updateBackspaceBubble() {
        val bubble = backspaceBubble ?: return
        val selfDrawKeyboard = selfDrawKeyboard
        // Only a visible keyboard whose layoutId is 6 gives a rect; in every other case the bubble
        // is hidden and its window cleared.
        val backspaceKeyRect = if (selfDrawKeyboard != null &&
            selfDrawKeyboard.visibility == View.VISIBLE && selfDrawKeyboard.layoutId == 6
        ) {
            selfDrawKeyboard.getBackspaceKeyRect()
        } else {
            null
        }
        if (backspaceKeyRect == null) {
            bubble.setBackspaceWindow(null)
            bubble.visibility = View.GONE
            // Called after the bubble's visibility is set, because updateCandidateBarVisibility
            // reads that visibility to choose INVISIBLE for the bar.
            updateCandidateBarVisibility()
            return
        }
        layoutBackspaceBubble(backspaceKeyRect)
        bubble.setBackspaceWindow(selfDrawKeyboard?.getBackspaceWindow())
        bubble.visibility = View.VISIBLE
        updateCandidateBarVisibility()
    }

    /** 把退格气泡的布局参数对齐到给定区域 */
    fun layoutBackspaceBubble(rect: RectF) {
        val bubble = backspaceBubble ?: return
        val lp = bubble.layoutParams as? FrameLayout.LayoutParams ?: return
        // Rect edges are truncated toward zero, so left 12.7 and width 80.9 become 12 and 80;
        // equal values skip the assignment and the layout request it brings.
        val left = rect.left.toInt()
        val top = rect.top.toInt()
        val width = rect.width().toInt()
        val height = rect.height().toInt()
        if (lp.leftMargin == left && lp.topMargin == top && lp.width == width && lp.height == height) return
        lp.leftMargin = left
        lp.topMargin = top
        lp.width = width
        lp.height = height
        bubble.layoutParams = lp
    }

    /** 重新把 T9 前缀栏和删除锚点对齐到自绘键盘的按键区域 */
    fun relayoutKeyOverlays() {
        val kbv = selfDrawKeyboard ?: return
        // Any horizontal translation left on the sidebar is dropped before it is re-anchored.
        selfDrawT9Prefix?.translationX = 0f
        val mode = inputMode
        // The sidebar is re-placed only in T9 and NUMBER, while the delete anchor follows its key
        // in every mode.
        if (mode == InputMode.T9 || mode == InputMode.NUMBER) {
            selfDrawT9Prefix?.layoutT9PrefixAtKeyRect(kbv)
        }
        deleteSwipeAnchor?.layoutViewAtKeyRect(kbv)
    }

    /**
     * 布局变化后重新锚定覆盖层
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Only a real size or position change re-anchors; the bubble check runs before the
        // keyboard null check, so it runs even with no keyboard.
        if (!changed) return
        updateBackspaceBubble()
        val kbv = selfDrawKeyboard ?: return
        val fT9Prefix = selfDrawT9Prefix
        // A hidden sidebar is left alone here, unlike in showKeyboardMode, where it can be shown
        // again.
        if (fT9Prefix != null && fT9Prefix.visibility == View.VISIBLE) {
            fT9Prefix.layoutT9PrefixAtKeyRect(kbv)
        }
        deleteSwipeAnchor?.layoutViewAtKeyRect(kbv)
    }

    companion object {
        /**
         * Both helpers follow one pattern: no rect for the key code hides the view, a rect makes
         * it visible, and FrameLayout params then take the rect's truncated bounds. Params of any
         * other type leave the view visible at its old place, and unchanged bounds return without
         * a layout request.
         */
        fun KeyListView.layoutT9PrefixAtKeyRect(kbv: KeyboardView2) {
            val keyRect = kbv.getKeyRect(65553)
            if (keyRect == null) {
                visibility = View.GONE
                return
            }
            visibility = View.VISIBLE
            val lp = layoutParams as? FrameLayout.LayoutParams ?: return
            val left = keyRect.left.toInt()
            val top = keyRect.top.toInt()
            val width = keyRect.width().toInt()
            val height = keyRect.height().toInt()
            if (lp.leftMargin == left && lp.topMargin == top && lp.width == width && lp.height == height) return
            lp.leftMargin = left
            lp.topMargin = top
            lp.width = width
            lp.height = height
            layoutParams = lp
        }

        /** 把视图对齐到自绘键盘删除键的区域 */
        fun View.layoutViewAtKeyRect(kbv: KeyboardView2) {
            // Same steps as the sidebar helper, using the rect that kbv reports for key code
            // 65538.
            val keyRect = kbv.getKeyRect(65538)
            if (keyRect == null) {
                visibility = View.GONE
                return
            }
            visibility = View.VISIBLE
            val lp = layoutParams as? FrameLayout.LayoutParams ?: return
            val left = keyRect.left.toInt()
            val top = keyRect.top.toInt()
            val width = keyRect.width().toInt()
            val height = keyRect.height().toInt()
            if (lp.leftMargin == left && lp.topMargin == top && lp.width == width && lp.height == height) return
            lp.leftMargin = left
            lp.topMargin = top
            lp.width = width
            lp.height = height
            layoutParams = lp
        }
    }

    fun setTopBarSwipeCollapseGuard(guard: TopBarSwipeCollapseGuard) {}

}

private const val TAG = "KeyboardContainerView"

/**
 * Halves the divider's drawn width while the top bar is expanded; updateCandidateDivider applies
 * it.
 */
private const val EXPAND_DIVIDER_SCALE_FACTOR = 0.5f
