/*
 * Pairs a tag with its count as an immutable value holder.
 */
package com.velriria.funaudio.cosyvoice

data class TagCount(val tag: String, val count: Int)
