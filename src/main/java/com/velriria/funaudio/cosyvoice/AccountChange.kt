package com.velriria.funaudio.cosyvoice

/**
 * Identity change delivered to account identity listeners.
 */
internal data class AccountChange(
    val previousUserId: String,
    val userId: String,
    val reason: AccountIdentity.Reason,
) {
    override fun toString() =
        "Change(previousUserId=$previousUserId, userId=$userId, reason=$reason)"
}
