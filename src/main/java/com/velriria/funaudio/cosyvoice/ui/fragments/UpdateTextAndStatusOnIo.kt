/*
 * Writes new text with status 1 for a record on the IO dispatcher and returns the manager's
 * result.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.HistoryManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateTextAndStatusOnIo(recordId: Long, text: String) = withContext(Dispatchers.IO) {
	HistoryManager.updateTextAndStatus(recordId, text, 1)
}
