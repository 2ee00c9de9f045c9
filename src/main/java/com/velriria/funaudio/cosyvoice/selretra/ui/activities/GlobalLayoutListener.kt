/*
 * Called by the view tree after every layout pass. For kind 1 it measures how far the visible
 * window frame stops short of the root view's bottom, and passes that height and a visibility flag
 * to the callback.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import callbacks.BiCallback

/**
 * ViewTreeObserver 全局布局监听器：
 * - kind=0：根据可见区域底部的历史最大值计算输入法高度，同步到 [SelreTraDetailActivity]
 * - kind=1：根据根视图高度计算输入法高度，并把高度和是否可见交给 [BiCallback] 回调
 */
class GlobalLayoutListener : ViewTreeObserver.OnGlobalLayoutListener {

    val kind: Int
    val view: View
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
                // layoutState is reused as the output Rect on each pass, so no object is allocated
                // per layout.
                val frame = layoutState as Rect
                val callback = target as BiCallback
                view.getWindowVisibleDisplayFrame(frame)
                val screenHeight = view.rootView.height
                // Example: a 2000 px root with frame bottom 1300 gives 700, which is over 500, so
                // it is reported visible.
                val imeHeight = (screenHeight - frame.bottom).coerceAtLeast(0)
                // 超过根视图高度四分之一才视为键盘可见
                callback.invoke(imeHeight, screenHeight > 0 && imeHeight > screenHeight / 4)
            }
        }
    }
}
