/*
 * Accepts a single audio stream sent with ACTION_SEND, copies it into a local temp file off the
 * main thread, and parks it in SharedHolder as a StagedUpload. MainActivity is then started with
 * navigate_to set to custom_upload, and the upload history fragment picks the staged file out of
 * SharedHolder when it resumes. The activity shows no UI of its own.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.selretra.AudioMimeTypes
import com.velriria.funaudio.cosyvoice.selretra.SharedHolder
import com.velriria.funaudio.cosyvoice.selretra.StagedUpload
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Receives audio shared from another app (enabled by ShareEntryGate): the file is copied and
 * staged as the Home tab's upload banner does, then History's Uploads tab opens and uploads it.
 */
class ShareReceiveActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
        // Any other action, or a send with no EXTRA_STREAM Uri, closes at once without a toast.
        if (intent.action != Intent.ACTION_SEND || uri == null) {
            finish()
            return
        }
        // The provider's display name becomes the staged title and the temp file's name. If the
        // query gives no cursor, no DISPLAY_NAME column or no rows, "audio_" plus the current
        // epoch milliseconds is used.
        val displayName = contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
        } ?: "audio_${System.currentTimeMillis()}"
        lifecycleScope.launch {
            // The copy runs on Dispatchers.IO. A null result means it failed, and only an error
            // toast is shown.
            val tempFile = withContext(Dispatchers.IO) { AudioMimeTypes.copyUriToTempFile(applicationContext, uri, displayName) }
            if (tempFile == null) {
                ToastUtils.show(applicationContext, R.string.upload_file_copy_failed, null, ToastUtils.Style.ERROR)
            } else {
                // Replaces any staged upload that was not yet picked up.
                SharedHolder.sharedInstance = StagedUpload(tempFile.absolutePath, displayName)
                Logger.i("ShareReceiveActivity", "shared file staged, route to custom upload tab")
                // CLEAR_TOP with NEW_TASK clears whatever sits above an existing MainActivity
                // rather than stacking another copy on top.
                startActivity(
                    Intent(this@ShareReceiveActivity, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("navigate_to", "custom_upload")
                )
            }
            // Placed after both branches so the activity closes on success and failure alike, once
            // the coroutine resumes.
            finish()
        }
    }
}
