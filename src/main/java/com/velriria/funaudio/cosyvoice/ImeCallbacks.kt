/*
 * The typing path sends composition text, T9 segments, the language flag and status lines to
 * whatever implements these calls.
 */
package com.velriria.funaudio.cosyvoice

/**
 * What the typing path shows outside the editor: the composition, the T9 prefix segments, the
 * language button and a status line.
 */
interface ImeCallbacks {
    fun updateComposingText(text: String)
    fun onT9PrefixSegmentsUpdated(segments: List<String>)
    fun updateLanguageButton(chinese: Boolean)
    fun showStatus(status: String)
}
