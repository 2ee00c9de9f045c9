/*
 * Runs one small deferred action chosen by the kind given at construction, applied to a single
 * target whose type depends on that kind. Each branch casts target to the type it expects, so a
 * kind paired with the wrong target fails with ClassCastException when run. Most branches call one
 * method on the target. The longer ones recreate an activity across SDK levels, step a lifecycle
 * through pause and stop, save used config keys, grow a namespace table and load emoji font
 * metadata through loadMetadata. Any kind outside 0 to 25 falls through to the tutorial activity
 * sync.
 */
package app.bridge.core

import android.app.Activity
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Build
import android.os.Trace
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.J_2
import androidx.lifecycle.Lifecycle
import com.google.android.material.carousel.CarouselLayoutManager
import com.google.android.material.sidesheet.SideSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.taobao.tao.log.TLogInitializer
import com.taobao.tao.log.task.StartUpRequestTask
import com.taobao.tao.log.upload.LogFileUploadManager
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastShowTask
import com.velriria.funaudio.cosyvoice.ui.activities.GlobalVoiceInputActivity
import com.velriria.funaudio.cosyvoice.ui.tutorial.VoiceInputTutorialActivity
import com.velriria.funaudio.cosyvoice.webcontainer.WebContainerState
import app.compat.ActivityRecreator
import app.compat.RecreationCallbacks
import app.config.BaseProtoFile
import app.config.IndexProtoFile
import app.config.update.NsUpdateBatch
import app.config.util.ConfigLogger
import app.config.util.ConfigMonitor
import app.config.util.LaunchConfigStore
import app.config2.IncludedLayoutBinding
import app.emoji.MetadataReader
import app.input.AlphaHolderImpl
import app.input.TextInputController
import app.io.FileMapper
import app.runtime.RuntimeLogger
import app.support.EmojiMetadataRepo
import app.support.PostedTask
import app.trace.TraceHelper
import app.typeface.TypefaceFactory
import java.io.IOException
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.writeBytes

/**
 * 命名分发 Runnable，按 kind 选择要执行的操作。
 */
class DispatchTask(val kind: Int, val target: Any) : Runnable {

    /**
     * 加载 EmojiCompat 字体元数据，并把结果交给加载器的回调。
     */
    private fun loadMetadata() {
        // If h is already null under the d monitor, this returns before any font work. Each later
        // use of h is null-checked again under the same monitor.
        val loader = target as androidx.emoji2.text.n_2
        synchronized(loader.d) {
            if (loader.h == null) {
                return
            }
        }
        try {
            val fontInfo = loader.c()
            val resultCode = fontInfo.resultCode
            if (resultCode == 2) {
                synchronized(loader.d) {}
            }
            // Any result other than 0 goes to the catch below, so onFailed is called instead of
            // onLoaded.
            if (resultCode != 0) {
                throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
            }
            // Each trace section is closed in its own finally, so the nested sections stay
            // balanced even when a step throws.
            Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
            val metadataRepo = try {
                TraceHelper.beginSection("TypefaceCompat.createFromFontInfo")
                val typeface: Typeface? = try {
                    TypefaceFactory.impl.createFromFontInfo(loader.a_4, arrayOf(fontInfo), 0)
                } finally {
                    Trace.endSection()
                }
                val buffer = FileMapper.mapFile(loader.a_4, fontInfo.uri)
                // The repo needs both the typeface and the mapped buffer. If either is null, an
                // exception is thrown so that the failure path runs.
                if (buffer == null || typeface == null) {
                    throw RuntimeException("Unable to open file.")
                }
                Trace.beginSection("EmojiCompat.MetadataRepo.create")
                try {
                    EmojiMetadataRepo(typeface, MetadataReader.read(buffer))
                } finally {
                    Trace.endSection()
                }
            } finally {
                Trace.endSection()
            }
            // The result is delivered under the d monitor. b() is called after delivery on both
            // the success and the failure path.
            synchronized(loader.d) {
                loader.h?.onLoaded(metadataRepo)
            }
            loader.b()
        } catch (e: Throwable) {
            synchronized(loader.d) {
                loader.h?.onFailed(e)
            }
            loader.b()
        }
    }

