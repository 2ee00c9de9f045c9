package com.velriria.funaudio.cosyvoice.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import callbacks.Completion
import callbacks.ContainerCallback
import com.velriria.funaudio.cosyvoice.ActionKeyboardUtils
import com.velriria.funaudio.cosyvoice.CandidateExpandPanel
import com.velriria.funaudio.cosyvoice.InputController
import com.velriria.funaudio.cosyvoice.KeyboardEngine
import com.velriria.funaudio.cosyvoice.LocaleManager
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.SidebarSymbolType
import com.velriria.funaudio.cosyvoice.T9SidebarSymbols
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.keyboard.InputMode
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyListView
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyboardView2
import com.velriria.funaudio.cosyvoice.ui.keyboard.SelfDrawCandidateView
import app.support.EmojiFilter

/**
 * 键盘+候选栏容器 — 将候选栏区域和键盘区域聚合为一个自定义View。
 *
 * Build copy: the candidate bar, its expand control and the expanded candidate grid over the
 * self-drawn keyboard, the T9 sidebar and the number sidebar, the return key's label, state and availability, and the
 * delete key's swipe anchor, the clipboard panel's place. The whole file stays in src/pending/java until the rest of its jobs
 * join.
 */

class KeyboardContainerView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : LinearLayout(context, attrs, defStyleAttr) {

    // 编辑器 imeOptions 传过来的原始动作值,默认 0。
    private var editorAction: Int = 0

    // 是否处于拼音组词中。一旦 true,Return 键使用提交标签,覆盖 editorAction。
    private var preeditActive: Boolean = false

    // 当前编辑框是否有文档文本,null 表示未知;参与决定 Return 是否可用。
    private var hasDocumentText: Boolean? = null

    /** 当前键盘模式 */
    var inputMode: InputMode? = null

    /** 键盘区FrameLayout（外部可直接访问用于addView） */
    var keyboardFrame: FrameLayout? = null

    /** 自绘键盘View */
    var selfDrawKeyboard: KeyboardView2? = null

    /** T9 前缀栏（侧边栏） */
    var selfDrawT9Prefix: KeyListView? = null

    /** 前缀栏是否有候选 */
    var hasCandidates = false
    private var deleteSwipeAnchor: View? = null

    /** 剪贴板面板 */
    var clipboardPanel: ClipboardHistoryPanel? = null

    /** 自绘候选栏 */
    var selfDrawCandidateView: SelfDrawCandidateView? = null

    /** 候选扩展面板 */
    var candidateExpandPanel: CandidateExpandPanel? = null

    /** 候选栏根节点 */
    var candidateBar: View? = null

    /** 候选栏展开按钮 */
    var candidateExpandBtn: ImageView? = null

    /** 预测栏是否已展示,展示后候选栏不再挂回 */
    var sharedTopBarHidden: Boolean = false
    /** 扩展面板关闭回调 */
    var onCandidateDismissListener: Runnable? = null
    /** 候选字长按回调 */
    var onCandidateLongPressed: Completion? = null
    /** 单字候选选中回调 */
    var onSingleCharCandidateSelected: Completion? = null
    /** 会话 id 提供者 */
    var sessionIdProvider: (() -> Long)? = null
    var pendingCandidates: List<String>? = null

    /** 上次加载的候选字数量 */
    @JvmField
    var lastCandidateCount: Int = 0

    /** 中英当前状态 */
    var chineseMode = false

    /** The expanded panel's backspace key; its T9 segment column picks through [candidateClickListener]. */
    @JvmField
    var backspaceCallback: ContainerCallback? = null
    var candidateClickListener: InputController? = null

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
        // A panel in the keyboard's place has no keyboard.
        if (mode == InputMode.CLIPBOARD_PANEL) {
            kbv.visibility = View.GONE
            selfDrawT9Prefix?.visibility = View.GONE
            return
        }
        // The 9 keys for T9; the Latin and other languages' keyboards draw the letters.
        kbv.switchLayout(when (mode) {
            InputMode.T9 -> KeyboardView2.LAYOUT_T9
            InputMode.NUMBER -> KeyboardView2.LAYOUT_NUMBER
            InputMode.SYMBOL -> KeyboardView2.LAYOUT_SYMBOL
            else -> KeyboardView2.LAYOUT_QWERTY
        })
        kbv.visibility = View.VISIBLE

