package com.velriria.funaudio.cosyvoice

class UploadResultCallback(
    private val callback: (Boolean) -> Unit,
) : FeedbackManager.NativeCallback {
    override fun onResult(
        success: Boolean,
        ossUrl: String,
        errorMsg: String,
    ) {
        // An upload counts as successful only if the native side reports success and returns a
        // non-blank URL.
        callback(success && ossUrl.isNotBlank())
    }
}
