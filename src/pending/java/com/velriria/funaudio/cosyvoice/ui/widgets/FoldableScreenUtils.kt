/*
 * Tracks fold and screen-size state for the whole process and builds a shareable PNG from text.
 * startObserving probes vendor fold classes by reflection once per process and seeds foldable and
 * foldState. It then collects WindowInfoTracker layout updates on the main thread, rewriting
 * foldState, foldable and windowRect, and on a state change queues a task on the input method
 * service reached through helper. shouldUseFoldLayout reads either the live reflected state or
 * those cached fields, together with the sizes from updateScreenConfig. renderShareImage draws a
 * fixed-size card bitmap, which saveToGallery or saveToShareCache stores and shareToWeChat sends.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker

import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService
import com.velriria.funaudio.cosyvoice.ImeCallbackAdapter
import com.velriria.funaudio.cosyvoice.ImeServiceTask
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Process-wide fold state, written only by the flow collected in startObserving; and the share
 * image's rendering, gallery save and share channels.
 */
object FoldableScreenUtils {

    // ── 折叠屏状态 ─────────────────────────────────

    /** 折叠屏状态。 */
    enum class FoldState { UNKNOWN, FLAT, HALF_OPENED }

    /**
     * Once set to true by the collector, it is never reset there; it steers shouldUseFoldLayout
     * when the reflected API is absent.
     */
    @JvmField @Volatile var foldable = false
    /**
     * Rewritten on every layout update, so it falls back to UNKNOWN when no folding feature is
     * reported.
     */
    @JvmField @Volatile var foldState = FoldState.UNKNOWN
    /**
     * A new Rect copied from the first folding feature's bounds, or null when none is reported.
     */
    @JvmField @Volatile var windowRect: Rect? = null
    /**
     * A new scope is created on each startObserving call.
     */
    private lateinit var observerScope: CoroutineScope
    /**
     * The current collection; startObserving either returns early or cancels it while it is
     * active.
     */
    private var observeJob: kotlinx.coroutines.Job? = null
    /**
     * Held weakly so this process-wide object does not keep the service reachable; only used to
     * compare owners.
     */
    private var observedOwner: WeakReference<FunAudioInputMethodService>? = null

    /** 当前配置的 smallestScreenWidthDp，用于判断平板布局。 */
    @JvmField @Volatile var smallestWidthDp = 0

    /**
     * 当前配置的 screenWidthDp / screenHeightDp，由 updateScreenConfig 写入，
     * 供 isTabletSized() 判断宽高比。默认 0 表示尚未观测到配置。
     */
    @JvmField @Volatile var screenWidthDp = 0
    @JvmField @Volatile var screenHeightDp = 0

    /** 华为折叠屏 API 是否可用（静态判定，只查一次）。 */
    private var huaweiApiAvailable = false
    /**
     * Set before probing so the reflection runs once per process, even when it fails.
     */
    private var huaweiChecked = false
    /** 折叠屏硬件存在性——仅表示机身具备折叠能力，不等同于"当前处于平板布局模式"。 */
    @JvmField var isFoldable = false

    // ── 反射缓存（Huawei 折叠屏检测） ──

    private var foldManager: Any? = null
    /**
     * getFoldState and checkFoldable choose a branch by which of these are non-null; a failed
     * probe leaves all of them null.
     */
    private var isFoldableMethod: Method? = null
    private var getStateMethod: Method? = null
    private var hwIsFoldableMethod: Method? = null
    private var getDisplayModeMethod: Method? = null

    /**
     * Read on each fold state change to reach the input method service; while it is null, changes
     * are only recorded.
     */
    var helper: ImeCallbackAdapter? = null