    override fun run() {
        when (kind) {
            0 -> run {
                val view = target as WebContainerView
                if (view.state == WebContainerState.LOADING) {
                    Logger.e("WebContainer", "load timeout after " + view.config.loadTimeoutMs + "ms")
                    view.fail("timeout")
                }
            }
            1 -> run {
                val activity = target as Activity
                if (!activity.isFinishing) {
                    val sdk = Build.VERSION.SDK_INT
                    // From API 28 plain recreate() is used. Lower levels try the reflective path
                    // first.
                    if (sdk >= 28) {
                        activity.recreate()
                    } else {
                        // API 26/27 通过反射调用重启方法；任一步失败都退回普通 recreate()
                        val needsRelaunch = sdk == 26 || sdk == 27
                        val relaunchMethod = ActivityRecreator.relaunchMethod
                        // API 26 and 27 need the relaunch method. Every level below 28 needs at
                        // least one of the two stop methods. If these are missing, the code goes
                        // straight to recreate().
                        if ((!needsRelaunch || relaunchMethod != null) &&
                            (ActivityRecreator.stopMethod != null || ActivityRecreator.stopMethodLegacy != null)
                        ) {
                            try {
                                val token = ActivityRecreator.tokenField.get(activity)
                                // The main thread field is read only once a token was found.
                                val mainThread = if (token != null) ActivityRecreator.mainThreadField.get(activity) else null
                                if (token != null && mainThread != null) {
                                    val application = activity.application
                                    val callbacks = RecreationCallbacks(activity)
                                    // The callbacks are registered and the kind-4 task is posted
                                    // before relaunching. The finally posts the kind-5 task with
                                    // the application and callbacks whether or not the relaunch
                                    // throws.
                                    application.registerActivityLifecycleCallbacks(callbacks)
                                    val handler = ActivityRecreator.mainHandler
                                    handler.post(PostedTask(4, callbacks, token, false))
                                    try {
                                        if (needsRelaunch) {
                                            // On 26 and 27 relaunch is called reflectively on the
                                            // main thread object with the activity token; the
                                            // other arguments are fixed. Below 26, recreate() runs
                                            // inside the registered callbacks instead.
                                            relaunchMethod.invoke(mainThread, token, null, null, 0, false, null, null, false, false)
                                        } else {
                                            activity.recreate()
                                        }
                                    } finally {
                                        handler.post(PostedTask(5, application, callbacks, false))
                                    }
                                    // Returning here skips the fallback, so the activity is
                                    // restarted only once.
                                    return
                                }
                            } catch (e: Throwable) {
                                // 失败时在下方退回普通 recreate()
                            }
                        }
                        // This is reached when a method check fails, the token or main thread is
                        // null, or any reflective step threw.
                        activity.recreate()
                    }
                }
            }
            2 -> (target as J_2).invalidateMenu()
            3 -> run {
                val executor = target as androidx.activity.k_2
                val pending = executor.b
                // The pending Runnable runs first and b is cleared afterwards. If run() throws, b
                // stays set.
                if (pending != null) {
                    pending.run()
                    executor.b = null
                }
            }
            4 -> androidx.activity.m_2.a(target as androidx.activity.m_2)
            5 -> run {
                val reporter = target as androidx.activity.n_2
                // The calls run under the b monitor and only while c is false.
                synchronized(reporter.b) {
                    if (!reporter.c) {
                        reporter.a.a()
                        reporter.a()
                    }
                }
            }
            6 -> loadMetadata()
            7 -> run {
                val owner = target as androidx.lifecycle.E_2
                val registry = owner.f
                // ON_PAUSE is sent only when b is zero, which also sets c. ON_STOP then needs a to
                // be zero and c to be true, whether c was set in this run or an earlier one.
                if (owner.b == 0) {
                    owner.c = true
                    registry.e(Lifecycle.Event.ON_PAUSE)
                }
                if (owner.a == 0 && owner.c) {
                    registry.e(Lifecycle.Event.ON_STOP)
                    owner.d = true
                }
            }
            // The consumer receives an h_2 built from an empty list.
            8 -> (target as androidx.core.util.a_2<androidx.window.layout.h_2>).accept(androidx.window.layout.h_2(emptyList()))
            9 -> run {
                val cache = target as IncludedLayoutBinding
                // getAndSet(0) reads and resets the counter in one atomic step. Example: a count
                // of 3 saves the keys and leaves 0, and the next run reads 0 and skips the save.
                if ((cache.second as AtomicInteger).getAndSet(0) > 0) {
                    // The keys are copied into a new HashSet, so the saved set does not follow
                    // later changes to the map.
                    val set = HashSet((cache.first as ConcurrentHashMap<String, *>).keys)
                    val context = com.taobao.orange.n_2.g
                    if (context != null) {
                        try {
                            // Mode 0 is Context.MODE_PRIVATE. apply() writes in the background,
                            // and any exception here is only logged.
                            val editor: SharedPreferences.Editor = context.getSharedPreferences("orange", 0).edit()
                            editor.putStringSet("key_used_list", set)
                            editor.apply()
                        } catch (e: Throwable) {
                            ConfigLogger.log("SPUtil", "save set to share preference failed", e.toString())
                        }
                    }
                    ConfigLogger.log("ConfigCache", "save used list success, size", set.size)
                }
            }
            10 -> LaunchConfigStore.persist(target as HashSet<*>, "orange_launch.configs")
            11 -> run {
                val view = target as View
                // Flag 1 is InputMethodManager.SHOW_IMPLICIT. The !! throws if no input method
                // service is returned.
                ContextCompat.getSystemService(view.context, InputMethodManager::class.java)!!.showSoftInput(view, 1)
            }
            12 -> (target as com.taobao.orange.x_2).a.d(0)
            13 -> TLogInitializer.a(target as TLogInitializer)
            14 -> StartUpRequestTask.a(target as Long)
            15 -> LogFileUploadManager.a(target as LogFileUploadManager)
            16 -> (target as ToastShowTask).run()
            17 -> (target as GlobalVoiceInputActivity).restoreKeyboard("overlay_app_ops")
            18 -> (target as CarouselLayoutManager).t0()
            19 -> run {
                val batch = target as NsUpdateBatch
                for ((_, d) in batch.details) {
                    if (d.enabled && d.changed && (d.addedKeys.isNotEmpty() || d.changedKeys.isNotEmpty() || d.removedKeys.isNotEmpty() || d.conditionKeys.isNotEmpty())) {
                        if (ConfigMonitor.enabled) {
                            ConfigMonitor.check()
                            RuntimeLogger.getController()
                            throw NullPointerException()
                        }
                    }
                }
                batch.details.size
                batch.items.size
                if (ConfigMonitor.enabled) {
                    ConfigMonitor.check()
                    RuntimeLogger.getController()
                    throw NullPointerException()
                }
            }
            20 -> run {
                val indexFile = target as IndexProtoFile
                try {
                    var capacity = indexFile.nsCapacity
                    // The table grows by 256 once the count reaches three quarters of the
                    // capacity. Example: capacity 1024 and count 768 give 768 > 768, which is
                    // false, so the capacity becomes 1280.
                    if (!(capacity * 0.75f > indexFile.nsCount)) {
                        capacity += 256
                        indexFile.growNsTable(capacity)
                    }
                } catch (e: IOException) {
                    // On an IOException the failure is logged and the table keeps its old size.
                    ConfigLogger.logException("V2.IndexProtoFile", "checkNsTableCapacity", e)
                }
            }
            21 -> run {
                val keys = target as ByteArray
                try {
                    // writeBytes with no options creates the file or replaces its whole content
                    // with the given keys.
                    BaseProtoFile.getFile(".condition_ns_key").toPath().writeBytes(keys)
                } catch (e: Exception) {
                    ConfigLogger.logException("V2.ConditionMatchUtil", "cacheKeysAffectedByEnv error", e)
                }
            }
            22 -> run {
                val callback = target as com.alibaba.fastjson2.reader.b_2
                // c is cleared before either branch runs, even when neither branch acts.
                callback.c = false
                val behavior = callback.e as SideSheetBehavior<*>
                val dragHelper = behavior.i
                // a(b) is called if dragHelper exists and f() returns true. Otherwise w(b) is
                // called only when h equals 2, and any other value does nothing.
                if (dragHelper != null && dragHelper.f()) {
                    callback.a(callback.b)
                } else if (behavior.h == 2) {
                    behavior.w(callback.b)
                }
            }
            23 -> (target as TextInputController).setIconVisible(true)
            24 -> run {
                val handler = target as AlphaHolderImpl
                // Both the icon's checked state and popupShowing follow whether the dropdown popup
                // is showing right now.
                val active = handler.autoCompleteView.isPopupShowing
                handler.setIconChecked(active)
                handler.popupShowing = active
            }
            25 -> (target as TextInputLayout).d.requestLayout()
            else -> (target as VoiceInputTutorialActivity).syncFragmentHost()
        }
    }
}
