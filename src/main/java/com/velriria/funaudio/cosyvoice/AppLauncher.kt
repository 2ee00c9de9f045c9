/*
 * Runs process-wide startup once: the first caller of ensureInitialized applies any saved
 * environment override and, in the main process, performs the full launch while other callers
 * block on a latch until it finishes. initBaseSdk sets up crash reporting, Mtop, TLog and
 * UTAnalytics behind its own once-only flag, so a second call from either path returns at once.
 * The main launch then initializes login, moves voice data from external to internal storage,
 * wires the native account core, audio bridge and listeners, and chooses between session restore
 * and a cross-environment logout. Background cleanup and deferred tasks go to a main-thread
 * coroutine scope; sub-processes only get the base SDKs, five seconds later.
 */
package com.velriria.funaudio.cosyvoice

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log

import com.taobao.login4android.Login
import com.taobao.login4android.constants.LoginEnvType
import com.taobao.tao.log.LogLevel
import com.taobao.tao.log.TLogInitializer
import com.taobao.tao.remotebusiness.login.RemoteLogin
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.uc.crashsdk.export.CrashApi
import com.ut.device.UTDevice
import com.ut.mini.UTAnalytics

import analytics.UtApplicationCallback
import callbacks.Completion
import android.content.IntentFilter
import com.velriria.funaudio.cosyvoice.selretra.SelreTraSetup
import com.velriria.funaudio.cosyvoice.selretra.ShareEntryGate
import compat.ReceiverRegistration
import kotlinx.coroutines.delay
import login.LoginReceiver

import java.io.File
import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import mtopsdk.mtop.domain.EnvModeEnum
import mtopsdk.mtop.intf.Mtop
import mtopsdk.mtop.intf.MtopSetting

/**
 * 应用单入口启动器：全项目统一收口 **所有对外初始化**。
 *
 * 任意模块在首次真正消费数据前调 [ensureInitialized] 即可，幂等且线程安全。
 */
object AppLauncher {
    private const val TAG = "AppLauncher"


    /**
     * Guards initBaseSdk so it runs once per process, whichever path reaches it first.
     */
    private val baseSdkInitStarted = AtomicBoolean(false)
    /**
     * Picks the one thread that initializes; readyLatch releases every other caller when that
     * thread finishes.
     */
    private val launchStarted = AtomicBoolean(false)
    private val readyLatch = CountDownLatch(1)
    val startTimeMillis = System.currentTimeMillis()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings; the Main
     * dispatcher means any work not switched to IO runs on the main thread.
     */
    private val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    // 崩溃收集 SDK 实例，initBaseSdk 中创建
    private lateinit var crashApi: CrashApi

    /**
     * Assigned only in mainLaunch, so reading it in a sub-process throws
     * UninitializedPropertyAccessException.
     */
    lateinit var audioBridge: AudioRecordBridge

    /** 应用 SharedPreferences 中保存的环境覆盖。 */
    private fun applyEnvOverride(application: Application) {
        val override = AppPreferences.getEnvOverride(application)
        // Example: in a production build a stored override of production is removed as stale, a
        // different stored value is injected through VoiceInputManager, and an empty value keeps
        // the build env.
        if (override.isEmpty()) {
            Logger.d("AppLauncher", "applyEnvOverride: no override, use compile-time env=${BuildInfo.env}")
            return
        }
        if (override == BuildInfo.env) {
            Logger.i("AppLauncher", "applyEnvOverride: override == compile-time env ($override), clear stale override")
            application.getSharedPreferences("app_setting_prefs", Context.MODE_PRIVATE)
                .edit().remove("env_override").apply()
            return
        }
        VoiceInputManager.applyEnvOverride(override)
        Logger.i("AppLauncher", "applyEnvOverride: injected override=$override, effective env=${BuildInfo.env}")
    }

