/*
 * Handles long presses for two screens chosen by kind. Kind 0 casts the activity to AboutActivity
 * and copies its version label to the clipboard. Any other kind casts it to CommunityActivity and
 * saves the bundled community QR code into the shared Pictures collection through MediaStore.
 * Every path returns true, so the long press is always consumed.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.ToastUtils

internal class AboutLongClickListener(
    private val activity: BaseActivity,
    private val kind: Int
) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        when (kind) {
        0 -> {
            val about = activity as AboutActivity
            val clipboard =
                about.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip =
                ClipData.newPlainText(
                    "version_name",
                    about.getVersionLabel(),
                )
            clipboard.setPrimaryClip(clip)
            ToastUtils.showResourceText(
                about,
                R.string.toast_copied,
                style = ToastUtils.Style.SUCCESS,
            )
            return true
        }
        else -> {
            val act = activity as CommunityActivity
            // qrSaved blocks repeat saves for the life of this activity instance, and it is set
            // only after the write and update finish without an exception.
            if (act.qrSaved) {
                ToastUtils.showResourceText(
                    act,
                    R.string.qr_already_saved,
                )
                return true
            }
            val bitmap =
                BitmapFactory.decodeResource(
                    act.resources,
                    R.drawable.qrcode_community,
                )
            if (bitmap == null) {
                ToastUtils.showResourceText(act, R.string.qr_save_failed, style = ToastUtils.Style.ERROR)
                return true
            }

            // 保存到系统相册 Pictures 目录
            val filename = "community_qrcode_${System.currentTimeMillis()}.png"
            val contentValues =
                ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                    // RELATIVE_PATH and IS_PENDING are MediaStore columns from Android 10 (API
                    // 29). IS_PENDING 1 keeps the entry hidden from other apps while it is being
                    // written.
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }

            val resolver = act.contentResolver
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            if (uri == null) {
                ToastUtils.showResourceText(act, R.string.qr_save_failed, style = ToastUtils.Style.ERROR)
                return true
            }

            try {
                // PNG is lossless, so compress ignores the quality of 100.
                resolver.openOutputStream(uri)?.use { output ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
                }
                // Clearing the values first means the update sends only IS_PENDING 0, which
                // publishes the finished image.
                contentValues.clear()
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(uri, contentValues, null, null)
                act.qrSaved = true
                ToastUtils.showResourceText(act, R.string.qr_save_success, style = ToastUtils.Style.SUCCESS)
            } catch (e: Exception) {
                ToastUtils.showResourceText(act, R.string.qr_save_failed, style = ToastUtils.Style.ERROR)
            }
            return true
        }
        }
    }
}
