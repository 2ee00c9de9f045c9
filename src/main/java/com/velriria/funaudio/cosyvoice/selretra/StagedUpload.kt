package com.velriria.funaudio.cosyvoice.selretra

/** A picked file copied to a temp path, waiting for the history page's upload tab. */
data class StagedUpload(val path: String, val displayName: String)
