/*
 * Saves edited text through the IO-bound update. On success it swaps the matching loaded record
 * for a copy with the new content and status 1; on failure it shows an error toast.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import app.ui.lists.DictationRecord

internal suspend fun InputMethodHistoryFragment.handleEditResult(text: String, recordId: Long) {
	val success = updateTextAndStatusOnIo(recordId, text)
	if (success) {
		// If no loaded record has this id, there is nothing to replace, so it returns without
		// touching the list.
		val record = items.firstOrNull { it is DictationRecord && it.dbId == recordId } as? DictationRecord
			?: return
		replaceRecord(record, record.copy(content = text, itemStatus = 1))
	} else {
		// A detached fragment has no context, so the toast is skipped.
		val ctx = context ?: return
		ToastUtils.showResourceText(ctx, R.string.text_edit_update_failed, null, ToastUtils.Style.ERROR)
	}
}