    /**
     * Lays out text left-aligned at a pixel width, taking line height from CustomLineHeightSpan
     * over the whole text, with no extra spacing or font padding.
     */
    private fun createTextLayout(text: String, width: Int, textSize: Float, @ColorInt color: Int, lineHeight: Int, typeface: Typeface): StaticLayout {
        val tp = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.textSize = textSize
            this.color = color
            this.typeface = typeface
        }
        val spanned = SpannableString(text).apply {
            setSpan(CustomLineHeightSpan(lineHeight, 1), 0, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        return StaticLayout.Builder.obtain(spanned, 0, spanned.length, tp, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(0f, 1f)
            .setIncludePad(false)
            .build()
    }

    /**
     * Translates to (x, y) around the draw; restore undoes the translation for later layers.
     */
    private fun drawLayout(canvas: Canvas, layout: StaticLayout, x: Int, y: Int) {
        canvas.save()
        canvas.translate(x.toFloat(), y.toFloat())
        layout.draw(canvas)
        canvas.restore()
    }

    /**
     * Extract alpha from an illustration with background.
     *
     * Background detection: sample top-left/right + bottom-left/right corners.
     * Use their average as threshold for background vs content.
     * For transparent bg: alpha = pixelAlpha.
     * For any other bg: inverse luminance on bright bg, luminance on dark bg.
     */
    fun extractAlpha(src: Bitmap, tintColor: Int?): Bitmap? {
        // Gives a new ARGB bitmap, or null after logging if anything throws.
        return try {
            val w = src.width; val h = src.height
            val pw = w * h
            val pixels = IntArray(pw)
            src.getPixels(pixels, 0, w, 0, 0, w, h)

            // 4-corner background sample
            val corners = intArrayOf(0, w - 1, (h - 1) * w, (h - 1) * w + w - 1)
            // Integer averages of corner alpha and luminance decide how every pixel is treated.
            var avgA = 0; var avgL = 0
            for (ci in corners) {
                val p = pixels[ci]
                avgA += (p ushr 24) and 0xFF
                // Per-mille luminance, e.g. pure green gives 255 * 587 / 1000 = 149.
                avgL += (((p shr 16) and 0xFF) * 299 + ((p shr 8) and 0xFF) * 587 + (p and 0xFF) * 114) / 1000
            }
            avgA /= 4; avgL /= 4
            // Mostly see-through corners mean the pixel's own alpha is kept.
            val bgTransparent = avgA < 16
            // E.g. corners averaging luminance 200 count as bright; 128 itself counts as dark.
            val bgBright = avgL > 128
            val ti = tintColor ?: 0

            for (i in 0 until pw) {
                val p = pixels[i]
                val a = (p ushr 24) and 0xFF
                val l = (((p shr 16) and 0xFF) * 299 + ((p shr 8) and 0xFF) * 587 + (p and 0xFF) * 114) / 1000
                val na = when {
                    bgTransparent -> a
                    // Bright background: a pixel of luminance 40 gets alpha 215. Dark background:
                    // it gets 40.
                    bgBright -> 255 - l
                    else -> l
                } and 0xFF
                pixels[i] = when {
                    // A tint replaces every pixel's RGB and leaves only alpha varying; otherwise
                    // the source color is kept.
                    tintColor != null -> (na shl 24) or (ti and 0x00FFFFFF)
                    else -> (p and 0x00FFFFFF) or (na shl 24)
                }
            }
            Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
        } catch (e: Exception) {
            Logger.e("IllustrationBlend", "extractAlpha failed " +
                "cause=${e.javaClass.simpleName}")
            null
        }
    }

    /** 查询当前折叠状态。 */
    fun getFoldState(): FoldState {
        val mgr = foldManager
        // Local copies keep the null checks and the call consistent.
        val getter = getStateMethod
        return when {
            getter != null && mgr != null -> {
                try {
                    // A non-Int result is read as -1. 0 maps to FLAT, 2 to HALF_OPENED, and
                    // anything else to UNKNOWN.
                    val state = getter.invoke(mgr) as? Int ?: -1
                    when (state) {
                        0 -> FoldState.FLAT
                        2 -> FoldState.HALF_OPENED
                        else -> FoldState.UNKNOWN
                    }
                } catch (e: Exception) {
                    Logger.e("FoldableScreenUtils", "huawei getState invoke failed cause=${e.message}")
                    FoldState.UNKNOWN
                }
            }
            getDisplayModeMethod != null -> {
                try {
                    // A static call with a null receiver; this path can report FLAT for mode 1 and
                    // never HALF_OPENED.
                    val mode = getDisplayModeMethod?.invoke(null) as? Int ?: -1
                    when (mode) {
                        1 -> FoldState.FLAT
                        else -> FoldState.UNKNOWN
                    }
                } catch (e: Exception) {
                    Logger.e("FoldableScreenUtils", "huawei getDisplayMode invoke failed cause=${e.message}")
                    FoldState.UNKNOWN
                }
            }
            else -> FoldState.UNKNOWN
        }
    }

    /** 查询设备是否为折叠屏。返回机身能力，不表示当前已进入平板布局。 */
    fun checkFoldable(): Boolean {
        val mgr = foldManager
        val isFoldableFn = isFoldableMethod
        // The instance API's answer is final when present: a failed call returns false without
        // reaching the static method.
        if (isFoldableFn != null && mgr != null) {
            try {
                return isFoldableFn.invoke(mgr) as? Boolean ?: false
            } catch (e: Exception) {
                Logger.e("FoldableScreenUtils", "huawei isFoldable invoke failed cause=${e.message}")
            }
            return false  // 反射有效但调用失败 → 不走兜底
        }
        val hwMgr = hwIsFoldableMethod
        if (hwMgr != null) {
            try {
                // A non-Boolean result or an exception yields false.
                return hwMgr.invoke(null) as? Boolean ?: false
            } catch (e: Exception) {
                Logger.e("FoldableScreenUtils", "huawei HwFoldScreenManager isFoldable invoke failed cause=${e.message}")
            }
        }
        return false
    }

    /** 判断当前是否处于平板布局（sw >= 600dp + 屏幕宽高比 >= 0.8）。 */
    internal fun isTabletSized(): Boolean {
        val w = screenWidthDp
        val h = screenHeightDp
        val sw = smallestWidthDp
        // Zero sizes mean no configuration yet and give false. E.g. sw 700 with 700x1000dp gives
        // 0.7 and fails; 900x1000dp gives 0.9 and passes.
        return sw >= 600 && w > 0 && h > 0 && minOf(w, h).toFloat() / maxOf(w, h) >= 0.8f
    }

    /**
     * 菜单尺寸（px）：横屏直接使用 dimen；竖屏按最短边缩放，
     * 不超过屏高的 45%，且不小于 260dp。
     */
    fun getMenuSize(context: Context): Int {
        val openSize = context.resources.getDimensionPixelSize(R.dimen.bubble_fan_menu_size)
        val cfg = context.resources.configuration
        val dm = context.resources.displayMetrics
        // Landscape returns the dimension as is.
        if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) return openSize
        val dm2 = context.resources.displayMetrics
        // E.g. a 1440px-wide screen at density 4 is 360dp, so the scale is 1.0.
        val swDp = minOf(dm2.widthPixels, dm2.heightPixels) / dm2.density
        // The ratio is clamped to 0.85 through 1.3, e.g. 720dp gives 2.0, held at 1.3.
        val scale = (swDp / 360f).coerceIn(0.85f, 1.3f)
        // Capped at 45% of the screen height, then floored at 260dp. The floor comes last and wins
        // over the cap: at 1000px high and density 2, the cap is 450 and the result 520.
        return minOf((openSize * scale).toInt(), (dm.heightPixels * 0.45f).toInt()).coerceAtLeast((260 * dm.density).toInt())
    }

    /**
     * Maps each of the three phases listed here to a lowercase name.
     */
    fun phaseName(phase: BubbleFanMenuWindow.Phase): String = when (phase) {
        BubbleFanMenuWindow.Phase.DRAG -> "drag"
        BubbleFanMenuWindow.Phase.TAP -> "tap"
        BubbleFanMenuWindow.Phase.AUTO -> "auto"
    }

    // ── 分享相关 ──────────────────────────────────────────────

    private const val TAG = "ShareImageChannels"
    /**
     * Width in dp; dpToPx turns it into 750px.
     */
    private const val IMAGE_WIDTH = 375

    private fun dpToPx(dp: Float): Int {
        // A constant 2.0 replaces the device density, so the image pixels are the same on every
        // device, e.g. 40dp is always 80px.
        val density = 2.0f
        return (dp * density + 0.5f).toInt()
    }

    /**
     * 渲染分享长图 —— 卡片内依次为标题、header、正文、截断提示；卡片下方为 Branding 行。
     *
     * @param title 标题；empty = no title line.
     * @param body 正文，超过最大高度时按行截断
     */
    fun renderShareImage(context: Context, title: String, body: String): Bitmap {
        val imageWidth = dpToPx(IMAGE_WIDTH.toFloat())
        val padding = dpToPx(24f)

        val cardPadding = padding
        // 750 - 96 - 96 leaves 558px for text layouts.
        val contentWidth = imageWidth - padding * 2 - cardPadding * 2

        val textPrimary = ContextCompat.getColor(context, R.color.text_primary)
        val textHint = ContextCompat.getColor(context, R.color.text_hint)
        val textAssistant = ContextCompat.getColor(context, R.color.text_ai_msg)
        val assistantBg = ContextCompat.getColor(context, R.color.assistant_bubble)
        val gradientTop = ContextCompat.getColor(context, R.color.share_gradient_top)
        val gradientBottom = ContextCompat.getColor(context, R.color.share_gradient_bottom)

        val titleTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        val bodyTypeface = Typeface.create("sans-serif", Typeface.NORMAL)

        // The header always uses this resource string.
        val fallbackText = context.getString(R.string.share_batch_fallback)
        val shortNotice = context.getString(R.string.share_image_short_notice)
        val brandingText = "CosyVoice"
        val title_ = title

        // ── Build layouts ─────────────────────────────────

        // ── 标题 ──

        // 标题行高，同时作为标题距卡片顶部的偏移
        val titleLineHeight = dpToPx(28f)
        // No title layout for an empty title; the header then takes the 56px slot itself.
        val titleLayout = if (title_.isNotEmpty()) {
            // Font sizes are scaled by the same fixed 2.0, e.g. 15 becomes 30px for the body.
            createTextLayout(title_, contentWidth, 20f * 2.0f, textPrimary, titleLineHeight, titleTypeface)
        } else null

        // ── Header ──

        val headerLayout = createTextLayout(fallbackText, contentWidth, 12f * 2.0f, textHint, dpToPx(17f), bodyTypeface)

        // ── Body: (no accent bar) ──

        val maxBodyHeight = dpToPx(4000f)
        val lineHeightPx = dpToPx(26f)

        var bodyLayout = createTextLayout(body, contentWidth, 15f * 2.0f, textAssistant, lineHeightPx, bodyTypeface)

        var isTruncated = false

        // Shorter bodies are drawn whole.
        if (bodyLayout.height > maxBodyHeight) {
            val maxLines = maxBodyHeight / lineHeightPx
            // Requires a cap of at least one line and fewer lines than were laid out.
            if (maxLines in 1 until bodyLayout.lineCount) {
                val endLine = maxLines - 1
                // Character offset just past the last kept line.
                val endOffset = bodyLayout.getLineEnd(endLine)
                // Drop trailing whitespace at the cut
                val truncatedText = body.substring(0, endOffset).trimEnd()
                // A whitespace-only prefix keeps the original body and adds no notice.
                if (truncatedText.isNotEmpty()) {
                    bodyLayout = createTextLayout(truncatedText, contentWidth, 15f * 2.0f, textAssistant, lineHeightPx, bodyTypeface)
                    isTruncated = true
                }
            }
        }

        val shortLayout = if (isTruncated) {
            createTextLayout(shortNotice, contentWidth, 12f * 2.0f, textHint, dpToPx(17f), bodyTypeface)
        } else null

        // Measured first so its height can size the row under the card.
        val brandingLayout = createTextLayout(brandingText, contentWidth, 12f * 2.0f, textHint, dpToPx(17f), bodyTypeface)

        // ── Compute dimensions (Y offsets relative to card top) ──

        val titleH = titleLayout?.height ?: 0
        // Every offset below is card-relative and starts 56px down, whether or not a title is
        // drawn.
        var contentY = titleLineHeight

        val titleY = if (titleLayout != null) titleLineHeight else -1
        // A title pushes the content down by its height plus 16px.
        if (titleLayout != null) contentY += titleH + dpToPx(8f)

        // Header
        val headerY = contentY
        // 48px of space separates the header from the body.
        contentY += headerLayout.height + padding

        // Body
        val bodyY = contentY
        contentY += bodyLayout.height

        // Truncation notice (if any)
        val shortY = if (shortLayout != null) {
            // A 24px gap sits above the notice.
            contentY += dpToPx(12f)
            val y = contentY
            contentY += shortLayout.height
            y
        } else -1

        // Padding below content
        contentY += padding

        // Card
        val cardTop = dpToPx(40f)
        // The card begins 80px into the image.
        val cardBottom = contentY + cardTop

        // CosyVoice bottom row (below the card)
        val iconSize = dpToPx(18f)
        // The branding row begins 48px below the card.
        val brandY = padding + cardBottom
        val brandReserve = maxOf(iconSize, brandingLayout.height)
        // E.g. title 56px tall, 34px header, 260px body: contentY is 56 + 56 + 16 + 34 + 48 + 260
        // + 48 = 518, cardBottom 598, brandY 646, and the image is 80 + 646 + 36 = 762 with a
        // branding text no taller than 36px.
        val imageHeight = dpToPx(40f) + (brandY + brandReserve)

        Logger.i("QaSaveImageRenderer", "render: bodyH=${bodyLayout.height} totalH=$imageHeight truncated=$isTruncated")

        // ── Draw ──────────────────────────────────────────

        // ===== Layer A: Gradient background =====
        val bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val gradPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // A top-to-bottom gradient over the whole bitmap.
            shader = LinearGradient(
                0f, 0f, 0f, imageHeight.toFloat(),
                gradientTop,
                gradientBottom,
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawRect(0f, 0f, imageWidth.toFloat(), imageHeight.toFloat(), gradPaint)

        // ===== Layer B: Card =====
        val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = assistantBg
            style = Paint.Style.FILL
        }
        val cardRadius = 32f
        // Inset 48px on each side, with 32px rounded corners.
        canvas.drawRoundRect(
            RectF(padding.toFloat(), cardTop.toFloat(), (imageWidth - padding).toFloat(), cardBottom.toFloat()),
            cardRadius, cardRadius, cardPaint,
        )

        // ===== Draw content on card =====
        // （padding inside card from left）
        val textStartX = padding + cardPadding

        // Title line
        if (titleLayout != null) {
            // Skipped when titleY would be -1.
            drawLayout(canvas, titleLayout, textStartX, cardTop + titleY)
        }

        // Header label
        drawLayout(canvas, headerLayout, textStartX, cardTop + headerY)

        // ===== Layer C: Body text on card =====
        drawLayout(canvas, bodyLayout, textStartX, cardTop + bodyY)

        // ===== Layer D: Truncation notice (if any) =====
        if (shortLayout != null) drawLayout(canvas, shortLayout, textStartX, cardTop + shortY)

        // ===== Layer E: CosyVoice bottom Branding row =====
        val iconR = ContextCompat.getDrawable(context, R.drawable.ic_launcher_foreground)

        // Icon box vertically centered in the branding row
        val iY = brandY + (brandReserve - iconSize) / 2
        // Without a drawable, the icon box stays empty and the text position is unchanged.
        if (iconR != null) {
            val iconLeft = padding
            // Treats intrinsic sizes under 1, such as -1, as 1, avoiding division by zero.
            val origW = iconR.intrinsicWidth.let { if (it < 1) 1 else it }
            val origH = iconR.intrinsicHeight.let { if (it < 1) 1 else it }
            // Keeps the aspect ratio inside 36px, e.g. 72x144 becomes 18x36, shifted 9px right.
            val scale = minOf(iconSize.toFloat() / origW, iconSize.toFloat() / origH)
            val scaledW = (origW * scale).toInt()
            val scaledH = (origH * scale).toInt()
            val centerX = iconLeft + (iconSize - scaledW) / 2
            val centeredIY = iY + (iconSize - scaledH) / 2
            iconR.setBounds(centerX, centeredIY, centerX + scaledW, centeredIY + scaledH)
            iconR.draw(canvas)
        }

        // CosyVoice Branding text after icon, vertically centered in the row
        val brandingX = padding + iconSize + dpToPx(8f)
        val brandingTextY = brandY + (brandReserve - brandingLayout.height) / 2
        drawLayout(canvas, brandingLayout, brandingX, brandingTextY)

        return bitmap
    }

    /** 保存 Bitmap 到系统相册。 */
    fun saveToGallery(context: Context, bitmap: Bitmap): Uri? {
        return try {
            // Time to the second in US-locale digits.
            val filename = "cosy_share_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.png"
            val cv = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, filename)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                // The item stays hidden from other apps while pending; setting 0 after the write
                // publishes it.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            // If insert yields null, it logs and returns null with nothing written.
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)
                ?: return null.also { Logger.e(TAG, "mediaStore insert returned null") }
            context.contentResolver.openOutputStream(uri)?.use {
                // Quality is ignored for lossless PNG.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            cv.clear(); cv.put(MediaStore.Images.Media.IS_PENDING, 0)
            context.contentResolver.update(uri, cv, null, null)
            uri
        } catch (e: Exception) {
            Logger.e(TAG, "save to gallery failed cause=${e.javaClass.simpleName}")
            null
        }
    }