        // The delete anchor is created lazily once, added to keyboardFrame with a zero size,
        // and reused on every later mode switch; its real bounds come from
        // layoutViewAtKeyRect.
        val fDeleteAnchor = deleteSwipeAnchor ?: View(context).let {
            it.visibility = View.VISIBLE
            deleteSwipeAnchor = it
            this.keyboardFrame?.addView(it, FrameLayout.LayoutParams(0, 0))
            it
        }
        fDeleteAnchor.layoutViewAtKeyRect(kbv)
        kbv.post { fDeleteAnchor.layoutViewAtKeyRect(kbv) }
        // The keyboard keeps a reference to the anchor so swipe gestures on the delete key can
        // be tied to this view.
        kbv.deleteSwipeAnchor = fDeleteAnchor
        val fT9Prefix = selfDrawT9Prefix
        val shouldShowPrefix = mode == InputMode.T9 || mode == InputMode.NUMBER
        if (mode == InputMode.NUMBER) {
            selfDrawT9Prefix?.setItems(
                T9SidebarSymbols.getSymbols(context, SidebarSymbolType.NUMBER),
                true
            )
        }
        if (shouldShowPrefix && fT9Prefix != null) {
            fT9Prefix.layoutT9PrefixAtKeyRect(kbv)
            // The key rects may only be right after the keyboard's next layout, and the keyboard's
            // own number and letter keys change its layout too: the sidebar follows each layout,
            // once it is done (a size set while the keys are laid out is lost to the sidebar's own layout).
            kbv.onLayoutChanged = Runnable { kbv.post { relayoutKeyOverlays() } }
        } else {
            fT9Prefix?.visibility = View.GONE
        }
    }

    /** A tab switched the page: the sidebar and the delete anchor follow the keys shown again. */
    fun onTabSwitched() {
        relayoutKeyOverlays()
    }

    /** 重新把 T9 前缀栏对齐到自绘键盘的按键区域 */
    fun relayoutKeyOverlays() {
        val kbv = selfDrawKeyboard ?: return
        selfDrawT9Prefix?.translationX = 0f
        val mode = inputMode
        if (mode == InputMode.T9 || mode == InputMode.NUMBER) {
            selfDrawT9Prefix?.layoutT9PrefixAtKeyRect(kbv)
        }
        deleteSwipeAnchor?.layoutViewAtKeyRect(kbv)
    }

    /**
     * 设置 T9 前缀栏的候选列表
     */
    fun setCandidates(candidates: List<String>?, hasContent: Boolean) {
        val view = selfDrawT9Prefix ?: return
        // hasCandidates is true only when content is flagged and the list is non-null and
        // non-empty; a null list with hasContent true still counts as no candidates.
        hasCandidates = hasContent && candidates?.isNotEmpty() == true
        view.setItems(candidates, hasContent)
    }

    /**
     * 布局变化后重新锚定覆盖层
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Overlays depend only on keyboard bounds, so unchanged layouts skip the repositioning.
        if (!changed) return
        val kbv = selfDrawKeyboard ?: return
        val fT9Prefix = selfDrawT9Prefix
        if (fT9Prefix != null && fT9Prefix.visibility == View.VISIBLE) {
            fT9Prefix.layoutT9PrefixAtKeyRect(kbv)
        }
        deleteSwipeAnchor?.layoutViewAtKeyRect(kbv)
    }

    // ══════════════════════════════════════════════
    // ── Return 键标签刷新 ──
    // ══════════════════════════════════════════════

    fun setEditorAction(editorAction: Int) {
        this.editorAction = editorAction
        // 只刷新 Return 一个键
        refreshReturnKeyLabel()
    }

    fun setPreeditActive(active: Boolean) {
        if (this.preeditActive == active) return
        this.preeditActive = active
        refreshReturnKeyLabel()
    }

    fun setHasDocumentText(hasDocumentText: Boolean?) {
        if (this.hasDocumentText == hasDocumentText) return
        this.hasDocumentText = hasDocumentText
        refreshReturnKeyLabel()
    }

    /** 按组词状态和编辑器动作刷新 Return 键的标签、样式状态与可用性 */
    fun refreshReturnKeyLabel() {
        val localeContext = LocaleManager.applyLocale(context)
        // While composing, the submit label overrides any editor action label.
        val label = if (preeditActive) {
            localeContext.getString(R.string.return_key_submit_label)
        } else {
            localeContext.getString(ActionKeyboardUtils.getLabelRes(editorAction))
        }
        val state = if (preeditActive) {
            // State codes: 1 for submit or done, 2 for go, search and send, 3 for next, 0
            // otherwise.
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
        // Return is always enabled while composing; otherwise it depends on the action and whether
        // the field has text, which may be unknown (null).
        val enabled = preeditActive || ActionKeyboardUtils.isEnabled(editorAction, hasDocumentText)
        selfDrawKeyboard?.setReturnKeyEnabled(enabled)
        Logger.d(TAG, "refreshReturnKeyLabel: hasPreedit=$preeditActive, action=$editorAction, label='$label'")
    }

    /**
     * 加载候选字
     */
    fun loadCandidates(maxN: Int): List<String> {
        val sessionId = sessionIdProvider?.invoke() ?: 0L
        // A zero session id, including when no provider is set, means no engine session: the
        // candidates already shown are returned unchanged and the count is cleared.
        if (sessionId == 0L) {
            lastCandidateCount = 0
            return selfDrawCandidateView?.candidates ?: emptyList()
        }
        val count = KeyboardEngine.getCandidateCountFiltered(maxN, sessionId)
        if (count <= 0) {
            lastCandidateCount = 0
            // With maxN of 0 and no engine candidates, the current bar contents are kept; for any
            // other maxN an empty count yields an empty list.
            if (maxN == 0) {
                return selfDrawCandidateView?.candidates ?: emptyList()
            }
            return emptyList()
        }

        val sentenceItems = KeyboardEngine.getCandidatesFiltered(sessionId, maxN, 0, count)
        // lastCandidateCount records the engine's count before emoji filtering, so it can be
        // larger than the returned list.
        lastCandidateCount = sentenceItems.size

        // 客户端emoji过滤
        val list = ArrayList<String?>(sentenceItems.size)
        for (item in sentenceItems) {
            list.add(item.text)
        }
        return EmojiFilter.filterSupported(list).filterNotNull()
    }

    /**
     * 候选栏可见性管理
     * 扩展面板展开时隐藏。
     */
    fun updateCandidateBarVisibility() {
        val bar = candidateBar ?: return
        // The expanded panel takes precedence over every other rule.
        if (candidateExpandPanel?.expanded == true) {
            bar.visibility = View.GONE
            return
        }
        bar.visibility = View.VISIBLE
    }

    companion object {
        fun KeyListView.layoutT9PrefixAtKeyRect(kbv: KeyboardView2) {
            // When the keyboard has no key with this code, the prefix bar is hidden instead of
            // being left at stale bounds.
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
            // Same rule as the prefix bar: a missing delete key hides the view, and bounds are
            // written only when they differ.
            val keyRect = kbv.getKeyRect(InputController.KEY_BACKSPACE)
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
}

private const val TAG = "KeyboardContainerView"
