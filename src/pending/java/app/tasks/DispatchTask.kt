/*
 * Pairs an integer kind with three untyped argument slots, so unrelated jobs, from UI updates to
 * an illustration download, can be posted as one Runnable type. The run method chooses a branch by
 * kind and casts the slots to that branch's types, so creators must fill them in the branch's
 * order. The secondary constructors fix kinds 5 and 8 with reordered parameters. Any kind without
 * its own branch falls through to the final upload call. Kind 17 chains a disk cache read, a
 * download through downloadIllustrationBytes when needed, a write back to disk, processing into
 * the memory cache and a post of the result to the main handler.
 */
package app.tasks

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ScrollView
import androidx.fragment.app.E0_2
import callback.ValueCallback2
import com.taobao.tao.log.uploader.service.CommonUDFUploader
import com.taobao.tao.log.uploader.service.TLogFileUploaderCallBack
import com.taobao.tao.log.uploader.service.TLogUploadMsg
import com.velriria.funaudio.cosyvoice.AutoHotwordResultHandler
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService
import com.velriria.funaudio.cosyvoice.HotwordManager
import com.velriria.funaudio.cosyvoice.InputController
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ResultSwitchController
import com.velriria.funaudio.cosyvoice.SegmentClickListener
import com.velriria.funaudio.cosyvoice.VoiceCallback
import com.velriria.funaudio.cosyvoice.VoiceImeController
import com.velriria.funaudio.cosyvoice.VoiceInputManager
import com.velriria.funaudio.cosyvoice.VoiceSession
import com.velriria.funaudio.cosyvoice.globalvoice.PermissionRequest
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.activities.GlobalVoiceInputActivity
import com.velriria.funaudio.cosyvoice.ui.activities.GlobalVoiceSession
import com.velriria.funaudio.cosyvoice.ui.fragments.AnimationHolder
import com.velriria.funaudio.cosyvoice.ui.fragments.FeedbackBottomSheetFragment
import com.velriria.funaudio.cosyvoice.ui.fragments.LayoutChangeListener
import com.velriria.funaudio.cosyvoice.ui.fragments.RecordReviewCardController
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyListView
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyboardView2
import com.velriria.funaudio.cosyvoice.ui.widgets.FoldableScreenUtils
import com.velriria.funaudio.cosyvoice.ui.widgets.IllustrationCache
import com.velriria.funaudio.cosyvoice.ui.widgets.KeyboardContainerView
import com.velriria.funaudio.cosyvoice.ui.widgets.KeyboardHeightManager
import com.velriria.funaudio.cosyvoice.ui.widgets.UiActionRunnable
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanel
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView
import emoji.EmojiFontLoader
import highlight.HighlightText
import loading.LoadCallback
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ThreadPoolExecutor
import java.util.function.Consumer
import kotlin.jvm.internal.Ref
import streams.StreamCopier

/**
 * Runnable that performs one of several small tasks, selected by [kind],
 * on the three arguments it was created with.
 */
