package com.velriria.funaudio.cosyvoice

/**
 * Identity change delivered to account identity listeners.
 */
data class AccountChange(
    val previousUserId: String,
    val userId: String,
    val reason: AccountIdentityState.Reason,
) {
    override fun toString() =
        "Change(previousUserId=$previousUserId, userId=$userId, reason=$reason)"
}