    /** 转为共享缓存 URI。 */
    fun saveToShareCache(context: Context, bitmap: Bitmap): Uri? {
        return try {
            // The share subfolder of the cache is created if absent.
            val cacheDir = File(context.cacheDir, "share").also { it.mkdirs() }
            val filename = "cosy_share_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.png"
            val file = File(cacheDir, filename)
            // The stream is closed even on failure; a same-second render replaces the file.
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // Throws when no FileProvider with this authority covers the path; the catch turns
            // that into null.
            FileProvider.getUriForFile(context,
                "${context.packageName}.fileprovider", file)
        } catch (e: Exception) {
            Logger.e(TAG, "build share cache uri failed cause=${e.javaClass.simpleName}")
            null
        }
    }

    /** 通过微信分享图片（指定 Activity 时直达，否则交给微信包处理）。 */
    fun shareToWeChat(context: Context, uri: Uri, componentClassName: String?): Boolean {
        return try {
            // Grants read access to the target package directly, besides the flag on the intent.
            context.grantUriPermission(WECHAT_PACKAGE, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                // NEW_TASK allows starting from a service or application context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // A null class name restricts the intent to the package; otherwise it names one
                // activity. Any launch failure returns false.
                if (componentClassName == null) {
                    setPackage(WECHAT_PACKAGE)
                } else {
                    setClassName(WECHAT_PACKAGE, componentClassName)
                }
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            Logger.e(TAG, "wechat share failed activity=${componentClassName ?: "chooser"} cause=${e.javaClass.simpleName}")
            false
        }
    }

    private const val WECHAT_PACKAGE = "com.tencent.mm"

    // ── 折叠屏状态管理 ──────────────────────────────────

    // ── 公开 API ──────────────────────────────────────────

    /**
     * 从 Configuration 更新屏幕尺寸缓存。
     */
    fun updateScreenConfig(config: Configuration) {
        val newSw = config.smallestScreenWidthDp
        // Logs only on a smallest-width change; width and height are always refreshed.
        if (newSw != smallestWidthDp) {
            Logger.d("FoldableScreenUtils", "config updated: sw=$newSw layout=${config.screenLayout}")
            smallestWidthDp = newSw
        }
        screenWidthDp = config.screenWidthDp
        screenHeightDp = config.screenHeightDp
    }

    /**
     * 判断是否应该使用折叠屏布局。
     *
     * - 华为 API 可用：仅当机身可折叠，且当前状态为 FLAT / HALF_OPENED 或 sw≥600dp 时使用。
     * - 华为 API 不可用：已检测到折叠屏时同样按 foldState 或 sw≥600dp 判定，否则仅看 sw≥600dp。
     */
    fun shouldUseFoldLayout(): Boolean {
        // When the reflected API is present, the state is read live per call, not from the cached
        // foldState.
        if (huaweiApiAvailable) {
            // 华为 API 可用：isFoldable 只表示机身能力，不等同于当前是平板布局。
            if (!isFoldable) return false
            // Reached only for hardware reported as foldable; a non-foldable report returns false
            // above, even at 600dp.
            val state = getFoldState()
            return state == FoldState.FLAT || state == FoldState.HALF_OPENED
                || smallestWidthDp >= 600
        }
        // On this path foldable comes from the collector or the reflected probe.
        return if (foldable) {
            foldState == FoldState.FLAT || foldState == FoldState.HALF_OPENED || smallestWidthDp >= 600
        } else {
            // Without fold data, only a smallest width of at least 600dp decides.
            smallestWidthDp >= 600
        }
    }

    /**
     * 初始化并开始观察折叠状态。
     * 华为 API 初始化失败不影响其他功能。
     */
    fun startObserving(owner: FunAudioInputMethodService) {
        val obsJob = observeJob
        // A second call from the same service while collection is active returns early; a call
        // from another service cancels the old collection first.
        if (obsJob != null && obsJob.isActive) {
            if (observedOwner?.get() === owner) return
            // The old collection stops here; a new one starts below.
            obsJob.cancel()
        }

        owner.applicationContext

        // ── 华为折叠屏 API 初始化（失败不抛异常，不影响其他功能） ──
        if (!huaweiChecked) {
            // Marked before probing so a failed probe is not retried.
            huaweiChecked = true
            val mfr = Build.MANUFACTURER
            // Only devices whose Build.MANUFACTURER matches one of the two names are probed.
            if (mfr.equals("HUAWEI", ignoreCase = true) || mfr.equals("HONOR", ignoreCase = true)) {
                try {
                    val clazz = Class.forName("com.huawei.hardware.fold.FoldStateManager")
                    // A static getInstance, hence the null receiver.
                    foldManager = clazz.getMethod("getInstance").invoke(null)
                    isFoldableMethod = clazz.getMethod("isFoldable")
                    getStateMethod = clazz.getMethod("getState")
                    // Set before checkFoldable, which depends only on the Method fields.
                    huaweiApiAvailable = true
                    isFoldable = checkFoldable()
                    Logger.i("FoldableScreenUtils", "huawei FoldStateManager ready, isFoldable=$isFoldable")
                } catch (e: Exception) {
                    Logger.d("FoldableScreenUtils", "huawei FoldStateManager unavailable cause=${e.message}")
                    // Clears partial results so that getFoldState and checkFoldable do not use a
                    // half-set instance path.
                    foldManager = null; isFoldableMethod = null; getStateMethod = null

                    // fallback 到 HwFoldScreenManager
                    try {
                        val altClazz = Class.forName("com.huawei.hardware.display.HwFoldScreenManager")
                        hwIsFoldableMethod = altClazz.getMethod("isFoldable")
                        getDisplayModeMethod = altClazz.getMethod("getDisplayMode")
                        // Static methods only; getFoldState then reports FLAT or UNKNOWN.
                        huaweiApiAvailable = true
                        isFoldable = checkFoldable()
                        Logger.i("FoldableScreenUtils", "huawei HwFoldScreenManager ready, isFoldable=$isFoldable")
                    } catch (e2: Exception) {
                        Logger.d("FoldableScreenUtils", "huawei HwFoldScreenManager unavailable cause=${e2.message}")
                        // With both cleared, huaweiApiAvailable stays false and
                        // shouldUseFoldLayout uses the collector's fields.
                        hwIsFoldableMethod = null; getDisplayModeMethod = null
                        Logger.w("FoldableScreenUtils", "huawei fold APIs unavailable, fallback to size-ratio detection")
                    }
                }
            }
        }

        // ── 华为折叠屏检测 ──
        if (huaweiApiAvailable && isFoldable) {
            // Seeds the cached fields from the reflected API before any layout update arrives.
            foldable = true
            foldState = getFoldState()
            Logger.i("FoldableScreenUtils", "huawei foldable detected, initial state=$foldState")
        }

        // ── 折叠状态观测 ──
        Logger.i("FoldableScreenUtils", "startObserving: begin fold state collection")
        // Main.immediate runs collection on the main thread, and SupervisorJob keeps one failed
        // child from cancelling the scope.
        observerScope = CoroutineScope(
            SupervisorJob() + Dispatchers.Main.immediate)
        observedOwner = WeakReference(owner)
        observeJob = observerScope.launch {
            // The flow is tied to the service's window. catch logs an upstream error and completes
            // the flow, so updates stop until startObserving runs again.
            WindowInfoTracker.getOrCreate(owner)
                .windowLayoutInfo(owner)
                .catch { e ->
                    Logger.e("FoldableScreenUtils", "windowLayoutInfo flow error cause=" + e.message)
                }
                .collect { layoutInfo ->
                    val foldingFeatures = layoutInfo.displayFeatures.filterIsInstance<FoldingFeature>()
                    // Only the first folding feature counts; no feature gives UNKNOWN and null
                    // bounds.
                    val feature = foldingFeatures.firstOrNull()
                    val newState = when (feature?.state) {
                        FoldingFeature.State.FLAT -> FoldState.FLAT
                        FoldingFeature.State.HALF_OPENED -> FoldState.HALF_OPENED
                        else -> FoldState.UNKNOWN
                    }
                    val bounds = feature?.bounds?.let { b ->
                        Rect(b.left, b.top, b.right, b.bottom)
                    }
                    // Once true, foldable stays true: a later update with no feature does not
                    // clear it.
                    val isFoldableNow = feature != null
                    // 一旦检测到折叠特征即视为可折叠设备
                    if (isFoldableNow) foldable = true
                    val oldState = foldState
                    // Overwritten on every update, even when unchanged, together with windowRect.
                    foldState = newState
                    windowRect = bounds
                    val featureCount = layoutInfo.displayFeatures.size
                    val boundsStr = if (feature != null) bounds.toString() else "null"
                    Logger.d(
                        "FoldableScreenUtils",
                        "layoutInfo: features=" + featureCount +
                            " foldable=" + foldable +
                            " state=" + newState +
                            " hinge=" + boundsStr
                    )
                    // Only a change notifies the service; updates with the same state only log.
                    if (oldState != newState) {
                        Logger.i(
                            "FoldableScreenUtils",
                            "fold state changed: foldable=" + foldable +
                                " state=" + foldState +
                                " hinge=" + windowRect
                        )
                        val h = helper
                        if (h != null) {
                            val imeService = h.ime
                            // Queues an ImeServiceTask with code 13 on the service taken from
                            // helper.
                            imeService.runTask(ImeServiceTask(imeService, 13))
                        }
                    }
                }
        }
    }
}
