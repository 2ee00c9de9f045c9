/*
 * Builds a dialog that shows a ready-made card view over three buttons, and turns a second,
 * provider-supplied view into a bitmap for each button. Share does everything on the main thread:
 * it draws, writes the PNG, opens the chooser, reports through the config's callback and closes.
 * Save image and WeChat draw on the main thread, do the file work on a worker thread, and post the
 * outcome back through the main-looper handler as a task object. The saving and sharing flags keep
 * a repeated tap from starting a second run.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.UiActionTask
import com.velriria.funaudio.cosyvoice.tools.Logger
import java.io.File

/**
 * The share panel: the config's card over a Share button, which draws the card into a PNG under
 * cacheDir/share and hands it to the system share sheet, and a Save image button, which saves the
 * PNG to the gallery (UiActionTask kind 5 tells how it went), and a WeChat button, which hands the
 * PNG to WeChat's share page (UiActionRunnable kind 5).
 */
class SharePanelDialog(val activity: Activity, val config: ShareSheetConfig) : Dialog(activity) {

    /**
     * Bound to the main looper, so results computed on the worker threads run where views may be
     * touched.
     */
    val handler = Handler(Looper.getMainLooper())
    /** Set while the image is being saved, so a second tap does not save it twice. */
    var saving = false
    /** Set while the image is being handed to WeChat. */
    var sharing = false
    private val panel: LinearLayout

    init {
        val density = activity.resources.displayMetrics.density
        // Card size in pixels: 280 dp at density 3 gives 840 px wide, and an aspect ratio of 1.5
        // makes it 1260 px high.
        val width = (config.qrCardWidthDp * density).toInt()
        panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, (16 * density).toInt(), 0, (16 * density).toInt())
        }
        (config.shareCardView.parent as? ViewGroup)?.removeView(config.shareCardView)
        // The view was detached from any earlier parent just before, because adding a view that
        // still has a parent makes addView throw; this lets a new panel reuse the same config's
        // view.
        panel.addView(config.shareCardView, LinearLayout.LayoutParams(width, (width * config.cardAspectRatio).toInt()))
        val share = TextView(activity).apply {
            setText(R.string.share_panel_share)
            textSize = 16f
            gravity = Gravity.CENTER
            setPadding((24 * density).toInt(), (12 * density).toInt(), (24 * density).toInt(), (12 * density).toInt())
            setOnClickListener { shareImage() }
        }
        panel.addView(share, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        val save = TextView(activity).apply {
            setText(R.string.share_panel_save)
            textSize = 16f
            gravity = Gravity.CENTER
            setPadding((24 * density).toInt(), (12 * density).toInt(), (24 * density).toInt(), (12 * density).toInt())
            setOnClickListener { saveImage() }
        }
        panel.addView(save, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        val wechat = TextView(activity).apply {
            setText(R.string.share_panel_wechat)
            textSize = 16f
            gravity = Gravity.CENTER
            setPadding((24 * density).toInt(), (12 * density).toInt(), (24 * density).toInt(), (12 * density).toInt())
            setOnClickListener { shareToWeChat() }
        }
        panel.addView(wechat, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        setContentView(panel)
    }

    /**
     * Draws the provider's view, fetched anew on each call, at its current laid-out size.
     */
    private fun cardImage(): Bitmap {
        val card = config.shareCardImageProvider()
        // A view not yet measured has width or height 0, which createBitmap refuses, so each side
        // is raised to at least 1 and such a view yields a 1 by 1 image.
        val bitmap = Bitmap.createBitmap(maxOf(card.width, 1), maxOf(card.height, 1), Bitmap.Config.ARGB_8888)
        card.draw(Canvas(bitmap))
        return bitmap
    }

    /** Saves the card's image to the gallery off the main thread. */
    fun saveImage() {
        // Checked and set on the main thread, where clicks arrive, so a second tap during a save
        // returns here.
        if (saving) return
        saving = true
        val bitmap = cardImage()
        // The gallery write runs on the worker, and its non-null result becomes the success flag
        // posted back to the main thread.
        Thread { handler.post(UiActionTask(this, FoldableScreenUtils.saveToGallery(activity, bitmap) != null, 5)) }.start()
    }

    /** Writes the card's PNG to the share cache off the main thread, then hands it to WeChat. */
    fun shareToWeChat() {
        if (sharing) return
        sharing = true
        val bitmap = cardImage()
        // Same split as saveImage: the view was drawn on the main thread, the cache write runs on
        // the worker, and its result goes back with UiActionRunnable.
        Thread { handler.post(UiActionRunnable(5, this, FoldableScreenUtils.saveToShareCache(activity, bitmap))) }.start()
    }

    /**
     * Same ending as shareImage: the callback gets the scene, then the dialog closes.
     */
    fun onShareSucceeded() {
        config.callback.onShared(config.context)
        dismiss()
    }

    fun logShareResult(result: String, channel: String) {
        Logger.i("ShareSheet", "share result=$result channel=$channel scene=${config.context}")
    }

    /** The panel fades out; ShareSheetHideTask kind 0 then closes it. */
    fun dismissDialog() {
        // Only the panel's alpha animates, over 200 ms; the dialog itself stays open until dismiss
        // is called.
        panel.animate().alpha(0f).setDuration(200).start()
    }

    fun shareImage() {
        val bitmap = cardImage()
        // One file per scene under cacheDir/share, so sharing the same scene again overwrites the
        // earlier PNG; mkdirs creates the folder on first use.
        val file = File(File(activity.cacheDir, "share").apply { mkdirs() }, "share_${config.context}.png")
        // PNG is lossless, so the quality argument 100 has no effect; use closes the stream even
        // if compress throws.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The authority must match a FileProvider declared for this package whose paths cover the
        // share folder, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
        // The read grant lets whichever app the user picks open the content URI.
        val send = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_panel_title)))
        // The callback hears of the share as soon as the chooser starts, not when a target is
        // picked, and the panel closes behind the chooser.
        config.callback.onShared(config.context)
        dismiss()
    }
}
