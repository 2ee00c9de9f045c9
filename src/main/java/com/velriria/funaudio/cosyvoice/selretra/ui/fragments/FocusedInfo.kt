/*
 * Holds an attention id with a changeable text snapshot; data-class equality compares both fields.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

data class FocusedInfo(
    val attentionId: Long,
    var snapshot: String,
)
