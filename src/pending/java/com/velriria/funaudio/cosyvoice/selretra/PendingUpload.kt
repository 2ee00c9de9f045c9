package com.velriria.funaudio.cosyvoice.selretra

/**
 * Pending upload: file path and title.
 */
data class PendingUpload(val filePath: String, val title: String)
