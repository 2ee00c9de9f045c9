/*
 * Holds visibility, a connection flag and a host as one immutable, value-compared state.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

data class RetryEditorState(
    val visible: Boolean,
    val hasConnection: Boolean,
    val host: String
)
