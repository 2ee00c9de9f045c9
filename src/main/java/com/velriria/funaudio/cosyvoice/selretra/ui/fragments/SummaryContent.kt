/*
 * Wraps a summary's markdown text as a transcription block; toString prints it under the name
 * Summary.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

data class SummaryContent(val markdown: String) : TranscriptionBlock {
    override fun toString(): String = "Summary(markdown=$markdown)"
}
