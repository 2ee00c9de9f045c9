/*
 * Reposts an engine summary-done event to the fragment's mainHandler as a DeferredUiAction of kind
 * 0 carrying the record id.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine

class SummaryDoneCallback(val fragment: CustomUploadHistoryFragment) : SelreTraEngine.SummaryDoneListener {
    override fun onSummaryDone(recordId: String) { fragment.mainHandler.post(DeferredUiAction(0, fragment, recordId)) }
}
