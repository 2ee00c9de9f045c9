package com.velriria.funaudio.cosyvoice.equity

import com.velriria.funaudio.cosyvoice.FunTypeApp
import com.velriria.funaudio.cosyvoice.tools.Logger
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

object InviteRedeemer {
    private val INVITE_CODE_PATTERN = Regex("[A-Za-z0-9]{12}")
    private val requestedCodes = mutableSetOf<String>()
    @Volatile private var fetchInProgress = false
    @Volatile var pendingFetch: PendingInvite? = null
    @Volatile private var cachedCode: String? = null
    @Volatile var codeFetched = false
    @Volatile private var fetchFailed = false

    /** Whether an activity of the app is already started (a warm wake-up). */
    val isAppRunning: Boolean
        get() = FunTypeApp.startedActivityCount > 0

    /**
     * Suspends until the bound invite code is cached (non-empty), not bound (empty), the load failed, or 10 seconds pass.
     * Returns null when no code is bound.
     */
    suspend fun fetchBoundInviteCode(): String? {
        // Polls every 10 ms for up to 10 s, so a load that never finishes resolves as unbound
        // rather than suspending forever.
        val code = withTimeoutOrNull(10_000L) {
            while (isActive) {
                if (codeFetched) {
                    // A completed load with no cached code yields an empty string, which the
                    // caller below maps to null just like a timeout or failure.
                    return@withTimeoutOrNull cachedCode.orEmpty()
                }
                // Breaking out reaches the trailing null, so a failed load also falls back to
                // unbound without waiting out the timeout.
                if (fetchFailed) break
                delay(10)
            }
            null
        }
        if (code == null) {
            Logger.i("InviteRedeemer", "fetchBoundInviteCode: unbound/unloaded/failed/timeout, fallback unbound")
            return null
        }
        return if (code.isEmpty()) null else code
    }
}
