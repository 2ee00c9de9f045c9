/*
 * Queries one page of 30 history records at the given offset and turns any failure into a logged
 * null.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.HistoryManager
import com.velriria.funaudio.cosyvoice.tools.Logger
import java.util.concurrent.CancellationException

internal fun queryRecordsOrNull(offset: Int): Array<out HistoryManager.Record?>? {
	return try {
		HistoryManager.query(30, offset)
	} catch (e: CancellationException) {
		throw e
	} catch (e: Exception) {
		Logger.e("InputMethodHistoryFrag", "query failed, cause=${e.message}")
		null
	}
}
