package app.dispatch

import accessibility.ViewCommand
import android.Manifest
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.BaseBundle
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.ContentInfo
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.JsResult
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ContentInfoCompat
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.profileinstaller.e_2
import androidx.viewpager2.widget.ViewPager2
import anet.channel.statist.RequestStatistic
import anet.channel.statist.StatObject
import appmonitor.StatReporter
import binding.ViewLookup
import com.ali.user.mobile.base.helper.BroadCastHelper
import com.ali.user.mobile.callback.RpcRequestCallback
import com.ali.user.mobile.model.UrlParam
import com.ali.user.mobile.rpc.RpcResponse
import com.ali.user.mobile.verify.model.GetVerifyUrlResponse
import com.ali.user.mobile.verify.model.GetVerifyUrlReturnData
import com.google.android.material.behavior.SwipeDismissBehavior
import com.taobao.login4android.broadcast.LoginAction
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.ContextInitializer
import com.velriria.funaudio.cosyvoice.EditorActionTask
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService
import com.velriria.funaudio.cosyvoice.LocaleContexts
import com.velriria.funaudio.cosyvoice.NewlineTask
import com.velriria.funaudio.cosyvoice.OfflineNetworkCallback
import com.velriria.funaudio.cosyvoice.OfflineStopTask
import com.velriria.funaudio.cosyvoice.PermissionRequestActivity
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.VoiceInputManager
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.widgets.SoundWaveView
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanel
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelListener
import com.uc.webview.export.g_2
import compat.ContentInfoApi31
import events.EventSink
import menu.OptionsMenu
import menu.OptionsMenuCallback
import monitor.MonitorResult
import mtopcall.AlternateNetworkCall
import mtopcall.DefaultNetworkCall
import mtopconfig.SpdySwitches
import mtopcontext.CallContext
import mtopnetwork.NetworkCall
import mtopsdk.common.util.TBSdkLog
import netimpl.NetworkAdapter
import pager.PageAccessibilityProvider
import toolbar.ToolbarMenuHost
import trace.TraceEvent
import tracing.RequestTracer
import verify.VerifyUrlTask
import java.io.Serializable
import java.lang.ref.WeakReference

/**
 * Only the constructors pair mode with target, and each method relies on that pairing when it
 * casts target. mode is fixed once set. target can be replaced later, as getInstance does right
 * after construction.
 */
