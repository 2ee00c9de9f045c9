/*
 * Forwards the engine's offline task events to the fragment's mainHandler. Created and done become
 * UploadRecordTask kinds 0 and 1 with the record id and file URL, while a failure posts an
 * InputStateTask carrying the code, URL and message.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import com.velriria.funaudio.cosyvoice.InputStateTask
import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine

class UploadTaskCallback(val fragment: CustomUploadHistoryFragment) : SelreTraEngine.OfflineTaskCallback {
    override fun onCreated(recordId: String, fileUrl: String) { fragment.mainHandler.post(UploadRecordTask(0, fragment, recordId, fileUrl)) }
    override fun onDone(recordId: String, fileUrl: String) { fragment.mainHandler.post(UploadRecordTask(1, fragment, recordId, fileUrl)) }
    override fun onFailed(fileUrl: String, code: Int, message: String) { fragment.mainHandler.post(InputStateTask(code, fragment, fileUrl, message)) }
}