    private fun initBaseSdk(context: Context) {
        if (!baseSdkInitStarted.compareAndSet(false, true)) return
        Log.i("AppLauncher", "initBaseSdk begin")
        val app = context.applicationContext as Application

        // 崩溃收集 SDK
        val crashConfig = Bundle().apply {
            putBoolean("mAutoDetectLifeCycle", false)
            putBoolean("mIsInternational", false)
        }
        val api = CrashApi.createInstanceEx(app, "YOUR_CRASH_SDK_APP_ID", false, crashConfig)
        crashApi = api
        CrashReporter.crashApi = api
        crashApi.addHeaderInfo("wk_mtlBuildId", "60080112")
        // 按当前前台状态设置崩溃 SDK 的前后台模式
        setCrashForeground(FunTypeApp.startedActivityCount > 0 || FunTypeApp.isInForeground)

        // The lazy value must be an AuthDataProvider: both the TLog appkey below and Login.init in
        // mainLaunch cast it and throw ClassCastException otherwise.
        val authLazy = ServiceLazy.lazyValue
        // 初始化 Mtop，将环境映射为 mtop EnvModeEnum 传入
        val mtopEnvMode: EnvModeEnum? = when (BuildInfo.env) {
            "production" -> EnvModeEnum.ONLINE
            else         -> EnvModeEnum.PREPARE
        }
        MtopSetting.setAppKeyIndex("INNER", 0, 2)
        MtopSetting.setAppVersion("INNER", BuildInfo.appVersion)
        val mtop = Mtop.instance("INNER", app, BuildInfo.ttid)
        // Only the env production maps to ONLINE; any other value, e.g. staging, maps to PREPARE.
        mtop.switchEnvMode(mtopEnvMode)
        RemoteLogin.setLoginImpl(mtop, RemoteLoginProvider(app))

        // TLog 日志：用随机密钥 init
        run {
            // The key is 32 characters drawn with SecureRandom from the 62 ASCII letters and
            // digits, regenerated on every process start and not stored here.
            val secureRandom = SecureRandom()
            val sb = StringBuilder(32)
            repeat(32) { sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"[secureRandom.nextInt(62)]) }
            val randomKey = sb.toString()
            TLogInitializer.getInstance()
                .builder(
                    app,
                    LogLevel.E,
                    "login",
                    "login",
                    (authLazy.value as AuthDataProvider).appkey,
                    BuildInfo.appVersion
                ).useDataStoreLog(true).setSecurityKey(randomKey).init()
        }

        // UTAnalytics 埋点初始化
        UTAnalytics.getInstance().setAppApplicationInstance(app, UtApplicationCallback())

        // UTAnalytics 初始化后写入 utdid
        crashApi.addHeaderInfo("wk_utdid", UTDevice.getUtdid(app))

        Log.i("AppLauncher", "initBaseSdk end")
    }

    /**
     * 判断当前进程是否是主进程。
     */
    private fun isMainProcess(application: Application): Boolean {
        // On API 28 and above the platform reports the process name directly; older versions scan
        // running processes for this pid, and any failure leaves the name empty so the process
        // counts as non-main.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            application.packageName == Application.getProcessName()
        } else {
            val currentPackageName = application.packageName
            var processName = ""
            try {
                val activityManager = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val currentPid = Process.myPid()
                processName = activityManager.runningAppProcesses?.find { it.pid == currentPid }?.processName ?: ""
            } catch (e: Exception) {
                Log.e("AppLauncher", "Failed to get process name", e)
            }
            currentPackageName == processName
        }
    }

    fun ensureInitialized(context: Context) {
        val application = context.applicationContext as Application

        // 第一入口线程负责初始化，后续入口线程阻塞等待完成
        if (launchStarted.compareAndSet(false, true)) {
            // The latch is released in finally, so waiting threads are freed even if init throws;
            // the exception itself propagates only to this first caller.
            try {
                applyEnvOverride(application)
                if (isMainProcess(application)) {
                    mainLaunch(application)
                } else {
                    Log.i("AppLauncher", "scheduleSubProcessInit: delay base sdk init by 5000ms")
                    // In a sub-process the latch is released right after scheduling, so waiters
                    // there do not wait for the base SDKs, which start 5000 ms later on the main
                    // looper.
                    Handler(Looper.getMainLooper()).postDelayed({ initBaseSdk(application) }, 5000L)
                }
            } finally {
                readyLatch.countDown()
            }
        } else {
            try {
                // On interrupt the flag is restored and the method returns although initialization
                // may still be running.
                readyLatch.await()
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                Log.w("AppLauncher", "awaitReady interrupted", e)
            }
        }

    }




