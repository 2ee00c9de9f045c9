/*
 * Runs the screen that guides the user through granting the overlay, accessibility and
 * battery-exemption permissions used by global voice input. A button or row click starts a flow,
 * held in `session`, that either opens a settings screen or first shows an explanation sheet.
 * While a settings screen is open, delayed tasks, settings and app-ops observers, broadcasts and
 * page resumes all call `checkPermissions`. That method reads fresh permission state and decides
 * whether to bring the page back, continue to the next missing permission or end the flow.
 * `finishSession` is the one exit: it clears the pending work and the sheet, then refreshes the
 * switches.
 */
package com.velriria.funaudio.cosyvoice.ui.activities

import android.app.ActivityOptions
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.x_2
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewbinding.ViewBindings
import callbacks.ActionCallback
import com.velriria.funaudio.cosyvoice.FunTypeApp
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.equity.EquityCallbackRouter
import com.velriria.funaudio.cosyvoice.globalvoice.GlobalVoiceAccessibilityService
import com.velriria.funaudio.cosyvoice.globalvoice.GlobalVoicePermissionRules
import com.velriria.funaudio.cosyvoice.globalvoice.GlobalVoicePermissionSheet
import com.velriria.funaudio.cosyvoice.globalvoice.GlobalVoicePermissionWait
import com.velriria.funaudio.cosyvoice.globalvoice.Permission
import com.velriria.funaudio.cosyvoice.globalvoice.PermissionHelper
import com.velriria.funaudio.cosyvoice.globalvoice.PermissionRequest
import com.velriria.funaudio.cosyvoice.globalvoice.SettingsChangeObserver
import com.velriria.funaudio.cosyvoice.ui.BaseActivity
import app.bridge.core.TaskRunnable
import fallback.ResultFallbackRunnable
import itembinding.PermissionRowBinding
import app.result.ResultListener
import rows.bindSwitchRow
import app.tasks.DispatchTask
import layouts.IncludedLayoutBinding
import java.util.concurrent.atomic.AtomicLong

class GlobalVoiceInputActivity : BaseActivity() {
    /**
     * All delayed checks for a settings launch are posted here, and `clearCallbacks` empties the
     * whole queue at once rather than removing single tasks.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * At most one flow exists at a time; null means idle, and `startFlow` refuses to begin while
     * it is set.
     */
    var session: VoiceSession? = null
    lateinit var binding: x_2
    /**
     * Follows onResume/onPause and decides the path in `checkPermissions`: a page in the
     * background may try to return to the front, while a page in the foreground settles the
     * request.
     */
    var resumed = false
    var destroyed = false
    /**
     * The three registration flags record which listeners actually registered, so onDestroy
     * unregisters only those.
     */
    var accessibilityObserverRegistered = false
    var receiverRegistered = false
    var appOpsRegistered = false

    val connectionReceiver = BatteryServiceReceiver(this, 1)

    /**
     * Looked up on first use. It is cast to a nullable `AppOpsManager`, so a missing service skips
     * the overlay watcher instead of failing.
     */
    val appOpsProvider by lazy {
        getSystemService(Context.APP_OPS_SERVICE)
    }

    val settingsObserver = SettingsChangeObserver(this, mainHandler, 2)
    val batteryReceiver = BatteryServiceReceiver(this, 0)
    val overlayListener = OverlayPermissionListener(this)

    override fun getPageName() = "global_voice_input"

