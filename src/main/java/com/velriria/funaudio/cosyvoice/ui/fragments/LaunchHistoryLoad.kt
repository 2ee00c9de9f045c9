/*
 * Runs one history-load block in the given scope. However the block ends, only the newest request
 * clears the loading flag. If the scope is still active and the view exists, is not hidden and is
 * at least started, it settles freshness against the current revision and runs any queued sync.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import androidx.lifecycle.Lifecycle
import com.velriria.funaudio.cosyvoice.DailyReviewApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun InputMethodHistoryFragment.launchHistoryLoad(
    loadScope: CoroutineScope,
    requestId: Long,
    block: suspend CoroutineScope.() -> Unit
) {
    try {
        block(loadScope)
    } finally {
        // Only the most recent load settles the loading state and applies queued syncs.
        if (requestId == revisionCounter) {
            loading = false
            // A scope with no Job counts as active.
            val active = loadScope.coroutineContext[Job]?.isActive ?: true
            if (active && _binding != null && !isHidden &&
                viewLifecycleOwner.lifecycle.currentState >= Lifecycle.State.STARTED) {
                val rev = DailyReviewApi.revisionFlowReadOnly.value
                val decision = dataFreshness.applySettled(rev)
                // A queued date moves the list to that day, a queued clear reloads it from the
                // start, and anything else does nothing.
                when (val queued = pendingSync.consumePending(decision)) {
                    is DateKey -> syncToDate(queued.key)
                    ClearState.INSTANCE -> refreshHistory(resetList = true)
                    else -> Unit
                }
            }
        }
    }
}
