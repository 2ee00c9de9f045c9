/*
 * Asks the engine whether the record's summary is unlocked and sets the host's lock flag before
 * refreshing the equity mask; a nonzero rc leaves the record locked.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine
import com.velriria.funaudio.cosyvoice.tools.Logger

internal suspend fun startEquityUnlockQuery(host: SelreTraDetailActivity) {
    val pair = SelreTraEngine.queryRecordSummaryUnlocked(host.recordId)
    val state = pair.first
    val unlocked = pair.second
    if (host.isFinishing || host.isDestroyed) return
    host.equityQueryDone = true
    // A failed query is treated like an unlocked record.
    if (state != 0) {
        Logger.e("SelreTraDetailActivity", "startEquityUnlockQuery: query failed cause=rc_$state recordId=${host.recordId}")
        host.equityLocked = true
    } else {
        Logger.i("SelreTraDetailActivity", "startEquityUnlockQuery: unlocked=${unlocked == 1} recordId=${host.recordId}")
        // Only unlocked == 1 clears the lock; 0 or any other value keeps it.
        host.equityLocked = unlocked == 1
    }
    host.updateEquityMask()
}
