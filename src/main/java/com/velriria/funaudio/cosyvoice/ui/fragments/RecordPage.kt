/*
 * Holds fetched records and whether loading found nothing more to fetch.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

data class RecordPage<T>(val records: ArrayList<T>, val isAllLoaded: Boolean) {
    override fun toString(): String = "Result(records=$records, isAllLoaded=$isAllLoaded)"
}