    private fun mainLaunch(application: Application) {
        Log.i("AppLauncher", "mainLaunch begin (main process exclusive)")
        initBaseSdk(application)
        val authLazy = ServiceLazy.lazyValue

        // 显式传入 AuthDataProvider 与环境类型
        val loginEnvType = when (BuildInfo.env) {
            "production" -> LoginEnvType.ONLINE
            else         -> LoginEnvType.PRE
        }
        Logger.i("RegionalSdkInitializer", "login SDK init env=$loginEnvType")
        Login.init(
            application, BuildInfo.ttid, BuildInfo.appVersion, loginEnvType,
            authLazy.value as AuthDataProvider
        )

        // Migration of voice data directories from external app storage to
        // app-private internal storage. Per directory: rename first; if rename
        // fails, or the target already exists, copy recursively and delete the
        // source. Exceptions are logged and ignored so that a migration miss
        // never blocks cold start.
        try {
            // Example: opus/ with no internal counterpart is renamed; logs/ already present
            // internally is merged by copy, keeping existing files. An exception for one directory
            // reaches the outer catch and skips the remaining names.
            val externalDir = application.getExternalFilesDir(null)
            if (externalDir != null) {
                val targetInternal = application.filesDir
                // Identical paths mean there is nothing to move.
                if (externalDir.absolutePath != targetInternal.absolutePath) {
                    val names = arrayOf("opus", "logs", "voiceinput_stat")
                    for (name in names) {
                        val source = File(externalDir, name)
                        if (!source.exists() || !source.isDirectory) continue
                        val target = File(targetInternal, name)

                        val success = if (!target.exists()) {
                            // Fast path: rename.
                            val renamed = source.renameTo(target)
                            if (renamed) true else copyRecursively(source, target)
                        } else {
                            // Target exists: merge into it.
                            copyRecursively(source, target)
                        }
                        Log.i("AppLauncher", "migrateExternalToInternal: $name -> success=$success")
                    }
                }
            }
        } catch (e: Exception) {
            Log.w("AppLauncher", "migrateExternalToInternal failed, ignored", e)
        }

        val voiceHost = VoiceInputManager.getMainHost(application)
        // onCoreReady has to precede addStateChangeListener below so the native callback is
        // registered by then; when the core failed no registration happens here and that listener
        // gets no events until onCoreReady is called.
        if (voiceHost.isCoreInitialized()) {
            AccountManager.onCoreReady()
            SessionTracker.notifyCoreReady()
        } else {
            // 初始化失败的场景，视为无法识别账号
            Logger.e("AppLauncher", "account identity unavailable: cause=core_init_failed")
        }
        // 设置公共参数 device_id
        val utdid = UTDevice.getUtdid(application)
        Stat.setPublicParam(mapOf("device_id" to utdid))

        // 录音桥接：注册生命周期回调并初始化录音器
        audioBridge = AudioRecordBridge(application)
        audioBridge.register()
        audioBridge.initAudioRecorder()

        voiceHost.configure(BuildInfo.env)
        AppConfigManager.prefetchAppConfig()
        SessionTracker.addListener(identityListener)

        // 用户首次进入 App 且麦克风权限已授予时默认开启音量检测；在主线程执行
        val volumeDetectionTask = {
            if (VolumeDetectionModel.isFirstLaunch() && VolumeDetectionModel.hasRecordAudioPermission()) {
                VolumeDetectionModel.initVoiceVolumeDetection()
                Logger.i("AppLauncher", "L2: first launch with permission granted, enable volume detection")
            } else {
                Logger.i("AppLauncher", "L2: permission ungranted, volume detection disabled by default")
            }
        }
        // The task must run on the main thread: inline when already there, otherwise posted to the
        // main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            volumeDetectionTask()
        } else {
            Handler(Looper.getMainLooper()).post { volumeDetectionTask() }
        }

        // 账号状态变化监听
        var firstStateReceived = false
        // The listener runs on whichever thread AccountManager dispatches from; firstStateReceived
        // is a captured local used only to log the first state. The share entry is synced on every
        // change and once right away for the current state.
        AccountManager.addStateChangeListener { state, _, _, _ ->
            if (!firstStateReceived) {
                firstStateReceived = true
                Logger.i("AppLauncher", "account state ready: $state (${application.packageName})")
            }
            ShareEntryGate.syncShareEntryState(application)
        }
        ShareEntryGate.syncShareEntryState(application)
        AccountStateSync.init(application)