class ActionDispatcher : g_2, RpcRequestCallback, ContentInfoCompat.BuilderCompat, e_2, ViewCommand,
    VoiceInputPanelListener, EventSink, OptionsMenuCallback {
    // 调度模式：决定各回调走哪个分支
    @JvmField
    val mode: Int
    // 当前模式下的委派对象
    @JvmField
    var target: Any?

    constructor(mode: Int, flag: Boolean) : this(mode, null as Any?)

    /**
     * Mode 11 starts from a 3x3 identity matrix in row-major order. Every other mode gets a plain
     * placeholder object.
     */
    constructor(mode: Int) : this(mode, null as Any?) {
        if (mode == 11) {
            // 3x3 单位矩阵
            this.target = floatArrayOf(1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f)
        } else {
            this.target = Any()
        }
    }

    /**
     * Every other constructor delegates here, so mode and target are assigned before any secondary
     * body runs. The single-argument constructor then overwrites target.
     */
    constructor(mode: Int, target: Any?) {
        this.mode = mode
        this.target = target
    }

    /**
     * Holds the service weakly so this dispatcher does not keep the input method service alive.
     * Every service method returns early once the service has been collected.
     */
    constructor(service: FunAudioInputMethodService) : this(10, WeakReference(service))

    /**
     * Mode 7 keeps a platform ContentInfo.Builder made from the clip and source. setFlags,
     * setLinkUri, setExtras and build all cast target to that builder, so they work only on
     * dispatchers created this way.
     */
    constructor(data: ClipData, source: Int) : this(7, ContentInfoApi31.newBuilder(data, source))

    /**
     * Mode 9 dismisses a view through the swipe behavior in target. Every other mode treats the
     * view as a ViewPager2 and moves one page back through the pager held by the accessibility
     * provider.
     */
    override fun perform(view: View?): Boolean {
        when (this.mode) {
            9 -> {
                val swipeDismissBehavior = this.target as SwipeDismissBehavior<*>
                // The view must be non-null because view!! throws otherwise. If the behavior
                // refuses to dismiss the view, nothing changes and false is returned.
                if (!swipeDismissBehavior.canSwipeDismissView(view!!)) {
                    return false
                }
                var isRtl = false
                // Layout direction 1 is the platform value for right-to-left layout.
                if (view.layoutDirection == 1) {
                    isRtl = true
                }
                val direction = swipeDismissBehavior.swipeDirection
                // The view slides a full width off-screen: left (negative offset) when the swipe
                // direction is 0 in right-to-left layout or 1 in left-to-right layout, otherwise
                // right. For example, a 300px view with direction 1 in left-to-right layout moves
                // by -300.
                val offset = if ((direction == 0 && isRtl) || (direction == 1 && !isRtl)) -view.width else view.width
                view.offsetLeftAndRight(offset)
                // Setting alpha to zero after the offset hides the view at its new position before
                // the action is reported as handled.
                view.alpha = 0.0f
                return true
            }
            else -> {
                // Moves to the previous page, with smooth scrolling, only while user input is
                // enabled on the pager. It still returns true when the move is skipped.
                val item = (view as ViewPager2).currentItem - 1
                // The current item is read from the view passed in, but the page change goes to
                // the provider's own pager. For example, when that view shows item 3, the
                // provider's pager is asked for item 2.
                val viewPager = (this.target as PageAccessibilityProvider).viewPager as ViewPager2
                if (viewPager.mUserInputEnabled) {
                    viewPager.setCurrentItemInternal(item, true)
                }
                return true
            }
        }
    }

    /**
     * Turns a profile-install result code into its name for the log, then hands the code to the
     * receiver in target. Code 9 and any unknown code log an empty message.
     */
    override fun e(exc: Serializable?, i: Int) {
        val msg = when (i) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        // Results 6, 7 and 8 are logged as errors with the attached exception; all other results
        // are logged at debug level. The receiver gets the raw code in every case.
        if (i == 6 || i == 7 || i == 8) {
            // exc is cast to Throwable here, so for these codes the Serializable passed in must be
            // a Throwable or null.
            Log.e("ProfileInstaller", msg, exc as Throwable?)
        } else {
            Log.d("ProfileInstaller", msg)
        }
        (this.target as ProfileInstallReceiver).setResultCode(i)
    }

    /**
     * Toggles the toolbar's overflow menu through the window callback of the ToolbarMenuHost held
     * in target.
     */
    override fun onMenuModeChange(menu: OptionsMenu?) {
        val host = this.target as ToolbarMenuHost
        if (host.decorToolbar.toolbar.isOverflowMenuShowing) {
            // Closes the overflow panel if it is showing. Otherwise the panel is opened only when
            // the window callback accepts preparing it.
            host.windowCallback.onPanelClosed(108, menu)
        } else if (host.windowCallback.onPreparePanel(0, null, menu)) {
            host.windowCallback.onMenuOpened(108, menu)
        }
    }

    /**
     * A selected item is never consumed here, so returning false leaves it to other handlers.
     */
    override fun onMenuItemSelected(menu: OptionsMenu?, menuItem: MenuItem?): Boolean {
        return false
    }

    /**
     * Only logs the diagnostic. Unlike e, it forwards no result code to the receiver.
     */
    override fun i() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Each builder method casts target to ContentInfo.Builder and delegates to the API 31 helper,
     * so the flags, link URI and extras all land on the same builder that build reads.
     */
    override fun setFlags(flags: Int) =
        ContentInfoApi31.setFlags(this.target as ContentInfo.Builder, flags)

    /**
     * The platform ContentInfo produced by the builder in target is wrapped into the compat type.
     */
    override fun build(): ContentInfoCompat =
        ContentInfoCompat(com.uc.webview.export.internal.utility.e_2((this.target as ContentInfo.Builder).build()))

    override fun setLinkUri(uri: Uri?) =
        ContentInfoApi31.setLinkUri(this.target as ContentInfo.Builder, uri)

    override fun setExtras(extras: Bundle?) =
        ContentInfoApi31.setExtras(this.target as ContentInfo.Builder, extras)

    /**
     * Confirms the JavaScript dialog result held in target; cancel below dismisses the same result
     * instead.
     */
    override fun g() {
        (this.target as JsResult).confirm()
    }

    override fun cancel() {
        (this.target as JsResult).cancel()
    }

    // 委派对象存在时转发统计回调
    fun forwardResult(result: MonitorResult) {
        (this.target as StatReporter?)?.reportResult(result)
    }

    /**
     * The forward methods all use a null-checked call, so a null target drops the event silently.
     * forwardEvent and forwardStatistic expect a RequestTracer, while forwardResult and
     * forwardStatObject expect a StatReporter.
     */
    fun forwardEvent(event: TraceEvent) {
        (this.target as RequestTracer?)?.onEvent(event)
    }

    fun forwardStatistic(stat: RequestStatistic) {
        (this.target as RequestTracer?)?.onStatistic(stat)
    }

    fun forwardStatObject(statObject: StatObject) {
        (this.target as StatReporter?)?.reportStat(statObject)
    }

    // 静态入口：视图绑定、懒加载单例与编辑器动作
    companion object {
        /**
         * Backing field for getInstance. It is public and writable, so if other code sets it to
         * null, the next getInstance call creates a new instance.
         */
        @JvmField
        var instance: ActionDispatcher? = null

        /**
         * Mode 14 keeps the root FrameLayout as target. The child lookups only check that the
         * views exist; their results are not stored.
         */
        @JvmStatic
        fun bindView(view: View): ActionDispatcher {
            // missingId follows the first child that could not be found, so the exception names
            // that view. The dispatcher is returned only when all five views exist.
            var missingId = 2131296540
            if (ViewLookup.findChildView(view, 2131296540) as LinearLayout? != null) {
                missingId = 2131296889
                if (ViewLookup.findChildView(view, 2131296889) as ImageView? != null) {
                    missingId = 2131297421
                    if (ViewLookup.findChildView(view, 2131297421) as AppCompatTextView? != null) {
                        missingId = 2131297422
                        if (ViewLookup.findChildView(view, 2131297422) as AppCompatTextView? != null) {
                            missingId = 2131297424
                            if (ViewLookup.findChildView(view, 2131297424) as AppCompatTextView? != null) {
                                // The root is cast to FrameLayout, so a root of any other type
                                // throws a ClassCastException even when all five children are
                                // found.
                                return ActionDispatcher(14, view as FrameLayout)
                            }
                        }
                    }
                }
            }
            // The root view's resources turn the failing id into its full resource name for the
            // exception message.
            val name: String = view.resources.getResourceName(missingId)
            throw NullPointerException("Missing required view with ID: " + name)
        }

        @JvmStatic
        @Synchronized
        fun getInstance(): ActionDispatcher {
            // Lazily creates one shared instance holding an empty list. Synchronization keeps
            // concurrent first calls from creating two instances.
            if (instance == null) {
                // The list is assigned after construction, replacing the null target from the
                // two-argument constructor.
                instance = ActionDispatcher(0, false).apply {
                    target = ArrayList<Any?>()
                }
            }
            // The null check above assigns instance within this same locked call before it is
            // returned.
            return instance!!
        }

        /**
         * Handles the keyboard's action button in a fixed order: check the action, run the
         * confirmation callback, track it, mark it, notify the service, then queue the real editor
         * task through the input helper.
         */
        @JvmStatic
        fun sendEditorAction(
            svc: FunAudioInputMethodService,
            actionId: Int,
            onConfirm: Runnable
        ) {
            // Does nothing, not even the confirm callback, when the service disables this action.
            if (!svc.isEditorActionEnabled(actionId)) {
                return
            }

            // onConfirm runs before anything is tracked or sent to the editor, and only for
            // enabled actions.
            onConfirm.run()

            // Any id not listed is reported as "newline". This includes unspecified, none and
            // previous, yet only unspecified and none actually insert a newline below; previous is
            // sent as an editor action.
            val actionType: String = when (actionId) {
                EditorInfo.IME_ACTION_GO -> "go"
                EditorInfo.IME_ACTION_SEARCH -> "search"
                EditorInfo.IME_ACTION_SEND -> "send"
                EditorInfo.IME_ACTION_NEXT -> "next"
                EditorInfo.IME_ACTION_DONE -> "done"
                else -> "newline"
            }
            FunAudioInputMethodService.trackEventWithParams(
                "keyboard_send_button",
                hashMapOf(
                    "action_type" to actionType
                )
            )
            // The action is marked and the service notified before the task is queued, so both
            // happen whichever branch follows.
            svc.markAction("voice_action")
            svc.notifyEditorAction(actionId)
            // An unspecified action or none inserts a newline; any other action is sent to the
            // editor as that action.
            if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
                actionId == EditorInfo.IME_ACTION_NONE) {
                svc.inputHelper.perform(NewlineTask(svc.inputHelper, 2))
            } else {
                svc.inputHelper.perform(EditorActionTask(svc.inputHelper, actionId, 1))
            }
        }
    }

    /**
     * Handles a successful verify-URL RPC for the VerifyUrlTask in target. The response must be a
     * GetVerifyUrlResponse; a null response throws at the !! before anything is sent.
     */
    override fun onSuccess(rpcResponse: RpcResponse?) {
        val getVerifyUrlResponse: GetVerifyUrlResponse? = rpcResponse as GetVerifyUrlResponse?
        val data: Any? = getVerifyUrlResponse!!.returnValue
        // A response without a return value sends no broadcast at all. A non-empty token reports
        // success; otherwise the verification URL is opened.
        if (data == null) {
            return
        }
        // The return value is cast to GetVerifyUrlReturnData, and whether its token is empty picks
        // between a success broadcast and opening the URL.
        val token: String? = (data as GetVerifyUrlReturnData).token
        val empty: Boolean = TextUtils.isEmpty(token)
        val verifyTask = this.target as VerifyUrlTask
        if (!empty) {
            // The map built here already holds the token. It also gets the task's scene, so the
            // success broadcast carries both keys.
            val hashMap = androidx.window.embedding.b_2.n("token", token)
            hashMap.put("scene", verifyTask.scene)
            BroadCastHelper.sendBroadcast(LoginAction.NOTIFY_IV_SUCCESS, false, 0, "", hashMap, "")
        } else {
            // Reads the URL from the same return value that supplied the empty token.
            val url: String? = (getVerifyUrlResponse.returnValue as GetVerifyUrlReturnData).url
            val urlParam = UrlParam()
            urlParam.ivScene = verifyTask.scene
            urlParam.url = url
            // showSkipButton stays at UrlParam's own default when the task has no params. When
            // params exist but lack the key, it is set to false.
            val workInfo: BaseBundle? = verifyTask.params
            if (workInfo != null) {
                urlParam.showSkipButton = workInfo.getBoolean("showSkipButton", false)
            }
            // Navigation uses the task's own context and navigator; this branch sends no
            // broadcast.
            verifyTask.navigator.openUrl(verifyTask.context, urlParam)
        }
    }

    /**
     * Every failure, including a null response, ends in exactly one failure broadcast with the
     * response's code and message.
     */
    override fun onError(rpcResponse: RpcResponse?) {
        val code: Int
        val message: String
        if (rpcResponse != null) {
            code = rpcResponse.code
            message = rpcResponse.message
        } else {
            // When there is no response object, failure is reported with code 1100 and an empty
            // message.
            code = 1100
            message = ""
        }
        BroadCastHelper.sendBroadcast(LoginAction.NOTIFY_IV_FAIL, false, code, message, "")
    }

    /**
     * True only while the weakly held service still exists and reports its panel ready; a
     * collected service gives false.
     */
    fun isServiceAlive(): Boolean {
        val svc = (this.target as WeakReference<*>).get() as FunAudioInputMethodService?
        return svc != null && svc.isPanelReady()
    }

    /**
     * Picks the network implementation for a call using the Context in target; httpConfig must be
     * non-null. Both call types follow the same rule: adapter mode 1 when both SPDY switches are
     * on, otherwise the cached mode 0 adapter.
     */
    fun createNetwork(httpConfig: CallContext?): NetworkCall {
        val context = this.target as Context
        if (httpConfig!!.useAlternateCall) {
            val httpNetwork = AlternateNetworkCall(httpConfig, context)
            // Both the local and remote switches must be on to use adapter mode 1. Otherwise the
            // cached mode 0 adapter is created once and reused.
            return if (SpdySwitches.localConfig.enableSpdy && SpdySwitches.remoteConfig.enableSpdy) {
                httpNetwork.network = NetworkAdapter(context, 1)
                httpNetwork
            } else {
                if (httpNetwork.cachedHttpNetwork == null) {
                    httpNetwork.cachedHttpNetwork = NetworkAdapter(context, 0)
                }
                httpNetwork.network = httpNetwork.cachedHttpNetwork
                httpNetwork
            }
        }
        // Calls without useAlternateCall get a DefaultNetworkCall. The info logs only record which
        // adapter was chosen, and every branch returns this same call object.
        val networkCall = DefaultNetworkCall(httpConfig, context)
        if (SpdySwitches.localConfig.enableSpdy && SpdySwitches.remoteConfig.enableSpdy) {
            networkCall.network = NetworkAdapter(context, 1)
            if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.InfoEnable)) {
                TBSdkLog.i(
                    "mtopsdk.ANetworkCallImpl",
                    networkCall.seqNo,
                    "mNetwork=DegradableNetwork in ANetworkCallImpl"
                )
                return networkCall
            }
        } else {
            if (networkCall.cachedHttpNetwork == null) {
                networkCall.cachedHttpNetwork = NetworkAdapter(context, 0)
            }
            networkCall.network = networkCall.cachedHttpNetwork
            if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.InfoEnable)) {
                TBSdkLog.i("mtopsdk.ANetworkCallImpl", networkCall.seqNo, "mNetwork=HttpNetwork in ANetworkCallImpl")
                return networkCall
            }
        }
        return networkCall
    }

    /**
     * Starts a recording for the weakly held service and does nothing once the service is gone.
     * The steps run in order: flush any pending modification record, track the start, reset the
     * per-recording flags, choose online or offline mode, then either ask for the microphone
     * permission or reset the voice session and start the recognizer.
     */
    fun startRecording() {
        val svc = (this.target as WeakReference<*>).get() as FunAudioInputMethodService? ?: return
        Logger.d("FunAudioIME", "onStartRecording invoked")
        // 开始新录音时，若上一轮修改追踪未在等待翻译或用户已自行修改，立即刷入 P3
        run {
            val tracker = svc.modificationTracker ?: return@run
            if (tracker.activeEntry == null) return@run
            if (tracker.awaitingTranslation && !tracker.userModified) return@run
            Logger.d("FunAudioIME", "ModificationTracker: P3 new recording flush")
            // The user's current text is flushed when present; a null or empty current text falls
            // back to the text that was committed.
            val userText = tracker.currentText()
            tracker.flush(
                if (userText.isNullOrEmpty()) tracker.committedText else userText,
                "P3", false
            )
        }
        // skipStartEvent suppresses one start event and is cleared right after, so the next
        // recording is tracked again.
        if (!svc.skipStartEvent) {
            FunAudioInputMethodService.trackEvent("keyboard_record_start")
        }
        svc.skipStartEvent = false
        // Bumps the sequence that stopRecording captures for its delayed offline-stop tasks. The
        // partial, final and offline-stopped flags restart for this recording.
        svc.recordingSeq++
        svc.offlineStopped = false
        svc.partialReceived = false
        svc.finalReceived = false
        if (!svc.isNetworkAvailable()) {
            Logger.i("FunAudioIME", "onStartRecording: no network, enter offline recording mode")
            FunAudioInputMethodService.trackEvent("keyboard_offline_record_start")
            svc.offlineSession = true
            (svc.getSystemService("connectivity") as ConnectivityManager?)?.let { cm ->
                svc.stopNetworkWatch()
                // Any earlier watch is stopped first. The new callback is stored on the service
                // before registering and cleared again if registration throws, so this path leaves
                // no stored callback that failed to register.
                val callback = OfflineNetworkCallback(svc)
                svc.networkCallback = callback
                try {
                    cm.registerDefaultNetworkCallback(callback)
                } catch (e: Exception) {
                    Logger.e(
                        "FunAudioIME",
                        "startOfflineNetworkWatch failed, cause=${e.message}"
                    )
                    svc.networkCallback = null
                }
            }
            svc.voicePanel?.let { panel ->
                val localContext = panel.context
                // The offline hint text comes from the localized context and goes both to the
                // panel's hint view and to the status callback.
                val offlineCtx = LocaleContexts.localized(localContext)
                panel.offlineMode = true
                panel.binding.hintView.text = offlineCtx.getString(R.string.offline_mode_record_hint)
                panel.binding.hintView.visibility = View.VISIBLE
                panel.statusCallback?.onStatusText(offlineCtx.getString(R.string.offline_mode_record_hint))
            }
        } else {
            svc.offlineSession = false
        }
        // Without the microphone permission, recording is not started. The permission screen is
        // opened in a new task, which is needed when starting an activity from a service. The
        // pending auto-start time is recorded, and the panel returns to idle.
        if (svc.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            val intent = Intent(svc, PermissionRequestActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            svc.startActivity(intent)
            Logger.w(
                "FunAudioIME",
                "onStartRecording aborted: RECORD_AUDIO permission missing, pendingAutoStart=true"
            )
            svc.autoStartHandled = false
            svc.pendingAutoStart = true
            // elapsedRealtime counts from boot and ignores wall-clock changes, so this timestamp
            // can be compared with later elapsedRealtime readings.
            svc.pendingAutoStartAt = SystemClock.elapsedRealtime()
            svc.voicePanel?.resetToIdle()
        } else {
            // 启动新会话前清空离线转写缓存
            svc.applicationContext.let { ctx ->
                ctx.getSharedPreferences("offline_transcribe_store", Context.MODE_PRIVATE)
                    .edit().remove("pending_offline_task_id").apply()
                Logger.d("FunAudioIME", "OfflineTranscribeStore.clear")
            }
            // The permission is granted on this branch, so the pending auto-start flag is cleared
            // before recording proceeds.
            svc.pendingAutoStart = false
            // 读取输入框上下文信息：文本类输入框区分多行与单行
            var appPackage: String? = null
            var fieldType: String? = null
            svc.currentInputEditorInfo?.let { editorInfo ->
                appPackage = editorInfo.packageName
                // inputType 0x20001 maps to "textArea", 0x00001 to "singleLineText", and 0x00002
                // (input class 2) to null.
                val inputType = editorInfo.inputType
                Log.d("AndroidInputFieldTypeMapper", "mapInputFieldType")
                // The low four bits of inputType are the input class. Only class 1 (text) gets a
                // field type; flag 0x20000 marks multi-line text as "textArea", and every other
                // text field counts as "singleLineText".
                fieldType = if ((inputType and 0xf) != 1) {
                    null
                } else if ((inputType and 0x20000) != 0) {
                    "textArea"
                } else {
                    "singleLineText"
                }
            }
            // Only a non-empty selection becomes finalText. It is sent to the recognizer and
            // stored as the commit context's originalText, which undo later puts back.
            val selectedText = svc.inputHelper.connection()?.getSelectedText(0)
            val finalText: String? = if (selectedText != null && selectedText.length > 0) {
                selectedText.toString()
            } else null

            // Without a voice controller nothing below runs, so on this path only the offline
            // store is cleared.
            svc.voiceController?.let { m ->
                // 上一会话仍在等待翻译时，先按当前结果交付
                val previous = svc.voiceSession
                // A session still waiting for translation is delivered with its current text
                // before the reset below clears awaitingText and awaitingTaskId. Otherwise that
                // text would be lost.
                if (previous.awaitingText != null) {
                    previous.cancelTimeouts()
                    val awaitingText = previous.awaitingText
                    val awaitingTaskId = previous.awaitingTaskId
                    previous.awaitingText = null
                    previous.awaitingTaskId = null
                    androidx.window.embedding.b_2.B(
                        "voice session state: from=awaiting_translation to=delivered reason=new_session taskId=",
                        awaitingTaskId, Logger, "FunAudioIME"
                    )
                    previous.deliver(awaitingTaskId, awaitingText, false)
                }
                val appContext = svc.applicationContext
                // The output mode is read from preferences before the reset, so sessionOutputMode
                // can copy it further down.
                svc.voiceSession.outputMode = AppPreferences.getOutputMode(appContext)
                ContextInitializer.ensureInitialized(appContext)
                val systemCtx = AppPreferences.getSystemContext(svc.applicationContext)
                // 重置会话状态，进入新会话
                val session = svc.voiceSession
                // Only the sequence counter carries over between sessions; every other counter and
                // snapshot field goes back to its empty or initial value.
                session.close("new_session")
                val counters = session.counters
                // For example, a session whose counter was 4 starts this session as 5, the number
                // the state log below reports.
                counters.sequence += 1L
                counters.hasPartial = false
                counters.hasFinal = false
                counters.firstResultAt = -1L
                counters.lastResult = null
                counters.elapsedMs = 0L
                val snapshot = session.snapshot
                snapshot.taskId = null
                snapshot.text = null
                snapshot.translation = null
                snapshot.language = null
                snapshot.source = null
                snapshot.revision = 0
                snapshot.target = null
                snapshot.extra = null
                session.awaitingText = null
                session.awaitingTaskId = null
                session.cancelTimeouts()
                session.translationPending = false
                session.pendingTaskId = null
                session.pendingText = null
                // The output mode is captured for this session, so later preference changes do not
                // affect a session already in progress.
                session.sessionOutputMode = session.outputMode
                session.finished = false
                androidx.window.embedding.b_2.v(
                    StringBuilder("voice session state: from=terminal to=active reason=new_session sessionSeq="),
                    counters.sequence, Logger, "FunAudioIME"
                )
                // Any session tracker is cancelled and then reset with the same reason before the
                // recognizer starts.
                svc.sessionTracker?.also { tracker ->
                    tracker.cancel("new_session")
                    tracker.reset("new_session")
                }
                // 记录本次会话的选区原文，并清空撤销恢复数据
                svc.commitContext.originalText = finalText
                svc.commitContext.undoRestoreText = null
                // Translation is requested as 1 only in translate output mode; every other mode
                // sends 0.
                val effectiveTranslateOn =
                    if (svc.voiceSession.outputMode == AppPreferences.OutputMode.TRANSLATE) 1 else 0
                // A missing recognizer skips the start without error, but the session state above
                // has already been reset.
                m.recognizer?.start(
                    "dictation",
                    false,
                    finalText,
                    appPackage,
                    fieldType,
                    effectiveTranslateOn,
                    systemCtx
                )
            }
        }
    }

    /**
     * Ends the current recording for the weakly held service. The offline branch returns early
     * after scheduling its tasks. The online branch clears the offline flag, stops the network
     * watch, updates the panel and asks the recognizer to stop.
     */
    fun stopRecording() {
        val svc = (this.target as WeakReference<*>).get() as FunAudioInputMethodService? ?: return
        FunAudioInputMethodService.trackEvent("keyboard_record_stop")
        // The offline stop path is used only if the session began offline and the network is still
        // unavailable. If the network has returned, the normal recognizer stop below is used.
        if (svc.offlineSession && !svc.isNetworkAvailable()) {
            Logger.i("FunAudioIME", "onStopRecording: offline session & no network, offline stop")
            FunAudioInputMethodService.trackEvent("keyboard_offline_record_stop")
            svc.stopNetworkWatch()
            svc.voicePanel?.apply {
                onRecordingStopped()
                // The panel is read again with !!; apply only runs when voicePanel is non-null, so
                // this is that same panel.
                val panel = svc.voicePanel!!
                panel.setProcessingLabel(null)
                panel.setPanelState(VoiceInputPanel.PanelState.PROCESSING)
                (panel.waveBinding.waveLayout.waveView as SoundWaveView).setState(SoundWaveView.State.LOADING)
            }
            svc.voiceController?.recognizer?.apply {
                // Capture and the watchdog stop on every offline stop, even when offline
                // recognition is not running.
                stopCapture()
                watchdog.stop()
                // The offline recognition is finished, and its task id is saved, only when the
                // recognizer is running with offline support. offlineStopped is set only on this
                // path.
                if (isRunning() && offlineEnabled) {
                    inputManager.stopListeningOffline()
                    finishOffline()
                    svc.offlineStopped = true
                    // 记录最新session，供联网后补发
                    svc.applicationContext.let { ctx ->
                        try {
                            // Takes the last non-blank comma-separated record, splits it on " / ",
                            // and keeps the trimmed value after "task_id:". For example, "a, x /
                            // task_id: 42 " yields "42". Any missing step leaves taskId null.
                            val taskId = VoiceInputManager.getRecentTaskIds()
                                ?.split(',')
                                ?.lastOrNull { !it.isBlank() }
                                ?.trim()
                                ?.split(" / ")
                                ?.firstOrNull { it.startsWith("task_id:") }
                                ?.substringAfter("task_id:")
                                ?.trim()
                            // A non-empty id is stored under the same key that startRecording
                            // clears when the next session begins.
                            if (!taskId.isNullOrEmpty()) {
                                if (taskId.isEmpty()) {
                                    Logger.w("FunAudioIME", "OfflineTranscribeStore.save: empty taskId, skip")
                                } else {
                                    val prefs = ctx.getSharedPreferences("offline_transcribe_store", Context.MODE_PRIVATE)
                                    prefs.edit().putString("pending_offline_task_id", taskId).apply()
                                    Logger.i("FunAudioIME", "OfflineTranscribeStore.save: taskId=$taskId")
                                }
                            } else {
                                Logger.e("FunAudioIME", "recordLatestSession: no task_id field in recent records")
                            }
                        } catch (e: Exception) {
                            // Any exception while reading or saving the id is logged and
                            // swallowed, so the delayed tasks below are still posted.
                            Logger.e("FunAudioIME", "recordLatestSession failed, cause=${e.message}")
                        }
                    }
                }
            }
            // 按本次录音序号延迟调度离线停止后的处理
            val recordingSeq = svc.recordingSeq
            // Both delayed tasks carry the sequence number from this recording. startRecording
            // increments recordingSeq, so the tasks can tell whether a newer recording has begun.
            // The tasks run 1 s and 5 s after the stop, with variants 0 and 1.
            svc.handler.postDelayed(OfflineStopTask(svc, recordingSeq, 0), 1000L)
            svc.handler.postDelayed(OfflineStopTask(svc, recordingSeq, 1), 5000L)
            // offlineSession is cleared on both branches, so a later stop without a new start
            // takes the online path.
            svc.offlineSession = false
            return
        }
        svc.offlineSession = false
        // 停止时检查是否存在文本选区
        svc.stopNetworkWatch()
        // The processing label appears only when text is selected at stop time. Otherwise the
        // label is cleared.
        svc.voicePanel?.apply {
            onRecordingStopped()
            val selectedText = svc.inputHelper.connection()?.getSelectedText(0)
            val hasSelection = selectedText != null && selectedText.length > 0
            svc.voicePanel!!.setProcessingLabel(
                if (hasSelection) svc.localizedString(R.string.common_loading_transcribing) else null
            )
        }
        // The recognizer stop is the last step, after the panel has already left the recording
        // state.
        svc.voiceController?.recognizer?.stop()
    }

    /**
     * Replaces the last committed text with the original selection. The committed text is kept in
     * undoRestoreText so redo can reapply it.
     */
    fun undo() {
        val svc = (this.target as WeakReference<*>).get() as FunAudioInputMethodService? ?: return
        Logger.d("FunAudioIME", "onUndoButtonClick: validating commit context")
        FunAudioInputMethodService.trackEvent("keyboard_voice_panel_undo")
        // The commit context is shared across methods. startRecording sets originalText and clears
        // undoRestoreText; undo saves committedText into undoRestoreText; redo reads it back.
        val commit = svc.commitContext
        if (!commit.isValid()) {
            // 上屏上下文已失效（输入框切换等），重置面板
            Logger.w("FunAudioIME", "onUndoButtonClick: context changed, reset panel to IDLE")
            svc.voicePanel?.resetToIdle()
            svc.commitContext.reset()
            return
        }
        val committed = commit.committedText
        // The committed text is saved for redo before the editor is read or changed.
        commit.undoRestoreText = committed
        // Undo runs only while the commit context is valid. A missing original text counts as
        // empty, so undo then just removes the committed text.
        val newText = commit.originalText ?: ""
        // "撤销"：用原文替换本次上屏文本
        when {
            committed == null || committed.isEmpty() -> {
                // 本次上屏文本为空时，直接追加原文
                if (newText.isNotEmpty()) {
                    // With no committed text there is nothing to compare, so the original is
                    // simply committed at the cursor; an empty original changes nothing.
                    svc.prepareEdit()
                    svc.inputHelper.commit(newText)
                }
            }
            else -> {
                svc.prepareEdit()
                // Reads exactly the committed length before the cursor. A null or different result
                // means the text was edited after the commit, so the panel resets instead of
                // overwriting that edit.
                val textNow = svc.inputHelper.textBeforeCursor(committed.length)
                if (textNow == null || !committed.contentEquals(textNow)) {
                    // 光标前文本与上屏文本不一致（用户手动编辑），重置面板
                    Logger.w("FunAudioIME", "onUndoButtonClick: text mismatch at cursor, reset to IDLE")
                    svc.voicePanel?.resetToIdle()
                    svc.commitContext.reset()
                    return
                }
                // For example, with committed "hello" and original "hi", the five characters
                // before the cursor become "hi", and committedText is then "hi".
                svc.inputHelper.replaceBeforeCursor(committed.length, newText)
                Logger.i("FunAudioIME",
                    "onUndoButtonClick: undo success, committedLen=${committed.length}, newTextLen=${newText.length}")
            }
        }
        // An empty replacement is stored as null. A later redo then takes the append branch
        // instead of comparing against an empty string.
        svc.commitContext.committedText = if (newText.isEmpty()) null else newText
        // Both successful branches reach here with committedText now matching the text in the
        // editor, then mark the commit and refresh the undo buttons.
        svc.commitContext.markCommitted()
        svc.refreshUndoState()
    }

    fun redo() {
        val svc = (this.target as WeakReference<*>).get() as FunAudioInputMethodService? ?: return
        Logger.d("FunAudioIME", "onRedoButtonClick: validating commit context")
        FunAudioInputMethodService.trackEvent("keyboard_voice_panel_cancel_undo")
        // undoRestoreText is set only by undo, so a redo without an earlier undo in this context
        // takes the reset path.
        val undoRestoreText = svc.commitContext.undoRestoreText
        // Redo needs the text saved by undo. When it is null or empty, the panel resets instead of
        // redoing.
        if (undoRestoreText.isNullOrEmpty()) {
            // 撤销恢复数据为空，重置面板
            Logger.w("FunAudioIME", "onRedoButtonClick: undoRestoreText empty, reset panel to IDLE")
            svc.voicePanel?.resetToIdle()
            svc.commitContext.reset()
            return
        }
        // 校验当前编辑器是否仍是保存时的输入框
        val ei = svc.currentInputEditorInfo
        val ic = svc.currentInputConnection
        // Redo is allowed only in the same field id and package that were recorded with the commit
        // context.
        if (ei == null || ic == null || ei.fieldId != svc.commitContext.fieldId ||
            !ei.packageName.equals(svc.commitContext.packageName)
        ) {
            // 编辑器状态与保存时不一致，重置面板
            Logger.w("FunAudioIME", "onRedoButtonClick: editor changed, reset panel to IDLE")
            svc.voicePanel?.resetToIdle()
            svc.commitContext.reset()
            return
        }
        // cursorPosition is read before prepareEdit. Only a non-negative value moves the cursor in
        // the append branch; otherwise the text is committed at the current cursor.
        val beforeCursorText = svc.commitContext.cursorPosition
        svc.prepareEdit()
        val committed = svc.commitContext.committedText
        when {
            committed.isNullOrEmpty() -> {
                // 当前上屏文本为空，无需比对，恢复光标后直接追加文本
                if (beforeCursorText >= 0) {
                    // Equal start and end place a bare cursor at the saved position, with nothing
                    // selected, before the text is committed.
                    svc.inputHelper.connection()?.setSelection(beforeCursorText, beforeCursorText)
                }
                svc.inputHelper.commit(undoRestoreText)
            }
            else -> {
                // 校验光标前是否仍是上屏文本，已被修改（用户手动编辑）则重置面板
                val textNow = svc.inputHelper.textBeforeCursor(committed.length)
                if (textNow == null || !committed.contentEquals(textNow)) {
                    Logger.w("FunAudioIME", "onRedoButtonClick: original text mismatch at cursor, reset to IDLE")
                    svc.voicePanel?.resetToIdle()
                    svc.commitContext.reset()
                    return
                }
                // 替换光标前的上屏文本
                svc.inputHelper.replaceBeforeCursor(committed.length, undoRestoreText)
                Logger.i("FunAudioIME",
                    "onRedoButtonClick: redo success, committedLen=${committed.length}, undoTextLen=${undoRestoreText.length}")
            }
        }
        // After redo, the restored text becomes the committed text, so a following undo can swap
        // it back again.
        svc.commitContext.committedText = undoRestoreText
        svc.commitContext.markCommitted()
        svc.refreshUndoState()
    }

    /**
     * Cancels voice input after a long press. Like stopRecording it clears the offline flag and
     * the network watch, but it cancels the recognizer instead of stopping it and leaves the panel
     * and offline tasks untouched.
     */
    fun cancelLongPress() {
        val svc = (this.target as WeakReference<*>).get() as FunAudioInputMethodService? ?: return
        Logger.d("FunAudioIME", "onLongPressCancelled: cancelling voice input")
        FunAudioInputMethodService.trackGestureEvent("keyboard_long_press_cancel")
        svc.offlineSession = false
        svc.stopNetworkWatch()
        svc.voiceController?.recognizer?.cancel()
    }
}
