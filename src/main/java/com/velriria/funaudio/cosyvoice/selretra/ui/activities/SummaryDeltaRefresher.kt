package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine
import com.velriria.funaudio.cosyvoice.tools.Logger

class SummaryDeltaRefresher(
    private val activity: SelreTraDetailActivity
) : SelreTraEngine.SummaryDeltaListener {
    
    override fun onSummaryDelta(recordId: String) {
        // Callbacks for other records are dropped, so one detail screen only refreshes its own
        // record.
        if (recordId != activity.recordId) return
        Logger.i("SelreTraDetailActivity", 
            "onSummaryDelta: recordId=$recordId, triggering delta refresh")
        // Mode 4 of SelreTraDetailTask runs on the UI thread because the engine callback may
        // arrive on another thread.
        activity.runOnUiThread(SelreTraDetailTask(activity, 4))
    }
}
