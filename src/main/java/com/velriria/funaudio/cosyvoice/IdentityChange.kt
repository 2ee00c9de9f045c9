/*
 * Records an account identity switch from one user id to another, with its reason.
 */
package com.velriria.funaudio.cosyvoice

data class IdentityChange(val previousUserId: String, val userId: String, val reason: AccountIdentityState.Reason) {
    override fun toString(): String = "Change(previousUserId=$previousUserId, userId=$userId, reason=$reason)"
}
