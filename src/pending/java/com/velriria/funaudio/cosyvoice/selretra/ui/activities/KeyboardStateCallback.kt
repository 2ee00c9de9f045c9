/*
 * Two-argument callback whose kind fixes both the owner type and what the arguments mean. Kind 0
 * takes a keyboard height and visibility for SelreTraDetailActivity, the same (Int, Boolean) pair
 * that GlobalLayoutListener's kind 1 passes. Any other kind takes a history record and its
 * position for SearchActivity. Both branches return Unit.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import callbacks.BiCallback
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.SelreTraTodoFragment
import com.velriria.funaudio.cosyvoice.ui.BaseActivity
import com.velriria.funaudio.cosyvoice.ui.fragments.FragmentUtils
import app.ui.lists.DictationRecord

/**
 * 双参数回调：
 * - kind=0 [SelreTraDetailActivity] 输入法高度/可见性变化：更新状态、底部间距和待办页
 * - 其他 [SearchActivity] 点击历史记录：弹出历史详情
 */
class KeyboardStateCallback(
    val owner: BaseActivity,
    val kind: Int
) : BiCallback {

    override fun invoke(first: Any?, second: Any?): Any {
        when (kind) {
            0 -> {
                // The casts assume the sender passes (Int height, Boolean visible) in that order;
                // any other shape throws ClassCastException here.
                val height = first as Int
                val visible = second as Boolean
                (owner as SelreTraDetailActivity).let { self ->
                    if (visible != self.keyboardVisible || height != self.bottomBarHeight) {
                        self.keyboardVisible = visible
                        self.bottomBarHeight = height
                        // Bottom padding is recomputed only while searching; outside search the
                        // new height is just stored.
                        if (self.isSearching) {
                            self.updateBottomPadding()
                        }
                        (self.getCurrentTabFragment() as SelreTraTodoFragment?)?.onFocusChanged(
                            self.bottomBarHeight,
                            self.keyboardVisible
                        )
                    }
                }
                return Unit
            }
            else -> {
                // Any kind other than 0 is treated as a history click, so the owner must be a
                // SearchActivity and the arguments (DictationRecord, Int position).
                val record = first as DictationRecord
                val position = second as Int
                (owner as SearchActivity).let { self ->
                    self.resetState()
                    FragmentUtils.createHistoryDetailDialog(record, position, false)
                        .show(self.supportFragmentManager, "history_detail")
                }
                return Unit
            }
        }
    }
}
