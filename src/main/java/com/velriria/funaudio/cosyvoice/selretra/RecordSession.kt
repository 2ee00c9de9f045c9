/*
 * A plain mutable holder; recordId starts empty, paragraphs and sentences start as empty lists,
 * and only segmentIndex comes from the caller.
 */
package com.velriria.funaudio.cosyvoice.selretra

/**
 * The record being captured: its id once the engine created it, the live sentences folded from
 * the speech deltas, and the number of the current paragraph.
 */
class RecordSession(@JvmField var segmentIndex: Int) {
    @JvmField
    var recordId = ""

    @JvmField
    var paragraphs = ArrayList<String>()

    @JvmField
    internal val sentences = ArrayList<SentenceData>()
}
