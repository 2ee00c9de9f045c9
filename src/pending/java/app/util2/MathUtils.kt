/*
 * Static helpers for building share URLs, clamping numbers, turning theme attributes into integers
 * and motion-easing interpolators, setting view tooltips, and reading or writing whole files
 * through a FileChannel. The class implements the SPDY callback interface with empty bodies for
 * three callbacks, which subclasses inherit unless they override them. The helpers are mostly
 * independent. resolveThemeInterpolator depends on isFunctionCall to pick the easing format and on
 * parseControlPoint to validate bezier values. The two file helpers share one pattern: open a
 * stream, use its channel, and close both in a finally block.
 */
package app.util2

import B4.HistoryDetailClickListener
import B4.TextRange
import E1.AppLogger
import E1.BubbleFanMenuView
import V.PathSegment
import W3.ConfigStore
import X3.RuleStore
import android.animation.TimeInterpolator
import android.content.Context
import android.graphics.Path
import android.os.Build
import android.taobao.windvane.file.NotEnoughSpace
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.Interpolator
import android.view.animation.PathInterpolator
import androidx.appcompat.widget.TooltipCompatHandler
import androidx.appcompat.widget.o1_2
import androidx.window.embedding.b_2
import com.alibaba.fastjson.JSON
import com.velriria.funaudio.cosyvoice.BuildInfo
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.ut.mini.behavior.config.UTBehaviorConfig
import app.ui2.AttributeResolver
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import o1.ContextInitializer
import o1.Monitor
import o1.MonitorContext
import org.android.spdy.SpdySession
import org.android.spdy.Spdycb
import app.webutil.PathDataParser
import app.webutil.SharedState

abstract class MathUtils : Spdycb {

    /**
     * Received data chunks are ignored here. Both callbacks below are likewise no-ops unless a
     * subclass overrides them.
     */
    override fun spdyDataRecvCallback(session: SpdySession?, fin: Boolean, streamId: Long, length: Int, streamUserData: Any?) {
    }

    override fun spdyDataSendCallback(session: SpdySession?, fin: Boolean, streamId: Long, length: Int, streamUserData: Any?) {
    }

    override fun spdyRequestRecvCallback(session: SpdySession?, streamId: Long, streamUserData: Any?) {
    }

