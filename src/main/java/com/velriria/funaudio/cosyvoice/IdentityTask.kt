package com.velriria.funaudio.cosyvoice

/** A restore or logout the identity pipeline waits on; [bornAt] is elapsed realtime. */
class IdentityTask(val id: Long, val bornAt: Long)
