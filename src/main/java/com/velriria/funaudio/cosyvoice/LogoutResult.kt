/*
 * Carries whether local logout state was cleared and the server's status text.
 */
package com.velriria.funaudio.cosyvoice

data class LogoutResult(
    val localCleared: Boolean,
    val serverStatus: String
)
