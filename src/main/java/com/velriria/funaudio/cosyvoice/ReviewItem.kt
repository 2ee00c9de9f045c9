/*
 * Holds one review entry: summary id, content, main and sub tags, and starred flag.
 */
package com.velriria.funaudio.cosyvoice

data class ReviewItem(val summaryId: String, val content: String, val tagMain: String, val tagSub: List<String>, val starred: Boolean)
