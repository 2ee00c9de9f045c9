package com.velriria.funaudio.cosyvoice.globalvoice

/** The permissions global voice needs, in the order the flow asks for them. */
enum class Permission { OVERLAY, ACCESSIBILITY, BACKGROUND }
