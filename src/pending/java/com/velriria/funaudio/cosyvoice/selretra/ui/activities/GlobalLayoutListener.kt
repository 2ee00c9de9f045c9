package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import callbacks.BiCallback
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.SelreTraTodoFragment
import kotlin.jvm.internal.Ref

/**
 * ViewTreeObserver 全局布局监听器：
 * - kind=0：根据可见区域底部的历史最大值计算输入法高度，同步到 [SelreTraDetailActivity]
 * - kind=1：根据根视图高度计算输入法高度，并把高度和是否可见交给 [BiCallback] 回调
 */
class GlobalLayoutListener : ViewTreeObserver.OnGlobalLayoutListener {

    val kind: Int
    val view: View
    /**
     * Per-kind mutable state that outlives each pass: a Rect refilled on every layout for kind 1,
     * or the IntRef holding the baseline bottom.
     */
    val layoutState: Any
    val target: Any

    constructor(kind: Int, view: View, layoutState: Any, target: Any) {
        this.kind = kind
        this.view = view
        this.layoutState = layoutState
        this.target = target
    }

    override fun onGlobalLayout() {
        when (kind) {
            1 -> {
                val frame = layoutState as Rect
                val callback = target as BiCallback
                view.getWindowVisibleDisplayFrame(frame)
                val screenHeight = view.rootView.height
                // Example: root height 2400 and frame bottom 1500 give an IME height of 900, which
                // is above 2400 / 4 = 600, so it counts as visible. A negative difference is
                // clamped to 0.
                val imeHeight = (screenHeight - frame.bottom).coerceAtLeast(0)
                // 超过根视图高度四分之一才视为键盘可见
                callback.invoke(imeHeight, screenHeight > 0 && imeHeight > screenHeight / 4)
            }
            else -> {
                // The IntRef is shared across layout passes and keeps the largest visible bottom
                // seen so far, which serves as the keyboard-closed baseline.
                val maxBottom = layoutState as Ref.IntRef
                val activity = target as SelreTraDetailActivity
                val rect = Rect()
                view.getWindowVisibleDisplayFrame(rect)
                val bottom = rect.bottom
                // The baseline only grows, so once the full height has been seen a later smaller
                // bottom is read as the keyboard. Example: max 2400, now 1500, giving 900.
                if (bottom > maxBottom.element) {
                    maxBottom.element = bottom
                }
                val imeHeight = (maxBottom.element - bottom).coerceAtLeast(0)
                // Here visibility is derived from the height alone (any height above 0), unlike
                // the quarter threshold used in kind 1.
                if (imeHeight != activity.bottomBarHeight) {
                    activity.bottomBarHeight = imeHeight
                    activity.keyboardVisible = imeHeight > 0
                    if (activity.isSearching) activity.updateBottomPadding()
                    (activity.getCurrentTabFragment() as SelreTraTodoFragment?)
                        ?.onFocusChanged(activity.bottomBarHeight, activity.keyboardVisible)
                }
            }
        }
    }
}