    /**
     * Builds the view binding by hand, wires the rows and buttons, restores a flow whose sheet
     * survived recreation, registers the change listeners, and draws the first permission state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = layoutInflater.inflate(R.layout.activity_global_voice_input, null, false)
        // 缺少必需的子视图时直接报出其资源名
        fun requireChild(id: Int): View = ViewBindings.findChildViewById<View>(root, id)
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))
        val actionButton = requireChild(R.id.global_voice_action) as TextView
        val accessibilityRow = PermissionRowBinding.bind(requireChild(R.id.global_voice_accessibility_row))
        val backgroundRow = PermissionRowBinding.bind(requireChild(R.id.global_voice_background_row))
        val overlayRow = PermissionRowBinding.bind(requireChild(R.id.global_voice_overlay_row))
        val titleBar = IncludedLayoutBinding.bind(requireChild(R.id.title_bar))
        val hintText = requireChild(R.id.global_voice_hint) as TextView
        val layout = root as LinearLayout
        binding = x_2(layout, actionButton, accessibilityRow, backgroundRow, overlayRow, titleBar, hintText)
        setContentView(layout)
        (binding.e as IncludedLayoutBinding).title.setText(R.string.global_voice_permission_guide)
        ((binding.e as IncludedLayoutBinding).backButton as ImageView).setOnClickListener(GlobalVoiceClickListener(this, 0))
        bindPermissionRow((binding.d as PermissionRowBinding).root as LinearLayout, Permission.OVERLAY, R.string.overlay_permission, R.string.overlay_permission_summary)
        bindPermissionRow((binding.b as PermissionRowBinding).root as LinearLayout, Permission.ACCESSIBILITY, R.string.accessibility_service, R.string.accessibility_permission_summary)
        bindPermissionRow((binding.c as PermissionRowBinding).root as LinearLayout, Permission.BACKGROUND, R.string.battery_exemption, R.string.battery_exemption_summary)
        (binding.a as TextView).setOnClickListener(GlobalVoiceClickListener(this, 1))
        // Registered on every creation, so a sheet restored after recreation still delivers its
        // result to this instance.
        supportFragmentManager.setFragmentResultListener(
            "global_voice_permission_explanation_result",
            this,
            ResultListener(1, this)
        )
        val fragment = supportFragmentManager.findFragmentByTag("global_voice_permission_explanation") as? GlobalVoicePermissionSheet
        // The rebuilt session has no pending request, so `checkPermissions` only refreshes the UI
        // for it until another settings launch creates one.
        if (fragment != null) {
            // 说明面板在重建后仍存在时，恢复它所属的流程
            val current = VoiceSession(
                fragment.requireArguments().getLong("flow_id"),
                fragment.requireArguments().getBoolean("serial"),
                fragment.requireArguments().getLong("started_at")
            )
            current.phase = Phase.OPENING
            current.permission = fragment.permission
            session = current
        }
        // 系统服务不可用时不阻断基础界面，相关监听保持未注册。
        try {
            // A single observer watches both the enabled-services list and the global
            // accessibility switch. The flag is set after the first registration, because one
            // unregister call is made for this observer.
            contentResolver.registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES),
                false,
                settingsObserver
            )
            accessibilityObserverRegistered = true
            contentResolver.registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.ACCESSIBILITY_ENABLED),
                false,
                settingsObserver
            )
        } catch (exception: RuntimeException) {
            Log.e(TAG, "accessibility observer unavailable", exception)
        }
        // The watcher is keyed on the overlay app-op for this package, so overlay grants are
        // noticed even while the settings screen covers this page.
        try {
            (appOpsProvider as AppOpsManager?)?.let {
                it.startWatchingMode(
                    "android:system_alert_window",
                    packageName,
                    overlayListener
                )
                appOpsRegistered = true
            }
        } catch (exception: RuntimeException) {
            Log.e(TAG, "overlay app ops listener unavailable", exception)
        }
        try {
            val filter = IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
            filter.addAction("android.os.action.POWER_SAVE_WHITELIST_CHANGED")
            // ContextCompat.registerReceiver requires an explicit exported or not-exported flag.
            // The receiver is only marked registered when the call succeeds.
            ContextCompat.registerReceiver(this, batteryReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
            receiverRegistered = true
        } catch (exception: RuntimeException) {
            Log.e(TAG, "battery notification listener unavailable", exception)
        }
        // Connection changes come through the in-process local broadcast manager, so no export
        // flag applies here.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            connectionReceiver,
            IntentFilter("com.velriria.funaudio.cosyvoice.GLOBAL_VOICE_CONNECTION_CHANGED")
        )
        // Draws the first state before any flow exists, so the switches match the current grants
        // straight away.
        updateUi(currentRules())
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val active = session ?: return
        // A return intent counts only when its flow id matches the live session. The -1 default
        // never matches, because ids are counted up from elapsed realtime.
        if (intent.getLongExtra("global_voice_permission_flow_id", -1L) == active.sessionId) {
            checkPermissions("return_intent")
        }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // Every resume re-reads permissions. For a pending request this is where a grant, denial
        // or timeout is usually settled.
        checkPermissions("resume")
    }

    override fun onPause() {
        resumed = false
        // Marks the pending request as having seen the page leave the foreground. Until this is
        // set, a resumed check reports WAITING rather than DENIED, so the resume that follows a
        // launch cannot fail the request early.
        session?.session?.let { it.requested = true }
        super.onPause()
    }

    /**
     * The destroyed flag is set first so `finishSession` uses `dismissAllowingStateLoss` and skips
     * the UI refresh. The handler queue is then emptied before the listeners are released.
     */
    override fun onDestroy() {
        destroyed = true
        finishSession("destroy")
        mainHandler.removeCallbacksAndMessages(null)
        if (accessibilityObserverRegistered) {
            try {
                contentResolver.unregisterContentObserver(settingsObserver)
            } catch (exception: RuntimeException) {
                Log.e(TAG, "unregister failed listener=accessibility", exception)
            }
        }
        if (receiverRegistered) {
            try {
                unregisterReceiver(batteryReceiver)
            } catch (exception: RuntimeException) {
                Log.e(TAG, "unregister failed listener=battery", exception)
            }
        }
        if (appOpsRegistered) {
            try {
                (appOpsProvider as AppOpsManager?)?.stopWatchingMode(overlayListener)
            } catch (exception: RuntimeException) {
                Log.e(TAG, "unregister failed listener=app_ops", exception)
            }
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver)
        super.onDestroy()
    }

