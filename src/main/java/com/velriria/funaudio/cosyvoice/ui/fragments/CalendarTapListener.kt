/*
 * Single-method callback for a tap on the title bar's calendar icon.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

/** A title bar's calendar side icon tap (KeyViewUtils.bindKeyView, ClickAction kind 4). */
fun interface CalendarTapListener {
    fun onTap()
}
