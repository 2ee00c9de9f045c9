package com.velriria.funaudio.cosyvoice

/**
 * 账号状态快照。
 * @param state 账号状态
 * @param userId 用户ID，可为空
 */
data class AccountSnapshot(
    val state: AccountIdentityState.State,
    val userId: String?
) {
    /**
     * The output keeps the field order state, then userId.
     */
    override fun toString(): String = "Snapshot(state=$state, userId=$userId)"
}