    fun startFlow(explicitPermission: Permission?) {
        // Blocked while a flow runs, while paused or destroyed, or after state is saved, because
        // each path may need to commit a fragment.
        if (!resumed || destroyed || session != null || supportFragmentManager.isStateSaved) return
        // 未指定权限时选择第一个缺失项；全部已授予则不开始流程。
        val permission = if (explicitPermission == null) {
            val rules = currentRules()
            Permission.entries.firstOrNull { !rules.isGranted(it) } ?: return
        } else {
            explicitPermission
        }
        // The flow is serial only when no permission was named. A row click handles just its own
        // permission, while the action button keeps going through every missing one.
        val active = VoiceSession(nextFlowId.incrementAndGet(), explicitPermission == null, SystemClock.elapsedRealtime())
        session = active
        // Refreshing at this point disables the action button, because `updateUi` enables it only
        // while `session` is null.
        updateUi(currentRules())
        openPermission(active, permission)
    }

    /**
     * Each call reenters the OPENING phase. `handleGranted` also calls it to move on to the next
     * permission in a serial flow.
     */
    fun openPermission(active: VoiceSession, permission: Permission) {
        if (session != active || !resumed) return
        setPhase(active, Phase.OPENING, "open_$permission")
        // 已授予的权限（后台权限除外）直接打开设置页，其余先展示说明面板。
        val granted = currentRules().isGranted(permission)
        // For example, an already granted overlay goes straight to its settings screen. A granted
        // battery exemption still gets the sheet with manage=true, and any permission not yet
        // granted gets the sheet with manage=false.
        if (granted && permission != Permission.BACKGROUND) {
            resolveSettings(active, permission)
            return
        }
        showExplanation(active, permission, manage = granted)
    }

    /**
     * Asks PermissionHelper for an ordered list of settings intents, passing in whether the
     * permission is already granted, then tries them starting at index 0.
     */
    fun resolveSettings(active: VoiceSession, permission: Permission) {
        // 解析失败按空列表处理，随后转入说明面板。
        if (destroyed || !resumed || session != active) return
        val candidates = try {
            PermissionHelper.settingsIntents(
                this,
                permission,
                currentRules().isGranted(permission)
            )
        } catch (exception: RuntimeException) {
            Log.e(TAG, "resolve settings failed sessionId=${active.sessionId} permission=$permission", exception)
            emptyList()
        }
        launchNext(active, permission, candidates, 0)
    }

    fun launchNext(active: VoiceSession, permission: Permission, candidates: List<Intent>, index: Int) {
        if (session != active || destroyed || !resumed) return
        // Once every candidate has been used (index equal to size, including an empty list), the
        // flow falls back to the explanation sheet with fallback=true.
        if (index >= candidates.size) {
            showExplanation(active, permission, fallback = true)
            return
        }
        // The retry task captures the current index and is invoked only if launching this
        // candidate throws.
        launchSettings(active, permission, candidates[index], RetryPermissionTask(this, active, permission, candidates, index))
    }

