package com.velriria.funaudio.cosyvoice.equity

/** The invite rewards: the code bound by this account, how many were invited, what was obtained. */
data class InviteDetail(
    val bindInviteCode: String,
    val inviteNum: Int,
    val hotWordsDaysObtained: Int,
    val recordSummaryObtained: Int,
    val styleStrategyObtained: Int,
)