        // 登录记录的服务端环境与当前环境不一致时跳过恢复并登出；否则恢复账号身份
        val applicationContext = application.applicationContext
        val preferences: SharedPreferences = AppPreferences.getTutorialPrefs(applicationContext!!)
        val recordedEnv = preferences.getString("login_server_env", "") ?: ""
        // A recorded env that differs from BuildInfo.env triggers logout and records the current
        // env; an empty record, as on a first run, or a matching one goes to restore.
        if (recordedEnv.isNotEmpty() && recordedEnv != BuildInfo.env) {
            Logger.w("AuthService", "skip cross-environment restore: recordedEnv=$recordedEnv env=${BuildInfo.env}")
            Login.logout(null)
            AppPreferences.setLoginServerEnv(applicationContext, BuildInfo.env)
        } else {
            // restoreSession runs in finally with the same probeId, so the restore begun here is
            // closed even if the boot probe throws.
            val probeId = SessionTracker.beginRestore()
            try {
                AccountManager.probeOnBootNative()
            } finally {
                SessionTracker.restoreSession(probeId)
            }
        }

        // IO 后台执行，不阻塞入口线程
        appScope.launch(Dispatchers.IO) {
            audioBridge.preloadNativeLib()
            // 清理磁盘上累积的旧录音文件
            OpusFileModel.cleanupOpusDir()
        }
        appScope.launch(Dispatchers.IO) {
            MtopCacheService.clearOldCache()
        }
        // Hands the remaining work to coroutines on appScope and returns without waiting for them.
        mainLaunch(application, appScope)
        Logger.i("AppLauncher", "mainLaunch end (main process init done)")
    }

    // 账号身份变化时向桥接层推送身份信息
    private val identityListener: Completion = Completion { identity ->
        val payload = PersonalBridgePayload.buildIdentityPayload(identity)
        PersonalBridgePayload.emitAccountIdentity(payload)
    }

    /**
     * Errors other than FileAlreadyExistsException are rethrown from the handler, which ends the
     * whole migration loop in the caller.
     */
    @Throws(IOException::class)
    private fun copyRecursively(source: java.io.File, target: java.io.File): Boolean {
        // overwrite = false with a skip on an existing file keeps files that already exist in the
        // target. The source is deleted only after the copy reports success, so a failed copy
        // leaves the source in place.
        if (!source.copyRecursively(target, overwrite = false) { _, e ->
                if (e is FileAlreadyExistsException) OnErrorAction.SKIP else throw e
            }) return false
        source.deleteRecursively()
        return true
    }

    /** 切换崩溃 SDK 前后台模式；崩溃 SDK 未初始化时忽略。 */
    fun setCrashForeground(isForeground: Boolean) {
        if (!::crashApi.isInitialized) return
        crashApi.setForeground(isForeground)
        Log.i("AppLauncher", "setCrashForeground: isForeground=$isForeground")
    }

    /**
     * The coroutines run on the given scope's dispatcher; with appScope that is the main thread.
     */
    fun mainLaunch(application: Application, scope: CoroutineScope) {
        scope.launch {
            launch {
                SelreTraSetup.init(application)
            }
        }

        scope.launch {
            // After 10 s, a previous exit type in the listed set triggers an immediate log upload;
            // with no crash SDK instance the check is skipped and the receiver is still
            // registered.
            delay(10000L)
            // Report a crash from the previous session, if any.
            val crashApi = CrashReporter.crashApi
            if (crashApi != null) {
                val lastExitType = crashApi.lastExitType
                if (listOf(2, 5, 3, 4).contains(lastExitType)) {
                    Logger.i(TAG, "Previous session crashed (exitType=$lastExitType)")
                    Logger.uploadNow()
                }
            }
            val receiver = LoginReceiver(3)
            val filter = IntentFilter()
            filter.addAction("android.intent.action.USER_PRESENT")
            filter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED")
            if (Build.VERSION.SDK_INT >= 33) {
                ReceiverRegistration.register(application, receiver, filter)
            } else {
                application.registerReceiver(receiver, filter)
            }
        }

        scope.launch {
            // SelreTraSetup.init is also launched above, so init can run twice concurrently.
            SelreTraSetup.init(application)
            // Tracking and the usage ping start only after this coroutine's SelreTraSetup.init
            // call returns.
            Stat.track("app_launch", 10, mapOf("event_name" to "app_launch"), Stat.Priority.HIGH)
            StatsManager.pingUsageAsync()
        }
    }
}
