package com.velriria.funaudio.cosyvoice.equity

/** An invite code waiting to be redeemed: where it came from, the code, its channel and business tags. */
data class PendingInvite(val source: String, val inviteCode: String, val channel: String?, val biz: String?)
