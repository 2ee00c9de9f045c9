package com.velriria.funaudio.cosyvoice.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import callbacks.Completion
import callbacks.ContainerCallback
import com.velriria.funaudio.cosyvoice.CandidateExpandPanel
import com.velriria.funaudio.cosyvoice.InputController
import com.velriria.funaudio.cosyvoice.KeyboardEngine
import com.velriria.funaudio.cosyvoice.ui.keyboard.InputMode
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyboardView2
import com.velriria.funaudio.cosyvoice.ui.keyboard.SelfDrawCandidateView
import app.support.EmojiFilter

/**
 * 键盘+候选栏容器 — 将候选栏区域和键盘区域聚合为一个自定义View。
 *
 * Build copy: the candidate bar, its expand control and the expanded candidate grid over the
 * self-drawn keyboard. The whole file stays in src/pending/java until the rest of its jobs join.
 */

class KeyboardContainerView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : LinearLayout(context, attrs, defStyleAttr) {

    /** 当前键盘模式 */
    var inputMode: InputMode? = null

    /** 键盘区FrameLayout（外部可直接访问用于addView） */
    var keyboardFrame: FrameLayout? = null

    /** 自绘键盘View */
    var selfDrawKeyboard: KeyboardView2? = null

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
        kbv.visibility = View.VISIBLE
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
}
