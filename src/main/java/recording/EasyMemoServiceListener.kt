package recording

import com.velriria.funaudio.cosyvoice.selretra.SelreTraService

/** Told each new recording state of the memo session. */
typealias EasyMemoServiceListener = (SelreTraService.RecordingState) -> Unit
