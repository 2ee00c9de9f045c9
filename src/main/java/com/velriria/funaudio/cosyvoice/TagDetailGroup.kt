/*
 * Groups a list of tag detail items under one date string.
 */
package com.velriria.funaudio.cosyvoice

data class TagDetailGroup(val date: String, val items: List<TagDetailItem>)
