/*
 * Reduces a native upload result to one boolean. It is true only when the upload succeeded and
 * returned a non-blank URL, and errorMsg is ignored.
 */
package com.velriria.funaudio.cosyvoice

import callbacks.ValueCallback2

class UploadResultCallback(
    private val callback: ValueCallback2,
) : FeedbackManager.NativeCallback {
    override fun onResult(
        success: Boolean,
        ossUrl: String,
        errorMsg: String,
    ) {
        callback(success && ossUrl.isNotBlank())
    }
}