    fun launchSettings(
        active: VoiceSession,
        permission: Permission,
        intent: Intent,
        onLaunchRejected: ActionCallback
    ) {
        if (session != active || !resumed || destroyed) return
        // Each launch creates a fresh request stamped with the session id, the current grant state
        // and the launch time. `checkPermissions` compares against this request, and its timeout
        // is measured from here.
        val request = PermissionRequest(active.sessionId, permission, currentRules().isGranted(permission), SystemClock.elapsedRealtime())
        // Replacing the request means callbacks holding an older request fail their
        // `active.session == request` check.
        active.session = request
        // 每次跳转使用带递增序号的独立注册键。
        val launcher = activityResultRegistry.register(
            "global_voice.${active.sessionId}.${++active.retryCount}",
            ActivityResultContracts.StartActivityForResult(),
            SettingsResultCallback(this, active, request, permission)
        )
        active.launcher = launcher
        setPhase(active, Phase.WAITING_RESULT, "launch_$permission")
        try {
            launcher.launch(intent)
            Log.i(TAG, "settings launched sessionId=${active.sessionId} permission=$permission action=${intent.action} component=${intent.component} flags=${intent.flags} taskId=$taskId")
            // Three delayed tasks follow each launch: the 800 ms task, the 200 ms result fallback
            // and the 120,000 ms timeout dispatch.
            mainHandler.postDelayed(TaskRunnable(13, this, active), FRONT_EDGE_INITIAL_DELAY_MS)
            // The last two are posted only if the launch call did not already end or replace this
            // session or request.
            if (session == active && active.session == request && !destroyed) {
                mainHandler.postDelayed(ResultFallbackRunnable(this, active, request, 10, false), RESULT_FALLBACK_DELAY_MS)
                mainHandler.postDelayed(DispatchTask(11, this, active, request), TIMEOUT_MS)
            }
        } catch (exception: RuntimeException) {
            Log.e(TAG, "launch settings failed sessionId=${active.sessionId} permission=$permission action=${intent.action} component=${intent.component}", exception)
            // Cancels the posted tasks and the registered launcher before the next candidate is
            // tried, so a failed launch leaves nothing pending.
            clearCallbacks(active)
            onLaunchRejected.invoke()
        }
    }

    fun showExplanation(
        active: VoiceSession,
        permission: Permission,
        fallback: Boolean = false,
        manage: Boolean = false
    ) {
        // 只有当前流程且页面在前台、状态未保存时才能展示说明面板。
        if (session != active || destroyed || !resumed || supportFragmentManager.isStateSaved) {
            // A sheet that cannot be shown ends the flow, but only when the flow is still current,
            // so a stale caller cannot end a newer one.
            if (session == active) finishSession("explanation_not_foreground")
            return
        }
        active.permission = permission
        GlobalVoicePermissionSheet().apply {
            arguments = Bundle().apply {
                putLong("flow_id", active.sessionId)
                // These arguments are exactly what onCreate reads back to rebuild the session if
                // the activity is recreated while the sheet is open.
                putBoolean("serial", active.enabled)
                putLong("started_at", active.startTime)
                putString("permission", permission.name)
                putBoolean("fallback", fallback)
                putBoolean("manage", manage)
            }
        }.show(supportFragmentManager, "global_voice_permission_explanation")
        Log.i(TAG, "explanation shown sessionId=${active.sessionId} permission=$permission serial=${active.enabled} fallback=$fallback manage=$manage")
    }

    /**
     * The only place where phase changes. Every transition is logged with both the old and new
     * phase and the reason.
     */
    fun setPhase(active: VoiceSession, phase: Phase, reason: String) {
        Log.i(TAG, "from=${active.phase} to=$phase reason=$reason sessionId=${active.sessionId}")
        active.phase = phase
    }

    /**
     * Resets the per-launch state. Afterwards `checkPermissions` returns early for this session
     * because it has no request, and every queued task on `mainHandler` is gone.
     */
    fun clearCallbacks(active: VoiceSession) {
        mainHandler.removeCallbacksAndMessages(null)
        active.launcher?.unregister()
        active.launcher = null
        active.session = null
        active.result = null
    }

