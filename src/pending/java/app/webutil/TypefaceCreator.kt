/*
 * Defines an abstract base for building Typeface objects: subclasses supply the factories for font
 * lists and font families, and the base supplies weight and italic matching. The base also loads
 * fonts through a file: it copies a stream or resource into a temp file, creates the typeface from
 * it, then deletes the file on every path. The companion object holds static helpers that share no
 * state with the instance methods. Two of them are monitoring commit paths: they check the module
 * and point names, the monitor state and the registration, then either dispatch a CommitEvent or
 * log a discard. Smaller helpers check key codes, locale and input type, combine coroutine
 * contexts and set a color's alpha.
 */
package app.webutil

import android.content.Context
import android.content.res.Resources
import android.graphics.Typeface
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.alibaba.appmonitor.event.EventType
import app.bridge.core.NativeRouteAction
import app.event.CommitEvent
import app.event.EventDispatcher
import app.font.FontStyle
import app.fontfamily.FontRequestItem
import app.logging.AppLogger
import app.measure.MeasureRegistry
import app.monitor.MonitorContext
import app.monitor.config.MonitorConfig
import app.network.util.ReceiverContextHolder
import app.support.swallowError
import app.ui.HistoryDetailBinding
import config.StreamCopier
import java.io.InputStream
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.math.abs

/**
 * Subclasses must implement createFromFonts and createFromFamily; the other open members give
 * defaults they may override.
 */
abstract class TypefaceCreator {

    constructor() {
        ConcurrentHashMap<Any, Any>()
    }

    constructor(mode: Int)

    abstract fun createFromFonts(context: Context, fonts: Array<FontStyle>, style: Int): Typeface?

    abstract fun createFromFamily(
        context: Context, family: FontRequestItem?, res: Resources?,
        style: Int
    ): Typeface?

    open fun findBestFont(fonts: Array<FontStyle>, style: Int): FontStyle? {
        // The BOLD bit picks a target weight of 700, otherwise 400; e.g. style BOLD_ITALIC gives
        // 700 with italic true.
        val targetWeight = if (style and Typeface.BOLD == 0) 400 else 700
        val italic = style and Typeface.ITALIC != 0
        var best: FontStyle? = null
        var bestScore = Int.MAX_VALUE
        for (font in fonts) {
            // Weight distance counts double and an italic mismatch adds only 1, so weight
            // dominates: for target 700 italic, a 700 upright font scores 1 while a 600 italic
            // font scores 200.
            val score = 2 * abs(font.weight - targetWeight) + if (font.italic == italic) 0 else 1
            // The strict comparison keeps the earliest font on ties; an empty array leaves best
            // null.
            if (best == null || bestScore > score) {
                best = font
                bestScore = score
            }
        }
        return best
    }

    open fun createFromFontInfo(context: Context, fonts: List<FontStyle?>?, style: Int): Typeface {
        // The base version always throws, so only subclasses that override it can use this path.
        throw IllegalStateException(
            "createFromFontInfoWithFallback must only be called on "
                    + "API 29+"
        )
    }

    open fun createFromInputStream(context: Context, stream: InputStream): Typeface? {
        // Returns null without reading the stream when no temp file can be made.
        val file = StreamCopier.tempFile(context) ?: return null
        return try {
            if (StreamCopier.copyStream(file, stream)) {
                Typeface.createFromFile(file.path)
            } else {
                null
            }
        } catch (e: RuntimeException) {
            null
        } finally {
            // Runs on success too, after createFromFile has returned.
            file.delete()
        }
    }

    open fun createFromResources(
        context: Context, resources: Resources?, id: Int, path: String?,
        cookie: Int
    ): Typeface? {
        var type: Typeface? = null
        // Same temp-file pattern as createFromInputStream, but copies the resource by id; a failed
        // copy or a RuntimeException leaves type null.
        val file = StreamCopier.tempFile(context) ?: return null
        try {
            if (StreamCopier.copyResource(file, resources, id)) {
                type = Typeface.createFromFile(file.path)
            }
        } catch (e: RuntimeException) {
        } finally {
            file.delete()
        }
        return type
    }

    /**
     * No-op hooks for subclasses to override.
     */
    open fun onFragmentAttached(
        fm: FragmentManager, fragment: Fragment
    ) {
    }

    open fun onFragmentViewCreated(
        fm: FragmentManager, fragment: Fragment,
        view: View
    ) {
    }

