package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import callbacks.BiCallback
import com.velriria.funaudio.cosyvoice.ui.BaseActivity
import com.velriria.funaudio.cosyvoice.ui.fragments.FragmentUtils
import app.ui.lists.DictationRecord

/**
 * 双参数回调：
 * - 其他 [SearchActivity] 点击历史记录：弹出历史详情
 * Build copy: the search kind only; kind 0 (the detail screen's keyboard height) is in the full file in src/pending.
 */
class KeyboardStateCallback(
    val owner: BaseActivity,
    val kind: Int
) : BiCallback {

    override fun invoke(first: Any?, second: Any?): Any {
        // Any kind other than 0 is treated as a history click, so the owner must be a
        // SearchActivity and the arguments (DictationRecord, Int position).
        val record = first as DictationRecord
        val position = second as Int
        (owner as SearchActivity).let { self ->
            self.hideKeyboard()
            FragmentUtils.createHistoryDetailDialog(record, position, false)
                .show(self.supportFragmentManager, "history_detail")
        }
        return Unit
    }
}