    fun checkPermissions(source: String) {
        // Observers can fire before the binding exists or after destroy, so both cases are
        // ignored.
        if (destroyed || !::binding.isInitialized) return
        val rules = currentRules()
        updateUi(rules)
        val active = session ?: return
        val request = active.session ?: return
        val now = SystemClock.elapsedRealtime()
        val granted = rules.isGranted(request.permission)
        val connected = GlobalVoiceAccessibilityService.instance != null
        // A granted accessibility permission is not enough on its own: the service instance must
        // also exist before the page returns.
        val readyToReturn = granted && (request.permission != Permission.ACCESSIBILITY || connected)
        // `result` starts null, so the first check always logs. After that, only changes in the
        // target permission's grant state are logged.
        if (active.result != granted) {
            // 日志只记录目标权限结果的变化。
            active.result = granted
            Log.i(TAG, "permission observed sessionId=${active.sessionId} permission=${request.permission} granted=$granted readyToReturn=$readyToReturn source=$source")
        }
        // 页面在后台时，已授予且未超时的请求尝试把页面带回前台。
        if (!resumed) {
            // A return to the front is tried only once per request: the request must be current,
            // unfinished, not timed out, seen leaving the page, not in the foreground, and ready.
            // Setting `rationaleShown` prevents repeated attempts.
            if (active.sessionId == request.requestId && !request.completed && !request.isTimedOut(now) && request.requested && !request.foreground && readyToReturn && !request.rationaleShown) {
                request.rationaleShown = true
                setPhase(active, Phase.RETURNING, "granted_$source")
                // If any other activity is resumed, the page is not pulled forward over it. The
                // request stays in RETURNING until the page resumes.
                if (FunTypeApp.resumedActivityCount > 0) {
                    Log.i(TAG, "return skipped: another activity resumed sessionId=${active.sessionId}")
                    return
                }
                try {
                    val options = ActivityOptions.makeCustomAnimation(this, 2130771999, 2130772000)
                    // SINGLE_TOP with REORDER_TO_FRONT brings the existing instance forward, and
                    // onNewIntent receives the flow id to check against.
                    startActivity(Intent(this, GlobalVoiceInputActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        .putExtra("global_voice_permission_flow_id", active.sessionId),
                        options.toBundle())
                } catch (exception: RuntimeException) {
                    Log.e(TAG, "return attempt failed; wait for manual resume sessionId=${active.sessionId}", exception)
                }
                return
            }
            // In the background, a timed-out request ends the flow, and the reason records whether
            // the grant came late.
            if (request.isTimedOut(now)) {
                finishSession(if (granted) "granted_late_$source" else "timeout_$source")
            }
            return
        }
        // 除等待中以外的结果都会把请求标记为已完成。
        val result = if (active.sessionId == request.requestId && !request.completed) {
            // For example, a resumed page whose request was paused and is now granted gives
            // GRANTED. If the request was never paused and is under 120 s old it gives WAITING,
            // which leaves it open for the next check.
            val waitResult = when {
                !request.requested -> if (request.isTimedOut(now)) GlobalVoicePermissionWait.Result.TIMED_OUT else GlobalVoicePermissionWait.Result.WAITING
                granted -> GlobalVoicePermissionWait.Result.GRANTED
                request.isTimedOut(now) -> GlobalVoicePermissionWait.Result.TIMED_OUT
                else -> GlobalVoicePermissionWait.Result.DENIED
            }
            if (waitResult != GlobalVoicePermissionWait.Result.WAITING) request.completed = true
            waitResult
        } else {
            // A request that is already completed or foreign maps to STALE, so repeated resumes or
            // observer events act only once.
            GlobalVoicePermissionWait.Result.STALE
        }
        when (result) {
            GlobalVoicePermissionWait.Result.GRANTED -> handleGranted(
                active,
                request.permission,
                rules,
                "granted_$source"
            )
            GlobalVoicePermissionWait.Result.DENIED -> finishSession("not_granted_$source")
            GlobalVoicePermissionWait.Result.TIMED_OUT -> finishSession("timeout_$source")
            GlobalVoicePermissionWait.Result.STALE, GlobalVoicePermissionWait.Result.WAITING -> Unit
        }
    }

    fun handleGranted(
        active: VoiceSession,
        permission: Permission,
        rules: GlobalVoicePermissionRules,
        reason: String
    ) {
        // The timeout is read before `clearCallbacks`, because that call drops `active.session`
        // and the value could not be read afterwards.
        val timedOut = active.session?.isTimedOut(SystemClock.elapsedRealtime()) == true
        clearCallbacks(active)
        // 仅在串联流程、未超时且当前权限已授予时继续下一项缺失权限。
        val next = if (!active.enabled || timedOut || !rules.isGranted(permission)) {
            null
        } else {
            Permission.entries.firstOrNull { !rules.isGranted(it) }
        }
        // For example, in a serial flow where accessibility was just granted and overlay is still
        // missing, the flow reopens for overlay inside the same session. Otherwise it finishes,
        // with a distinct reason if the request had expired.
        if (next == null) finishSession(if (timedOut) "expired_return_$permission" else reason) else openPermission(active, next)
    }

    fun finishSession(reason: String) {
        // Safe to call when idle: the session cleanup is skipped, but any leftover sheet is still
        // closed and the switches refreshed.
        session?.let { current ->
            setPhase(current, Phase.FINISHED, reason)
            clearCallbacks(current)
            session = null
            Log.i(TAG, "flow done sessionId=${current.sessionId} reason=$reason flowAgeMs=${SystemClock.elapsedRealtime() - current.startTime}")
        }
        // The sheet is looked up by tag instead of being kept in a field, so a sheet restored
        // after recreation is also found.
        val sheet = supportFragmentManager.findFragmentByTag("global_voice_permission_explanation") as? GlobalVoicePermissionSheet
        if (sheet != null) {
            // 已销毁或状态已保存时不能普通关闭。
            if (destroyed || supportFragmentManager.isStateSaved) {
                sheet.dismissAllowingStateLoss()
            } else {
                sheet.dismiss()
            }
        }
        if (!destroyed && ::binding.isInitialized) updateUi(currentRules())
    }

    /**
     * The row, its switch click and the whole card all start a flow for this one permission. The
     * switch's own checked-change goes to a separate router, and its checked state is only set by
     * `updateUi`.
     */
    fun bindPermissionRow(view: View, permission: Permission, title: Int, summary: Int) {
        val onClick = { startFlow(permission) }
        val titleText = getString(title)
        bindSwitchRow(view, null, titleText, false, getString(summary), onCheckedChange = EquityCallbackRouter(10), onClick = onClick)
        view.setOnClickListener { onClick() }
        view.findViewById<SwitchCompat>(R.id.switch_item_switch).contentDescription = "${getString(title)}, ${getString(summary)}"
    }

    /**
     * Called from onCreate, checks and `finishSession`, so the switches always show the values
     * that were just read rather than cached ones.
     */
    fun updateUi(rules: GlobalVoicePermissionRules) {
        if (destroyed) return
        listOf(
            Permission.OVERLAY to ((binding.d as PermissionRowBinding).root as LinearLayout),
            Permission.ACCESSIBILITY to ((binding.b as PermissionRowBinding).root as LinearLayout),
            Permission.BACKGROUND to ((binding.c as PermissionRowBinding).root as LinearLayout)
        ).forEach { (permission, card) ->
            val granted = rules.isGranted(permission)
            card.findViewById<SwitchCompat>(R.id.switch_item_switch).isChecked = granted
            ViewCompat.setStateDescription(card, getString(if (granted) R.string.switch_on else R.string.switch_off))
        }
        (binding.a as TextView).setText(if (rules.allGranted()) R.string.switch_on else R.string.continue_enable)
        (binding.a as TextView).isEnabled = !rules.allGranted() && session == null
        (binding.f as TextView).visibility = if (rules.allGranted()) View.GONE else View.VISIBLE
        (binding.f as TextView).setText(if (rules.overlay && rules.accessibility) R.string.global_voice_optional_complete else R.string.global_voice_optional_hint)
    }

    /**
     * Reads every grant fresh from the system. A query that throws counts as not granted, so the
     * affected row shows off and the flow can start for it.
     */
    fun currentRules(): GlobalVoicePermissionRules {
        val overlay = try {
            Settings.canDrawOverlays(this)
        } catch (exception: RuntimeException) {
            Log.e("GlobalVoicePermissions", "permission query failed permission=overlay", exception)
            false
        }
        val accessibility = PermissionHelper.isAccessibilityEnabled(this)
        var background = false
        try {
            val manager = getSystemService(Context.POWER_SERVICE) as? PowerManager
            if (manager != null && manager.isIgnoringBatteryOptimizations(packageName)) {
                background = true
            }
        } catch (exception: RuntimeException) {
            Log.e("GlobalVoicePermissions", "permission query failed permission=battery_exemption", exception)
        }
        return GlobalVoicePermissionRules(
            overlay = overlay,
            accessibility = accessibility,
            background = background
        )
    }

    /**
     * The phases are only logged and stored on the session; no branch in this class reads the
     * phase to choose what to do.
     */
    enum class Phase { CHECKING, OPENING, WAITING_RESULT, RETURNING, FINISHED }

    companion object {
        @JvmField
        val nextFlowId = AtomicLong(SystemClock.elapsedRealtime())
        private const val TAG = "GlobalVoiceInput"
        private const val FRONT_EDGE_INITIAL_DELAY_MS = 800L
        private const val RESULT_FALLBACK_DELAY_MS = 200L
        /**
         * After this long with no result a request counts as timed out, through the posted
         * dispatch task and through `isTimedOut` checks in `checkPermissions`.
         */
        private const val TIMEOUT_MS = 120_000L
    }
}