    companion object {
        fun isIgnorableKeyCode(keyCode: Int): Boolean {
            // True only for the fixed codes 0, 8 to 12, 14 and 15; 13 and every other code return
            // false.
            return keyCode == 0 || keyCode == 8 || keyCode == 9
                    || keyCode == 10 || keyCode == 11 || keyCode == 12
                    || keyCode == 14 || keyCode == 15
        }

        /**
         * Computed anew on each access: true when the system locale's language code contains
         * Chinese's code ("zh"), and any Throwable yields false.
         */
        val isChineseLocale: Boolean
            get() = try {
                Resources.getSystem().configuration.locale.language.contains(
                    Locale.CHINESE.language
                )
            } catch (e: Throwable) {
                false
            }

        fun commitFailure(
            module: String?,
            monitorPoint: String?,
            arg: String?,
            errorCode: String?,
            errorMsg: String?
        ) {
            // Both names must be non-empty, otherwise only a tagged warning is logged. Every
            // Throwable from the body, including the ones thrown below, goes to swallowError, so
            // callers never see an exception.
            try {
                if (!TextUtils.isEmpty(module) && !TextUtils.isEmpty(
                        monitorPoint
                    )
                ) {
                    val dimensionValueSet =
                        HashMap<String, String>()
                    dimensionValueSet["_status"] = "0"
                    // Dispatch happens only when the monitor is initialized, EventType.ALARM.b is
                    // true and the monitor is active; if either of the first two fails, control
                    // falls through to the discard log.
                    if (MonitorConfig.initialized) {
                        if (EventType.ALARM.b) {
                            if (MonitorConfig.isActive()) {
                                AppLogger.log(
                                    "commitFail ",
                                    "module",
                                    module,
                                    "monitorPoint",
                                    monitorPoint,
                                    "errorCode:",
                                    errorCode,
                                    "errorMsg:",
                                    errorMsg
                                )
                                if (MeasureRegistry.getInstance()
                                        .isRegistered(EventType.ALARM, module, monitorPoint)
                                ) {
                                    // The event carries the error fields, false as the success
                                    // flag, and two values derived from the monitor context.
                                    val context = MonitorContext.instance.context
                                    EventDispatcher.instance.dispatch(
                                        EventType.ALARM, CommitEvent(
                                            module,
                                            monitorPoint,
                                            arg,
                                            errorCode,
                                            errorMsg,
                                            false,
                                            ReceiverContextHolder.contextInfo(context),
                                            ReceiverContextHolder.contextDetail(context)
                                        )
                                    )
                                } else {
                                    HistoryDetailBinding.getInstance()
                                        .checkRegistration(null, null)
                                    // unregistered points end in an error swallowed below
                                    throw NullPointerException()
                                }
                                // Returning here skips the discard log once the event has been
                                // handled.
                                return
                            }
                            // When the monitor is inactive, the discard log is written only if no
                            // ALARM config exists; otherwise the throw goes straight to the catch.
                            if (MeasureRegistry.getInstance().configs.get(EventType.ALARM) != null) {
                                throw ClassCastException()
                            }
                        }
                    }
                    AppLogger.log(
                        "log discard !",
                        "module",
                        module,
                        "monitorPoint",
                        monitorPoint,
                        "errorCode:",
                        errorCode,
                        "errorMsg:",
                        errorMsg
                    )
                    return
                }
                AppLogger.logWithTag("AppMonitorDelegate", "module & monitorPoint must not null")
            } catch (throwable: Throwable) {
                throwable.swallowError()
            }
        }

        /**
         * Mirrors commitFailure with the same checks and order, but sends null error fields and
         * true as the success flag.
         */
        fun commitSuccess(module: String?, monitorPoint: String?, arg: String?) {
            try {
                if (!TextUtils.isEmpty(module) && !TextUtils.isEmpty(
                        monitorPoint
                    )
                ) {
                    if (MonitorConfig.initialized) {
                        if (EventType.ALARM.b) {
                            if (MonitorConfig.isActive()) {
                                AppLogger.log(
                                    "commitSuccess",
                                    "module",
                                    module,
                                    "monitorPoint",
                                    monitorPoint,
                                    "arg",
                                    arg
                                )
                                if (MeasureRegistry.getInstance()
                                        .isRegistered(EventType.ALARM, module, monitorPoint)
                                ) {
                                    val context = MonitorContext.instance.context
                                    EventDispatcher.instance.dispatch(
                                        EventType.ALARM, CommitEvent(
                                            module,
                                            monitorPoint,
                                            arg,
                                            null,
                                            null,
                                            true,
                                            ReceiverContextHolder.contextInfo(context),
                                            ReceiverContextHolder.contextDetail(context)
                                        )
                                    )
                                } else {
                                    HistoryDetailBinding.getInstance()
                                        .checkRegistration(null, null)
                                    // unregistered points end in an error swallowed below
                                    throw NullPointerException()
                                }
                                return
                            }
                            if (MeasureRegistry.getInstance().configs.get(EventType.ALARM) != null) {
                                throw ClassCastException()
                            }
                        }
                    }
                    AppLogger.log(
                        "log discard !",
                        "module",
                        module,
                        "monitorPoint",
                        monitorPoint,
                        "arg",
                        arg
                    )
                    return
                }
                AppLogger.logWithTag("AppMonitorDelegate", "module & monitorPoint must not null")
            } catch (throwable: Throwable) {
                throwable.swallowError()
            }
        }

        fun hasInputType(editText: EditText): Boolean {
            val inputType = editText.inputType
            // Returns true for any inputType other than TYPE_NULL (0).
            return inputType != InputType.TYPE_NULL
        }

        /**
         * Element-level minusKey: removing its own key leaves an empty context, and any other key
         * leaves the element unchanged.
         */
        fun minusKey(this_: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext =
            if (this_.key == key) EmptyCoroutineContext else this_

        /**
         * Adding the empty context returns the element itself; otherwise the other context is
         * folded with this element as the starting accumulator and NativeRouteAction(6) as the
         * combining operation.
         */
        fun plusContext(this_: CoroutineContext.Element, context: CoroutineContext): CoroutineContext =
            if (context === EmptyCoroutineContext) this_ else
                context.fold(this_, NativeRouteAction(6))

        fun withAlpha(color: Int, alpha: Int): Int {
            // Clears the top byte and puts alpha there, so only alpha's low 8 bits survive the
            // shift. E.g. color 0xFF123456 with alpha 0x80 gives 0x80123456.
            return color and 0x00ffffff or (alpha shl 24)
        }
    }
}
