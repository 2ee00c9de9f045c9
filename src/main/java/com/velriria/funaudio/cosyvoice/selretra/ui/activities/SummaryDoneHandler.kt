package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine
import com.velriria.funaudio.cosyvoice.tools.Logger

class SummaryDoneHandler(
    private val activity: SelreTraDetailActivity
) : SelreTraEngine.SummaryDoneListener {
    
    override fun onSummaryDone(recordId: String) {
        // Ignores completion for any record other than the one this screen shows.
        if (recordId != activity.recordId) return
        Logger.i("SelreTraDetailActivity", "onSummaryDone: recordId=$recordId")
        // Mode 5 of SelreTraDetailTask is posted to the UI thread for the final summary update.
        activity.runOnUiThread(SelreTraDetailTask(activity, 5))
    }
}
