package com.velriria.funaudio.cosyvoice.selretra

/**
 * Pending upload: file path and title.
 */
data class StagedUpload(val filePath: String, val title: String)
