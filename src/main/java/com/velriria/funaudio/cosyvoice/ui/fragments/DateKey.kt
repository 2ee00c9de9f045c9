/*
 * Wraps a date key string; toString renders it as Date(key=...).
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

internal data class DateKey(val key: String) : FragmentUtils() {
    override fun toString(): String = "Date(key=$key)"
}
