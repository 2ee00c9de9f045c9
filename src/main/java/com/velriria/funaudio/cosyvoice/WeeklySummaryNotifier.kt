/*
 * Forwards a finished weekly summary and its request id to the callback.
 */
package com.velriria.funaudio.cosyvoice

import com.velriria.funaudio.cosyvoice.ui.fragments.ResultCallback

internal fun notifyWeeklySummary(callback: ResultCallback, requestId: Int, summary: WeeklySummary) {
    callback.invoke(requestId, summary)
}
