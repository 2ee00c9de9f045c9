/*
 * Finishes an upload once posted by the upload listener. It deletes the temp file if asked, then,
 * while the fragment is added, either maps the returned URL to the local path and starts file
 * recording, or drops the local record and shows an error toast.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import java.io.File

class UploadCompleteTask(val fragment: CustomUploadHistoryFragment, val success: Boolean, val ossUrl: String, val localPath: String, val fileName: String, val errorMessage: String, val deleteSource: Boolean, val tempFilePath: String) : Runnable {
    override fun run() {
        // Deletion comes before the isAdded check, so the temp file goes even after the fragment
        // has left; runCatching swallows any failure.
        if (deleteSource) { runCatching { File(tempFilePath).delete() } }
        if (!fragment.isAdded) return
        // A reported success with an empty URL takes the failure path.
        if (success && ossUrl.isNotEmpty()) {
            Logger.i("CustomUploadHistFrag", "upload complete ossUrl=$ossUrl")
            // ossUrl -> localPath \u6620\u5c04
            fragment.localToRecordId[ossUrl] = localPath
            // The URL mapping is stored before starting and removed again below if the engine
            // refuses the start.
            val ok = SelreTraEngine.startFileRecording(ossUrl, fileName)
            if (!ok) {
                Logger.e("CustomUploadHistFrag", "startFileRecording failed cause=enqueue ossUrl=$ossUrl")
                fragment.removeLocalRecord(localPath)
                fragment.localToRecordId.remove(ossUrl)
                ToastUtils.showMessage(fragment.requireContext(), fragment.getString(R.string.custom_upload_invalid), style = ToastUtils.Style.ERROR)
            }
        } else {
            Logger.e("CustomUploadHistFrag", "upload failed cause=oss msg=$errorMessage")
            fragment.removeLocalRecord(localPath)
            ToastUtils.showMessage(fragment.requireContext(), fragment.getString(R.string.custom_upload_invalid), style = ToastUtils.Style.ERROR)
        }
    }
}