class DispatchTask(
    val kind: Int,
    val first: Any?,
    val second: Any?,
    val third: Any?,
) : Runnable {

    /**
     * Kind 5: handler goes to first, signal to second and entries to third, so the last two
     * parameters trade places when stored.
     */
    constructor(
        handler: AutoHotwordResultHandler,
        entries: Array<HotwordManager.AutoHotwordEntry>,
        signal: String,
    ) : this(5, handler, signal, entries)

    /**
     * Kind 8: taskId goes to first and type to second, swapping the leading two parameters, with
     * the status in third.
     */
    constructor(type: String, taskId: String, status: String) : this(8, taskId, type, status)

    override fun run() {
        when (kind) {
            0 -> {
                // Runs the download on whichever thread runs this task, passing the context,
                // string and listener through unchanged.
                ApkDownloadManager.downloadApk(first as Context, second as String, third as DownloadListener)
            }
            1 -> {
                val loader = first as EmojiFontLoader
                val callback = second as LoadCallback
                val executorService = third as ThreadPoolExecutor
                try {
                    val emojiCompat = HighlightText.createFontConfig(loader.context)
                    // A missing font configuration is raised as an exception, so it takes the same
                    // failure path as any other error.
                    if (emojiCompat == null) throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val metadataLoader = emojiCompat.metadataLoader as androidx.emoji2.text.n_2
                    synchronized(metadataLoader.d) {
                        metadataLoader.f = executorService
                    }
                    (emojiCompat.metadataLoader as androidx.emoji2.text.h_2).a(androidx.emoji2.text.j_2(callback, executorService))
                } catch (throwable: Throwable) {
                    // Any failure, including one thrown by the setup above, is reported to the
                    // callback and shuts the executor down, so that executor accepts no further
                    // tasks afterward.
                    callback.onFailed(throwable)
                    executorService.shutdown()
                }
            }
            2 -> {
                val viewGroup = first as ViewGroup
                val view = second as View
                val effect = third as androidx.fragment.app.e_2
                // endViewTransition tells the parent that the view's disappearing transition is
                // over, so the parent can stop keeping the view for drawing. It runs before the
                // follow-up call on the effect.
                viewGroup.endViewTransition(view)
                effect.c.a.c(effect)
            }
            3 -> {
                val inOperation = first as E0_2
                val outOperation = second as E0_2
                val transition = third as androidx.fragment.app.n_2
                val inFragment = inOperation.c
                val outFragment = outOperation.c
                if (transition.o) outFragment.getEnterTransitionCallback() else inFragment.getEnterTransitionCallback()
            }
            4 -> {
                val g = first as FunAudioInputMethodService
                // The optional runnable runs first when present, then the bubble menu choice is
                // reported with 4. Only a panel in COMPLETED or UNDO is put back to IDLE; other
                // states are left as they are.
                val r = second as Runnable?
                r?.run()
                g.reportBubbleMenuSelect(4)
                val panel = third as VoiceInputPanelView
                val currentPanelState = panel.currentPanelState
                if (currentPanelState == VoiceInputPanel.PanelState.COMPLETED ||
                    currentPanelState == VoiceInputPanel.PanelState.UNDO) {
                    panel.setPanelState(VoiceInputPanel.PanelState.IDLE)
                }
            }
            5 -> {
                val result = first as AutoHotwordResultHandler
                val service = result.service
                val sb = StringBuilder()
                val items = third as Array<HotwordManager.AutoHotwordEntry>
                val previewCount = minOf(items.size, 2)
                for (i in 0 until previewCount) {
                    if (i > 0) sb.append("、")
                    sb.append(items[i].word)
                }
                if (items.size > 2) {
                    sb.append(service.getString(R.string.settings_hotword_auto_add_toast_more, items.size))
                }
                val message = service.getString(R.string.settings_hotword_auto_add_toast_message, sb.toString())
                val allIds = arrayOfNulls<String>(items.size)
                for (i in items.indices) {
                    allIds[i] = items[i].id
                }
                service.showAutoHotwordToast(
                        message,
                        service.getString(R.string.settings_hotword_auto_add_toast_action),
                        SegmentClickListener(service, allIds, 1),
                        "signal=" + (second as String) + ", addedCount=" + items.size
                    )
            }
            6 -> {
                val controller = first as InputController
                val session = controller.session
                // An open composition is closed with commitSpace before the new text is committed.
                if (session.hasComposition()) {
                    session.commitSpace()
                }
                val text = second as String
                val at = third as String
                controller.commitText(text, at)
            }
            7 -> {
                val session1 = first as VoiceSession
                val informationalCallback = second as VoiceCallback
                val notify = third as Consumer<VoiceCallback>
                // Pure hand-off: the session, callback and consumer reach dispatchInformational
                // unchanged.
                VoiceInputManager.dispatchInformational(session1, informationalCallback, notify)
            }
            8 -> {
                val taskId = first as String
                val type = second as String
                // The third slot is used only for the translation type, as the text passed
                // together with true; other types just select the displayed result. Nonzero return
                // codes are logged and not retried.
                val rc = if ("translation" == type) {
                    VoiceInputManager.updateTypedResult(taskId, type, third as String, true)
                } else { 
                    VoiceInputManager.selectDisplayedResult(taskId, type)
                }
                if (rc != 0) {
                    Logger.e("FunAudioIME", "result switch: history update failed taskId=" + taskId + " type=" + type + " rc=" + rc)
                }
            }
            9 -> {
                val controller = first as ResultSwitchController
                val now = SystemClock.elapsedRealtime()
                val nowMs = now
                // Milliseconds since the controller's last switch, on the elapsed-realtime clock,
                // which keeps counting in deep sleep; the value appears only in logs.
                val ageMs = nowMs - controller.lastSwitchTime
                // The lock is released before staleness is judged, so a matching task id unlocks
                // even if its outcome is dropped next.
                if (second as String == controller.lockedTaskId) controller.lockedTaskId = null
                val completedTaskId = controller.displayState.session.completed
                // Outcomes for any task other than the session's completed one are stale and only
                // logged; selection, tracking and UI stay unchanged.
                if (second as String != completedTaskId) {
                    val message = "result switch focus: drop stale result taskId=" + (second as String) + " current=" + completedTaskId + " outcome=" + (third as String) + " ageMs=" + ageMs
                    Logger.w("FunAudioIME", message)
                } else {
                    val oldTaskId = controller.selectedTaskId
                    // Selection rule: added or already select this task, removed clears the
                    // selection, and any other outcome keeps the previous selection. Example:
                    // added for task T sets selectedTaskId to T and logs followed.
                    val newTaskId = if ("added" == third as String || "already" == third as String) second as String else if ("removed" == third as String) null else oldTaskId
                    controller.selectedTaskId = newTaskId
                    val becameFollowed = second as String == controller.selectedTaskId
                    val message = "result switch focus: from=pending to=" + (if (becameFollowed) "followed" else "unfollowed") + " reason=" + (third as String) + " taskId=" + (second as String) + " ageMs=" + ageMs + " pageOpen=" + (controller.organizeView != null)
                    Logger.i("FunAudioIME", message)
                    val keyboardController = controller.controller
                    val params = HashMap<String, String>()
                    params.put("result", third as String)
                    // Tracked for each non-stale outcome, even when organizeView is null.
                    FunAudioInputMethodService.trackClickEvent("keyboard_result_switch_focus_todo", params)
                    if (controller.organizeView != null) {
                        controller.updateOptionsButtons()
                        val context = keyboardController.service.applicationContext
                        // Only the added outcome reads the persisted toast counter; for the rest
                        // it is 0 and cannot reach the quota.
                        val shown = if ("added" == third as String) context.getSharedPreferences("app_setting_prefs", 0).getInt("result_switch_focus_added_toast_shown", 0) else 0
                        // removed is always silent. added toasts while the stored counter is below
                        // 3, so stored values 0, 1 and 2 toast and become 1, 2 and 3, and later
                        // adds are skipped. already and any other outcome always toast.
                        if ("removed" == third as String || ("added" == third as String && shown >= 3)) {
                            val reason = if ("removed" == third as String) "unfollow_silent" else "added_toast_quota_used"
                            androidx.window.embedding.b_2.w(
                                StringBuilder("result switch focus: toast skipped, reason=").append(reason).append(" shown=").append(shown).append(" taskId="),
                                second as String, Logger, "FunAudioIME")
                        } else {
                            if ("added" == third as String) {
                                // The counter is bumped before the toast. apply persists it
                                // asynchronously, and because it sits in shared preferences it
                                // survives restarts.
                                context.getSharedPreferences("app_setting_prefs", 0).edit().putInt("result_switch_focus_added_toast_shown", shown + 1).apply()
                            }
                            var toastRes = 0
                            // already has its own message; any other outcome that is not added
                            // gets the paused message.
                            if ("added" == third as String) {
                                toastRes = R.string.ime_toast_result_follow_started
                            } else if ("already" == third as String) {
                                toastRes = R.string.ime_toast_result_already_following
                            } else {
                                toastRes = R.string.ime_toast_result_follow_paused
                            }
                            controller.organizeView.showToast(toastRes)
                        }
                    }
                }
            }
            10 -> {
                val imeController = first as VoiceImeController
                val taskId = second as String
                val type = third as String
                imeController.deliverLlmResult(taskId, type, true)
            }
            11 -> {
                val activity = first as GlobalVoiceInputActivity
                val session1 = second as GlobalVoiceSession
                val request = third as PermissionRequest
                // Both links are checked by identity. The deadline ends the activity only if it
                // still holds this session and the session still holds this request, so a late
                // deadline for a replaced session or request does nothing.
                if (activity.currentSession === session1 && session1.session === request) {
                    activity.finishWithReason("deadline")
                }
            }
            12 -> {
                val fragment = first as FeedbackBottomSheetFragment
                // A fragment no longer added is left alone. Otherwise the scroll target puts the
                // field's bottom at half the scroll view height. Bottom 900 with height 1000 gives
                // delta 400 and a smooth scroll to y 400; a bottom at or above 500 gives no
                // scroll.
                if (fragment.isAdded) {
                    val scrollView = third as ScrollView
                    val delta = (second as EditText).bottom - scrollView.height / 2
                    if (delta > 0) scrollView.smoothScrollTo(0, delta)
                }
            }
            13 -> {
                val view = first as View
                // Detached views are skipped. A width of 0 or less means no layout yet, so a
                // LayoutChangeListener made from the holder and controller is saved in
                // holder.state and attached to the view. With a positive width the slide animation
                // starts immediately from that width.
                if (view.isAttachedToWindow) {
                    val holder = second as AnimationHolder
                    val controller = third as RecordReviewCardController
                    if (view.width <= 0) {
                        val listener = LayoutChangeListener(1, holder, controller)
                        holder.state = listener
                        view.addOnLayoutChangeListener(listener)
                    } else {
                        RecordReviewCardController.startSlideAnimation(holder, view.width)
                    }
                }
            }
            14 -> {
                val keyboardContainerView = first as KeyboardContainerView
                val t9View = second as KeyboardView2
                val listView = third as KeyListView
                KeyboardContainerView.layoutT9PrefixAtKeyRect(t9View, listView)
            }
            15 -> {
                val keyboardContainerView = first as KeyboardContainerView
                val view = second as KeyboardView2
                val target = third as View
                KeyboardContainerView.layoutViewAtKeyRect(view, target)
            }
            16 -> {
                val view = first as VoiceInputPanelView
                if (view.navCompensationCached) {
                    val keyboardHeightManager = second as KeyboardHeightManager
                    // The container should be exactly keyboard height + bottom gap + content
                    // height + nav compensation, e.g. 700 + 16 + 120 + 48 = 884 px. The check
                    // waits for cached compensation and a measured container (height above 0), and
                    // mismatches are only logged.
                    val expectedHeight = keyboardHeightManager.currentHeight + keyboardHeightManager.bottomGapPx + view.keyboardContentHeight + view.navBottomCompensation
                    val container = third as ViewGroup
                    if (container.height > 0 && container.height != expectedHeight) {
                        val message = "heightAdjust: window geometry drift containerH=" + container.height + " expectedW=" + expectedHeight
                        Logger.e("FunAudioIME", message)
                    }
                }
            }
            17 -> {
                val bitmap: Bitmap?
                val context = first as Context
                val url = second as String
                // The disk cache is the weekly_illustration folder in the app cache dir, holding
                // one file per URL under the name from cacheFileName.
                val file = File(context.applicationContext.cacheDir, "weekly_illustration")
                val cacheFile = File(file, IllustrationCache.cacheFileName(url))
                if (cacheFile.exists()) {
                    // A cached file that decodes to null or throws while reading is deleted and
                    // treated as a miss. The next step then downloads it afresh instead of failing
                    // on the same file again.
                    bitmap = try {
                        val decoded = BitmapFactory.decodeFile(cacheFile.absolutePath)
                        if (decoded == null) {
                            cacheFile.delete()
                            Logger.e("WeeklyIllustrationStore", "disk decode failed removed url=" + kotlin.text.h_2.H(64, url))
                            null
                        } else {
                            decoded
                        }
                    } catch (e: java.lang.Exception) {
                        Logger.e("WeeklyIllustrationStore", "disk read failed url=" + kotlin.text.h_2.H(64, url) + " cause=" + e.javaClass.simpleName)
                        cacheFile.delete()
                        null
                    }
                } else {
                    bitmap = null
                }

                var decoded = bitmap
                // The network is used only when the disk gave no bitmap; a null download result
                // leaves decoded null and skips the write.
                if (decoded == null) {
                    downloadIllustrationBytes(url)?.let { result ->
                        val bytes = result.first
                        decoded = result.second
                        try {
                            file.mkdirs()
                            val cacheFileName = IllustrationCache.cacheFileName(url)
                            val wantFile = File(file, cacheFileName)
                            // Bytes go to a .tmp sibling that is then renamed onto the cache name,
                            // so a normal write does not leave a half-written cache file. If the
                            // rename fails, the bytes are written straight to the cache file and
                            // the temp file is removed.
                            val tmpFile = File(file, "$cacheFileName.tmp")
                            tmpFile.writeBytes(bytes)
                            if (!tmpFile.renameTo(wantFile)) {
                                wantFile.writeBytes(bytes)
                                tmpFile.delete()
                            }
                            // The cache is pruned after every successful write.
                            IllustrationCache.pruneCache(file)
                        } catch (e: java.lang.Exception) {
                            // Write failures are only logged; the downloaded bitmap is still
                            // processed and delivered.
                            Logger.e("WeeklyIllustrationStore", "disk write failed url=" + kotlin.text.h_2.H(64, url) + " cause=" + e.javaClass.simpleName)
                        }
                    }
                }

                // 处理图片，写内存缓存，回调主线程
                val processed = Ref.ObjectRef<Bitmap?>()
                // The processed bitmap lives in a Ref so the posted runnable can read it. It stays
                // null when nothing decoded or extractAlpha returns null, and only non-null
                // results enter the memory cache, inside cacheLock.
                decoded?.let {
                    val result = FoldableScreenUtils.extractAlpha(it, null)
                    processed.element = result
                    if (result == null) {
                        Logger.e("WeeklyIllustrationStore", "server illustration process failed url=" + kotlin.text.h_2.H(64, url))
                    } else {
                        synchronized(IllustrationCache.cacheLock) {
                            IllustrationCache.bitmapCache.put(url, result)
                        }
                    }
                }
                // Posted on the main handler whether or not a bitmap was obtained, so a failed
                // load reaches the callback as a null element.
                IllustrationCache.mainHandler.post(
                    UiActionRunnable(9, third as ValueCallback2, processed))
            }
            else -> {
                // Every kind without its own branch lands here, so a stray kind casts its slots
                // for this call and fails with ClassCastException if they do not fit.
                CommonUDFUploader.a(first as Context, second as TLogUploadMsg, third as TLogFileUploaderCallBack)
            }
        }
        return
    }

    // Downloads the image and returns its bytes together with the decoded bitmap, or null on any failure.
    private fun downloadIllustrationBytes(url: String): Pair<ByteArray, Bitmap>? {
        // Opening errors, such as a malformed URL, are logged and return null before any
        // connection exists, so the finally block below only ever runs with a connection.
        val connection = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                // Connecting waits up to 10 s and each read up to 15 s; useCaches false skips any
                // installed HTTP response cache.
                connectTimeout = 10000
                readTimeout = 15000
                useCaches = false
                requestMethod = "GET"
            }
        } catch (e: java.lang.Exception) {
            Logger.e("WeeklyIllustrationStore", "open connection failed url=" + kotlin.text.h_2.H(64, url) + " cause=" + e.javaClass.simpleName)
            return null
        }
        try {
            connection.connect()
            val responseCode = connection.responseCode
            // Any status outside 200–299 counts as a failure, and the body is never read.
            if (responseCode !in 200..299) {
                Logger.e("WeeklyIllustrationStore", "download http error url=" + kotlin.text.h_2.H(64, url) + " status=" + responseCode)
                return null
            }
            // The initial buffer is the larger of 8192 and available(). available() is only an
            // estimate, and the stream grows as the copy needs.
            val bytes = connection.inputStream.use { input ->
                val stream = ByteArrayOutputStream(maxOf(8192, input.available()))
                StreamCopier.copy(input, stream)
                stream.toByteArray()
            }
            // Decoding here rejects bodies that are not images, so only bytes that decode are
            // returned and later cached.
            val downloaded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            if (downloaded == null) {
                Logger.e("WeeklyIllustrationStore", "download decode failed url=" + kotlin.text.h_2.H(64, url))
                return null
            }
            return Pair(bytes, downloaded)
        } catch (e: java.lang.Exception) {
            Logger.e("WeeklyIllustrationStore", "download failed url=" + kotlin.text.h_2.H(64, url) + " cause=" + e.javaClass.simpleName)
            return null
        } finally {
            // disconnect runs on every exit after the connection object exists, including the
            // early null returns.
            connection.disconnect()
        }
    }

}