    companion object {
        @JvmField
        var primaryFlag = false

        @JvmField
        var secondaryFlag = false

        @JvmStatic
        fun isFunctionCall(value: String, functionName: String): Boolean {
            // Only the "name(" prefix and a trailing ")" are checked; the text between them is not
            // validated. For example, isFunctionCall("cubic-bezier(0.4,0,0.2,1)", "cubic-bezier")
            // is true.
            return value.startsWith("$functionName(") && value.endsWith(")")
        }

        @JvmStatic
        fun bizOf(scene: String): String {
            // The three hotword scenes map to "hotwords", "style" maps to itself, and both record
            // scenes map to "selretra". A null result marks an unknown scene.
            val m = when (scene) {
                "hotword", "hotword_manual", "hotword_auto" -> "hotwords"
                "style" -> "style"
                "record_todo", "record_summary" -> "selretra"
                else -> null
            }
            if (m != null) {
                return m
            }
            // Unknown scenes are logged and then share the "selretra" biz used for the record
            // scenes.
            Logger.e("ShareLandingUrl", "bizOf unknown scene, fallback=selretra scene=".concat(scene))
            return "selretra"
        }

        @JvmStatic
        @Throws(UnsupportedEncodingException::class)
        fun buildShareUrl(code: String, biz: String, lang: String): String {
            // The host is chosen by BuildInfo.isProductionENV(). Each query value is URL-encoded
            // as UTF-8, so a code of "a b" is sent as "a+b".
            return "${(if (BuildInfo.isProductionENV()) "https://app.example" else "https://pre.app.example")}/cosyflow/share?ch=app_share&ic=${URLEncoder.encode(code, "UTF-8")}&biz=${URLEncoder.encode(biz, "UTF-8")}&lang=${URLEncoder.encode(lang, "UTF-8")}"
        }

        /**
         * 返回 [start, end) 区间；end 不大于 Int.MIN_VALUE 时返回空区间。
         */
        @JvmStatic
        fun toExclusiveRange(start: Int, end: Int): HistoryDetailClickListener {
            // Subtracting 1 from Int.MIN_VALUE would wrap around, so that case returns before the
            // subtraction. For example, start 2 and end 5 build HistoryDetailClickListener(2, 4,
            // 1).
            if (end <= Int.MIN_VALUE) {
                return HistoryDetailClickListener.d
            }

            return HistoryDetailClickListener(start, end - 1, 1)

        }

        @JvmStatic
        fun parseControlPoint(points: Array<String>, index: Int): Float {
            // toFloat throws NumberFormatException for non-numeric text. A value outside [0, 1],
            // such as 1.5, is rejected with IllegalArgumentException.
            val parseFloat = points[index].toFloat()
            if (parseFloat < 0.0f || parseFloat > 1.0f) {
                throw IllegalArgumentException("Motion easing control point value must be between 0 and 1; instead got: $parseFloat")
            }
            return parseFloat
        }

        /**
         * 读取主题中的整数属性，未解析到整数时返回默认值。
         */
        @JvmStatic
        fun resolveInteger(context: Context, attrResId: Int, defaultValue: Int): Int {
            val value = AttributeResolver.resolve(context, attrResId)
            // Only a decimal integer type counts. A hex integer, a dimension, or an unresolved
            // attribute (null) falls back to defaultValue.
            if (value != null && value.type == TypedValue.TYPE_INT_DEC) {
                return value.data
            }
            return defaultValue
        }

        /**
         * 从主题属性解析插值器，支持 cubic-bezier(...)、path(...) 与插值器资源。
         */
        @JvmStatic
        fun resolveThemeInterpolator(context: Context, attrResId: Int, defaultInterpolator: Interpolator): TimeInterpolator {
            val value = TypedValue()
            // References are followed (resolveRefs is true), and a theme that lacks the attribute
            // yields the default interpolator.
            if (!context.theme.resolveAttribute(attrResId, value, true)) {
                return defaultInterpolator
            }
            // With references followed, an @interpolator resource also arrives as a string value.
            // So any string that is neither function form is treated as a resource and loaded
            // through value.resourceId.
            if (value.type != TypedValue.TYPE_STRING) {
                throw IllegalArgumentException("Motion easing theme attribute must be an @interpolator resource for ?attr/motionEasing*Interpolator attributes or a string for ?attr/motionEasing* attributes.")
            }
            val easing = value.string.toString()
            if (!isFunctionCall(easing, "cubic-bezier") && !isFunctionCall(easing, "path")) {
                return AnimationUtils.loadInterpolator(context, value.resourceId)
            }
            if (isFunctionCall(easing, "cubic-bezier")) {
                // substring(13, length - 1) strips "cubic-bezier(" (13 characters) and the closing
                // ")". For example, "cubic-bezier(0.4,0,0.2,1)" yields ["0.4", "0", "0.2", "1"].
                val points = easing.substring(13, easing.length - 1).split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (points.size != 4) {
                    throw IllegalArgumentException("Motion easing theme attribute must have 4 control points if using bezier curve format; instead got: " + points.size)
                }
                val x1 = parseControlPoint(points, 0)
                val y1 = parseControlPoint(points, 1)
                val x2 = parseControlPoint(points, 2)
                val y2 = parseControlPoint(points, 3)
                // These are the two inner control points. PathInterpolator fixes the curve's ends
                // at (0,0) and (1,1).
                return PathInterpolator(x1, y1, x2, y2)
            }
            if (!isFunctionCall(easing, "path")) {
                throw IllegalArgumentException("Invalid motion easing type: ".concat(easing))
            }
            val pathData = b_2.e(1, 5, easing)
            val path = Path()
            // The parsed segments are replayed onto path. A RuntimeException during that step is
            // rethrown with the path data in its message.
            val segments = PathDataParser.parse(pathData)
            try {
                PathSegment.applyToPath(segments, path)
            } catch (e: RuntimeException) {
                throw RuntimeException("Error in parsing ".concat(pathData), e)
            }
            // PathInterpolator rejects a path that does not start at (0,0) and end at (1,1), so
            // malformed curves still fail here.
            return PathInterpolator(path)
        }

        /**
         * 为 View 设置长按提示信息。
         */
        @JvmStatic
        fun setTooltip(view: View, charSequence: CharSequence?) {
            // On API 26 and above the call is delegated and the method returns. The code below
            // runs only on older versions.
            if (Build.VERSION.SDK_INT >= 26) {
                o1_2.a(view, charSequence)
                return
            }
            // A pending handler anchored on this same view is cleared first, so a delayed show
            // queued for it does not run after the tooltip changes.
            val l1 = TooltipCompatHandler.sPendingHandler
            if (l1 != null) {
                if (l1.mAnchor === view) {
                    TooltipCompatHandler.setPendingHandler(null)
                }
            }
            // Null or empty text removes the tooltip. It hides the tooltip if one is currently
            // shown for this view, detaches the long-click and hover listeners, and leaves the
            // view not long-clickable.
            if (TextUtils.isEmpty(charSequence)) {
                val l2 = TooltipCompatHandler.sActiveHandler
                if (l2 != null && l2.mAnchor === view) {
                    l2.hide()
                }
                view.setOnLongClickListener(null)
                view.setLongClickable(false)
                view.setOnHoverListener(null)
                return
            }
            // For non-empty text a new handler is constructed for the view; this method does not
            // keep a reference to it.
            TooltipCompatHandler(view, charSequence)
        }

        /**
         * 返回具有指定步长的数列，方向与原区间一致。
         *
         * @param i 步长，必须为正数
         */
        @JvmStatic
        fun HistoryDetailClickListener.withStep(i: Int): TextRange {
            // A zero or negative step throws. The step's sign then follows the receiver's c:
            // withStep(2) gives step 2 when c is 1 and -2 when c is -1.
            if (i <= 0) {
                throw IllegalArgumentException("Step must be positive, was: $i.")
            }
            var st = i
            if (c <= 0) {
                st = -st
            }
            return TextRange(a, b, st)
        }

        /**
         * 将 int 值限制在 [min, max] 区间内。
         */
        @JvmStatic
        fun coerceInInt(value: Int, min: Int, max: Int): Int {
            // An empty range (min > max) throws before any comparison. For example,
            // coerceInInt(15, 0, 10) returns 10 and coerceInInt(-3, 0, 10) returns 0.
            if (min > max) {
                throw IllegalArgumentException("Cannot coerce value to an empty range: maximum ${max} is less than minimum ${min}.")
            } else if (value < min) {
                return min
            } else {
                if (value > max) return max
                return value;
            }
        }

        /**
         * 将 float 值限制在 [min, max] 区间内。
         */
        @JvmStatic
        fun coerceInFloat(value: Float, min: Float, max: Float): Float {
            // Same rule for floats. A NaN value is returned unchanged, because both comparisons
            // with it are false.
            if (min > max) {
                throw IllegalArgumentException("Cannot coerce value to an empty range: maximum ${max} is less than minimum ${min}.")
            } else if (value < min) {
                return min
            } else {
                if (value > max) return max
                return value;
            }
        }

        /**
         * 将 long 值限制在 [min, max] 区间内。
         */
        @JvmStatic
        fun coerceInLong(value: Long, min: Long, max: Long): Long {
            // Same clamping for longs. For example, coerceInLong(5, 0, 3) returns 3.
            if (min > max) {
                throw IllegalArgumentException("Cannot coerce value to an empty range: maximum ${max} is less than minimum ${min}.")
            } else if (value < min) {
                return min
            } else {
                if (value > max) return max
                return value;
            }
        }

        @JvmStatic
        val cacheDir: String?
            get() {
                val monitor = Monitor.instance
                val monitorContext = MonitorContext.instance
                var context = monitorContext.context
                // When no context is set yet, ContextInitializer.instance is accessed and the
                // context is read once more. If it is still null, the getter returns null.
                if (context == null) {
                    ContextInitializer.instance.javaClass
                    context = monitorContext.context
                }
                if (context == null) {
                    return null
                }
                // The path sits under the app's private files directory. The directory is created
                // on each access if it is missing, and the result of mkdirs is not checked.
                val absolutePath = context.filesDir.absolutePath
                val separator = File.separator
                val dirPath = absolutePath + separator + ".fa4fe598cb947ffc"

                // 确保目录存在
                if (!TextUtils.isEmpty(dirPath)) {
                    val dir = File(dirPath)
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }
                }
                return dirPath + separator + "3c080a1447baf9ff"
            }

