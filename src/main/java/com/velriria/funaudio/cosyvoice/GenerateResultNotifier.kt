/*
 * Forwards a generate result to its callback, then broadcasts a data change on success.
 */
package com.velriria.funaudio.cosyvoice

internal fun notifyGenerateResult(callback: DailyReviewApi.GenerateCallback, result: Int) {
    callback.onResult(result)
    if (result == 0) {
        DailyReviewApi.notifyDataChanged()
    }
}
