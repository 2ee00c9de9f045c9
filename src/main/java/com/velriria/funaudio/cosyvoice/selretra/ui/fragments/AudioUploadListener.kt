/*
 * Moves an upload result from the engine callback onto the fragment's mainHandler, bundling it
 * with the local path, file name, delete flag and temp path into an UploadCompleteTask.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine

class AudioUploadListener(val fragment: CustomUploadHistoryFragment, val localPath: String, val fileName: String, val deleteSource: Boolean, val tempFilePath: String) : SelreTraEngine.AudioUploadCallback {
    override fun onComplete(success: Boolean, ossUrl: String, errorMessage: String) { fragment.mainHandler.post(UploadCompleteTask(fragment, success, ossUrl, localPath, fileName, errorMessage, deleteSource, tempFilePath)) }
}
