package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

/** Where a played time falls in the original tab: its row, the sentence in that row and, if timed, the word. */
data class PlaybackLocation(val rowIndex: Int, val sentenceIndex: Int, val wordIndex: Int?)
