/*
 * Stores a like as 1 or 0 for this record's task and returns the manager's Int result.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.HistoryManager
import app.ui.lists.DictationRecord

internal fun DictationRecord.likeRecord(liked: Boolean): Int {
	return HistoryManager.like(taskId, if (liked) 1 else 0)
}
