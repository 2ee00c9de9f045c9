/*
 * Writes the chosen content into a selretra_share folder under the cache directory and offers it
 * to other apps through a chooser with a FileProvider content URI.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.core.content.FileProvider
import com.velriria.funaudio.cosyvoice.R
import java.io.File

/**
 * Shares the record from the detail's more menu: 0 a picture of the shown content, 1 the
 * transcript [text] as a text file.
 */
class DetailShareAction(private val activity: SelreTraDetailActivity, private val text: String, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        val e = activity
        val dir = File(e.cacheDir, "selretra_share").apply { mkdirs() }
        // Separator characters become underscores so the file stays in that folder; a missing or
        // empty title falls back to recordId, e.g. a/b gives a_b.png.
        val name = e.detailData?.title?.replace(File.separatorChar, '_')?.ifEmpty { null } ?: e.recordId
        val file: File
        val type: String
        if (kind == 0) {
            val view = e.binding.summaryContainer
            // Kind 0 draws summaryContainer as it is laid out now; width and height are at least 1
            // because createBitmap rejects 0, so a hidden container gives a 1x1 image.
            val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.WHITE)
            view.draw(canvas)
            file = File(dir, "$name.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            type = "image/png"
        } else {
            file = File(dir, "$name.txt")
            file.writeText(text)
            type = "text/plain"
        }
        // The authority is the package name plus .fileprovider and must match a declared provider
        // covering the cache folder, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(e, e.packageName + ".fileprovider", file)
        // The read grant lets the chosen app open the content URI.
        val send = Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        e.startActivity(Intent.createChooser(send, e.getString(R.string.selretra_detail_share_title)))
        return Unit
    }
}
