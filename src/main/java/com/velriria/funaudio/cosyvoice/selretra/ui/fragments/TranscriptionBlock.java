/*
 * An empty interface with no methods. Transcription implements it, and ExpandableSheet.getContent
 * returns it.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

public interface TranscriptionBlock {
}
