/*
 * Value-compared pair holding a candidate text and its comment string.
 */
package com.velriria.funaudio.cosyvoice

data class Candidate(val text: String, val comment: String)
