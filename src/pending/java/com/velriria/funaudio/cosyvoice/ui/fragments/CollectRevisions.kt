/*
 * Passes each value of the shared revision flow to the fragment's revision collector.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.DailyReviewApi

internal suspend fun InputMethodHistoryFragment.collectRevisions() {
	DailyReviewApi.revisionFlowReadOnly.collect(revisionCollector())
}
