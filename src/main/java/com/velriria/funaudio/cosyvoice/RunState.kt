/*
 * Immutable snapshot of a latency test run: ids, busy flags, samples, report, and status strings
 * for the local, sls and oss destinations.
 */
package com.velriria.funaudio.cosyvoice

/**
 * failed needs a report, no delivery in progress, and any status equal to "failed". canStart needs
 * all busy flags off and either no report or local "saved", so a report with local "idle" blocks a
 * new run.
 */
data class RunState(val netId: String = "", val runId: String = "", val running: Boolean = false, val nativeBusy: Boolean = false,
  val deliveryBusy: Boolean = false, val uploadBusy: Boolean = false, val attempted: Int = 0, val samples: List<Sample> = emptyList(),
  val report: LatencyReport? = null, val local: String = "idle", val localPath: String = "", val sls: String = "idle", val oss: String = "idle", val message: String = "") { val failed get() = report != null && !deliveryBusy && (local == "failed" || sls == "failed" || oss == "failed"); val canStart get() = !running && !nativeBusy && !deliveryBusy && !uploadBusy && (report == null || local == "saved") }
