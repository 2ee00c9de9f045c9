/*
 * Serializable record of a text annotation on a meeting, spanning a start and end time in
 * milliseconds.
 */
package com.velriria.funaudio.cosyvoice.selretra.models

import java.io.Serializable

data class SelreTraAnnotation(
  val annotationId: String,
  val meetingId: String,
  val annotationText: String,
  val startTimeMs: Long,
  val endTimeMs: Long,
  val createdAtMs: Long,
  val updatedAtMs: Long
) : Serializable