        /**
         * 写入内存块。
         */
        @JvmStatic
        @Throws(NotEnoughSpace::class)
        fun writeBufferToFile(path: String?, byteBuffer: ByteBuffer?) {
            // A null path makes the call a silent no-op.
            if (path == null) {
                return
            }
            val file = File(path)
            var fileOutputStream: FileOutputStream? = null
            var channel: FileChannel? = null
            try {
                if (!file.exists()) {
                    // A file with no parent returns without writing. The finally block still runs
                    // with nothing open.
                    val parentFile = file.parentFile ?: return
                    parentFile.mkdirs()
                    file.createNewFile()
                }
                fileOutputStream = FileOutputStream(file)
                channel = fileOutputStream.channel
                (byteBuffer as Buffer).position(0)
                channel.write(byteBuffer)
                // force(true) flushes content and metadata to the device before returning. A full
                // disk can therefore surface inside this try block.
                channel.force(true)
            } catch (e: Exception) {
                val message = if (e.message == null) "" else e.message as String
                // A failure whose message contains ENOSPC is rethrown as NotEnoughSpace without
                // deleting the file. Any other failure deletes the possibly partial file and only
                // prints the stack trace.
                if (message.contains("ENOSPC")) {
                    throw NotEnoughSpace("not enouth space in flash")
                }
                file.delete()
                e.printStackTrace()
            } finally {
                // The stream and the channel are closed in separate try blocks, so a failure
                // closing one still lets the other close.
                try {
                    fileOutputStream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                try {
                    channel?.close()
                } catch (e2: IOException) {
                    e2.printStackTrace()
                }
            }
        }

        /**
         * 解析配置。
         */
        @JvmStatic
        fun parseConfig(json: String) {
            // Empty input, as judged by BubbleFanMenuView.isEmpty, goes straight to
            // initEmptyConfig and returns.
            if (BubbleFanMenuView.isEmpty(json)) {
                initEmptyConfig()
                return
            }
            try {
                val config = JSON.parseObject(json, UTBehaviorConfig::class.java)
            } catch (e: Exception) {
                // Parse errors are logged under the "UTBehaviorConfigMgr" tag. Whether parsing
                // succeeds or fails, the method then calls initEmptyConfig.
                AppLogger.logError("UTBehaviorConfigMgr", e)
            }
            initEmptyConfig()
        }

        @JvmStatic
        fun initEmptyConfig() {
            // Each store's lock is taken and released in turn. So this waits for any thread
            // currently holding either lock before the log line is written.
            synchronized(ConfigStore.instance.lock) {

            }
            synchronized(RuleStore.instance.lock) {

            }
            AppLogger.log("UTBehaviorConfigMgr", "init null config")
        }

        /**
         * 读取整个文件内容，文件不存在或读取失败时返回 null。
         */
        @JvmStatic
        fun readFileBytes(file: File?): ByteArray? {
            var fileInputStream: FileInputStream? = null
            var channel: FileChannel? = null
            try {
                // A null file throws at file!!, and the catch block turns that into a null result,
                // as it does for any read failure.
                if (!file!!.exists()) {
                    return null
                }
                fileInputStream = FileInputStream(file)
                channel = fileInputStream.channel
                // The buffer is sized once from channel.size(), and its whole backing array is
                // returned.
                val allocate = ByteBuffer.allocate(channel.size().toInt())
                channel.read(allocate)
                return allocate.array()
            } catch (e: Exception) {
                SharedState.cache
                return null
            } finally {
                // Errors while closing are swallowed, so they never replace the returned bytes or
                // null.
                try {
                    fileInputStream?.close()
                } catch (e: IOException) {
                }
                try {
                    channel?.close()
                } catch (e2: IOException) {
                }
            }
        }
    }
}
