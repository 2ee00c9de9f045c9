/*
 * Drives one SDK setup run: it copies caller options into process-wide config once per process,
 * fills the shared SetupController state, then picks and starts one concrete setup task. The
 * global step is guarded by the static SetupTask.enabled flag, so later runs skip it but still
 * choose a task. Hardware acceleration comes from the "AC" option or, without it, from an EGL
 * probe of the GPU extension string. A task is chosen from the first path option present (system
 * webview, prepared core, library or kernel directory, zip, config file), and an update directory
 * can replace it. Every child task goes through configureTask and bindListeners, so its events
 * reach this instance's listeners; tasks that are set aside are pushed onto the static
 * pendingTasks stack.
 */
package com.uc.webview.export.internal.setup;

import android.content.Context;
import android.opengl.GLES10;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.ValueCallback;

import android.taobao.windvane.extra.uc.CallbackDispatcher;
import android.taobao.windvane.extra.uc.InitCallable;
import com.uc.webview.export.SdkInfo;
import com.uc.webview.export.internal.utility.ContextUtil;
import com.uc.webview.export.internal.utility.DynamicSettings;
import com.uc.webview.export.internal.utility.GlobalSettings;
import com.uc.webview.export.internal.utility.SetupLog;
import com.uc.webview.export.internal.utility.ValueUtil;

import common.ApkInstaller;
import common.LogPrinter;
import common.SetupTracker;
import config.NetworkUtils;
import app.webview.setup.SetupState;
import env.ContextInfo;
import stats.StatsReporter;
import task.BaseSetupTask;
import task.SetupUtils;
import app.brabetix.StringFormatter;
import tracking.StatRecorder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public final class UcSetupTask extends BaseSetupTask {
    /**
     * Lazily created singleton; getInstance assigns it under the class lock and marks stats before
     * and after construction.
     */
    public static UcSetupTask sInstance;
    /**
     * Process-wide raw stack of tasks set aside during run: a null entry when system webview is
     * not forced, the primary task when an update task replaces it, and a share-core task when it
     * runs behind an update.
     */
    public static final Stack pendingTasks = new Stack();
    public SetupArgs fallbackTask;
    /**
     * Each listener wraps this instance with its own integer code; bindListeners and
     * startUpdateCheck attach them to child tasks by event name.
     */
    public final EventListener successListener = new EventListener(this, 2);
    public final EventListener exceptionListener = new EventListener(this, 4);
    /**
     * One handler shared by every task that configureTask gives an identifier, registered as that
     * task's "crash_repeat" callback.
     */
    public final CallbackDispatcher crashRepeatHandler = new CallbackDispatcher(12);
    public final EventListener shareCoreListener = new EventListener(this, 5);

    public ArrayList tasks;

    /**
     * Taken from the "CONTEXT" option in run; used for prepared-core checks, update decisions and
     * the "updates" directory lookup.
     */
    public Context context;

    /**
     * Holds the zip-unpacking worker when "first_use_sw" is true, while a system-webview worker
     * (SetupWorker(1)) is started in its place.
     */
    public SetupWorker firstUseUnzipTask;
    /**
     * Created in run; startUpdateCheck reuses it when present and otherwise builds a fresh
     * TaskObserver with the same code.
     */
    public TaskObserver statListener;
    public final EventListener switchListener = new EventListener(this, 1);
    /**
     * Assigned in run before any task is bound; bindListeners registers it for the setup, load,
     * init and switch events, so binding earlier would register null.
     */
    public EventListener setupListener;
    public UCSetupException setupException;
    public SetupTracker setupTracker;
    /**
     * Written only by startUpdateCheck; a non-null value lets run go on with no local core path
     * option and still start a task.
     */
    public SetupArgs updateTask;
    /**
     * Monitor for the double-checked creation of thickTask in getThickTask.
     */
    public final Object lock = new Object();
    public SetupTask2 thickTask = null;

    /**
     * Class-level synchronization makes concurrent first calls share one instance; later calls
     * return it without building another.
     */
    public static synchronized UcSetupTask getInstance() {
        if (sInstance == null) {
            StatsReporter.mark(327);
            sInstance = new UcSetupTask();
            StatsReporter.mark(331);
        }
        return sInstance;
    }

    /**
     * Checks once without the lock and again under it, so concurrent first callers create a single
     * SetupTask2; run reuses it for the prepared-core thick path.
     */
    public final SetupTask2 getThickTask() {
        if (thickTask == null) {
            synchronized (lock) {
                if (thickTask == null) {
                    thickTask = new SetupTask2();
                }
            }
        }
        return thickTask;
    }

    /**
     * Makes the child report to this task: parent link, the same options map, and per-event
     * callbacks. Must run after run has assigned setupListener and statListener, otherwise those
     * event slots get null.
     */
    public final void bindListeners(SetupArgs setupTask) {
        setupTask.parent = this;
        setupTask.setOptions(this.options);
        setupTask.setCallback("setup", this.setupListener);
        setupTask.setCallback("load", this.setupListener);
        setupTask.setCallback("init", this.setupListener);
        setupTask.setCallback("switch", this.setupListener);
        setupTask.setCallback("stat", this.statListener);
        setupTask.setCallback("success", this.successListener);
        setupTask.setCallback("exception", this.exceptionListener);
    }

    /**
     * Three independent try blocks, so a failure while preparing the core environment, logging
     * core info or loading the share core does not skip the later steps. Core type 2 skips
     * initCoreEnv, and the share core is loaded only when "load_share_core_host" is non-empty.
     */
    public final void reportCoreInfo() {
        try {
            // Reads the static load info that initLoadUcm stores; if it has not been set yet, the
            // throwable is caught and printed here.
            if (SetupTask.currentLoadInfo.coreType != 2) {
                ValueUtil.initCoreEnv();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        try {
            SetupLog.debug("SDKFactory", "setCoreInfo " + SetupState.describeCore(
                    (CorePackage) SetupTask.currentLoadInfo.corePackage, (String) this.options.get("loadPolicy")));
        } catch (Throwable th2) {
            th2.printStackTrace();
        }
        try {
            String loadShareCoreHost = (String) this.options.get("load_share_core_host");
            ContextInfo contextInfo = ContextUtil.contextInfo;
            if (!ValueUtil.isEmpty(loadShareCoreHost)) {
                try {
                    SetupState.loadShareCore();
                } catch (Throwable th3) {
                    th3.printStackTrace();
                }
            }
        } catch (Throwable th4) {
            th4.printStackTrace();
        }
    }

    @Override
    public final void run() {
        StatsReporter.mark(5);
        // A fresh tracker per run, replacing any tracker from an earlier run on this singleton.
        this.setupTracker = new SetupTracker();
        setOption(null, "ucmZipDir");
        setOption(Boolean.TRUE, "sdk_setup");
        SetupLog.debug("UCSetupTask", "setupGlobalOnce");
        StatsReporter.mark(292);
        // Flag is set before the config work, so the block runs at most once per process for this
        // class, even when later runs pass different options.
        if (!SetupTask.enabled) {
            SetupTask.enabled = true;
            Context applicationContext = getContext().getApplicationContext();
            // Keeps the first application context seen; later runs do not replace it.
            if (SetupState.appContext == null) {
                SetupState.appContext = applicationContext.getApplicationContext();
            }
            String suffix = (String) this.options.get("PRIVATE_DATA_DIRECTORY_SUFFIX");
            // An empty or missing suffix is stored as "0" rather than left unset.
            NetworkUtils.putConfig(ValueUtil.isEmpty(suffix) ? "0" : suffix, "process_private_data_dir_suffix");
            Boolean internationalEnv = ValueUtil.getBoolean("sdk_international_env", this.options);
            if (internationalEnv != null) {
                NetworkUtils.putConfig(internationalEnv, "sdk_international_env");
            }
            Integer num = (Integer) this.options.get("WEBVIEW_POLICY");
            // Defaults to 1 when the option is absent; a non-Integer value would throw
            // ClassCastException here.
            NetworkUtils.putConfig(num != null ? num.intValue() : 1, "WEBVIEW_POLICY");
            Boolean flag = ValueUtil.getBoolean("sdk_setup", this.options);
            if (flag != null) {
                NetworkUtils.putConfig(flag, "sdk_setup");
            }
            flag = ValueUtil.getBoolean("MULTI_CORE_TYPE", this.options);
            if (flag != null) {
                NetworkUtils.putConfig(flag, "MULTI_CORE_TYPE");
            }
            flag = ValueUtil.getBoolean("AC", this.options);
            if (flag != null) {
                // Stored as 1 or 0 instead of a Boolean, unlike the other flags; VIDEO_AC below
                // follows the same rule.
                NetworkUtils.putConfig(flag.booleanValue() ? 1 : 0, "AC");
            }
            flag = ValueUtil.getBoolean("VIDEO_AC", this.options);
            if (flag != null) {
                NetworkUtils.putConfig(flag.booleanValue() ? 1 : 0, "VIDEO_AC");
            }
            flag = ValueUtil.getBoolean("grant_all_builds", this.options);
            // Set to TRUE for one fixed package name or when the option is true; otherwise the key
            // is left untouched, never written as FALSE.
            if (applicationContext.getPackageName().equals("com.ucsdk.cts") || (flag != null && flag.booleanValue())) {
                NetworkUtils.putConfig(Boolean.TRUE, "grant_all_builds");
            }
            Integer num2 = (Integer) this.options.get("conn_to");
            if (num2 != null) {
                NetworkUtils.putConfig(num2, "conn_to");
            }
            num2 = (Integer) this.options.get("read_to");
            if (num2 != null) {
                NetworkUtils.putConfig(num2, "read_to");
            }
            flag = ValueUtil.getBoolean("exact_old", this.options);
            if (flag != null) {
                NetworkUtils.putConfig(flag, "exact_old");
            }
            flag = ValueUtil.getBoolean("exact_mod", this.options);
            if (flag != null) {
                NetworkUtils.putConfig(flag, "exact_mod");
            }
            num2 = (Integer) this.options.get("wait_fallback_sys");
            if (num2 != null) {
                NetworkUtils.putConfig(num2, "wait_fallback_sys");
            }
            Object obj = this.options.get("ucPlayerRoot");
            if (obj != null) {
                NetworkUtils.putConfig(obj.toString(), "ucPlayerRoot");
            }
            obj = this.options.get("ucPlayer");
            // A missing value defaults to TRUE; any present value is stored as-is, whatever its
            // type.
            NetworkUtils.putConfig(obj == null ? Boolean.TRUE : obj, "ucPlayer");
            num2 = (Integer) this.options.get("webview_multi_process");
            // The multi-process and GPU mode integers below all default to 0 when absent.
            NetworkUtils.putConfig(num2 != null ? num2.intValue() : 0, "webview_multi_process");
            num2 = (Integer) this.options.get("webview_multi_process_fallback_timeout");
            NetworkUtils.putConfig(num2 != null ? num2.intValue() : 0, "webview_multi_process_fallback_timeout");
            obj = this.options.get("webview_multi_process_enable_service_speedup");
            NetworkUtils.putConfig(obj == null ? Boolean.FALSE : obj, "webview_multi_process_enable_service_speedup");
            // ValueUtil.toBoolean turns the raw option, possibly null, into the stored flag.
            NetworkUtils.putConfig(ValueUtil.toBoolean(this.options.get("ucm_multi_process_enable_seccomp")), "ucm_multi_process_enable_seccomp");
            num2 = (Integer) this.options.get("gpu_process_mode");
            NetworkUtils.putConfig(num2 != null ? num2.intValue() : 0, "gpu_process_mode");
            try {
                DynamicSettings.get("startup_policy");
            } catch (Throwable th) {
            }
            // Defaults to 16 and is written back into options so that SetupController.status picks
            // it up later in this method. Its debug form is binary, so 16 prints as "10000".
            num2 = (Integer) this.options.get("startup_policy");
            if (num2 == null) {
                num2 = 16;
            }
            this.options.put("startup_policy", num2);
            NetworkUtils.putConfig(num2, "startup_policy");
            try {
                DynamicSettings.get("twd_watch_list");
            } catch (Throwable th) {
            }
            if (!TextUtils.isEmpty(null)) {
                SetupLog.info("UCSetupTask", "use DynamicSetting twd_watch_list=null");
                this.options.put("twd_watch_list", null);
            }
            try {
                DynamicSettings.get("twd_alarm_duration");
            } catch (Throwable th) {
            }
            if (!TextUtils.isEmpty(null)) {
                SetupLog.info("UCSetupTask", "use DynamicSetting twd_alarm_duration=null");
                this.options.put("twd_alarm_duration", null);
            }
            try {
                DynamicSettings.get("twd_dump_rate");
            } catch (Throwable th) {
            }
            if (!TextUtils.isEmpty(null)) {
                SetupLog.info("UCSetupTask", "use DynamicSetting twd_dump_rate=null");
                this.options.put("twd_dump_rate", null);
            }

            Long appStartTime = (Long) this.options.get("app_st_t");
            if (appStartTime != null) {
                // Difference on the elapsedRealtime clock, so "app_st_t" must come from that same
                // clock. Example: app_st_t 10000 ms and now 10450 ms gives 450.
                NetworkUtils.putConfig(SystemClock.elapsedRealtime() - appStartTime, "st_el_b_uc_and_app");
            }
            num2 = (Integer) this.options.get("app_st_o");
            NetworkUtils.putConfig(num2 == null ? 0 : num2.intValue(), "app_st_o");
            // The init type is stored only when non-empty; getInitType is called again for the
            // value.
            if (!ValueUtil.isEmpty(getInitType())) {
                NetworkUtils.putConfig(getInitType(), "bo_init_type");
            }
            num2 = (Integer) this.options.get("VERIFY_POLICY");
            if (num2 != null) {
                NetworkUtils.putConfig(num2, "VERIFY_POLICY");
            }
            long currentTimeMillis2 = System.currentTimeMillis();
            SystemClock.currentThreadTimeMillis();
            // Logging config applies only when logging is not already on and the array has exactly
            // five entries, with element 0 a Boolean. Any other length is ignored.
            if (!SetupLog.enabled && this.options.get("log_conf") != null) {
                Object[] logConf = (Object[]) this.options.get("log_conf");
                SetupLog.debug("UCSetupTask", "setPrintLogBaseOnConfig " + logConf);
                if (logConf != null && logConf.length == 5) {
                    SetupLog.applyConfig((Boolean) logConf[0], logConf);
                }
            }
            // Copies the logging state after log_conf is applied so the installer helper logs the
            // same way.
            ApkInstaller.logEnabled = SetupLog.enabled;
            // Records how long the logging configuration step took, in wall-clock milliseconds.
            StatsReporter.markDuration(226, System.currentTimeMillis() - currentTimeMillis2);
            // The dump below runs only when a debug printer exists; it reads values back from
            // global settings, so it shows what was stored, defaults included.
            LogPrinter logPrinter = LogPrinter.forLevel("d", "UCSetupTask");
            if (logPrinter != null) {
                Object[] logConf = (Object[]) this.options.get("log_conf");
                logPrinter.print(new StringBuilder("setupGlobalOnce: log_conf=")
                        .append(logConf == null ? "null" : Arrays.toString(logConf)).toString());
                logPrinter.print("setupGlobalOnce: PRIVATE_DATA_DIRECTORY_SUFFIX=" + GlobalSettings.getInstance().get("process_private_data_dir_suffix"));
                logPrinter.print("setupGlobalOnce: sdk_international_env=" + GlobalSettings.getInstance().get("sdk_international_env"));
                logPrinter.print("setupGlobalOnce: WEBVIEW_POLICY=" + GlobalSettings.getInstance().get("WEBVIEW_POLICY"));
                logPrinter.print("setupGlobalOnce: sdk_setup=" + GlobalSettings.getInstance().getBoolean("sdk_setup"));
                logPrinter.print("setupGlobalOnce: MULTI_CORE_TYPE=" + GlobalSettings.getInstance().getBoolean("MULTI_CORE_TYPE"));
                logPrinter.print("setupGlobalOnce: AC=" + GlobalSettings.getInstance().get("AC"));
                logPrinter.print("setupGlobalOnce: VIDEO_AC=" + GlobalSettings.getInstance().get("VIDEO_AC"));
                logPrinter.print("setupGlobalOnce: grant_all_builds=" + GlobalSettings.getInstance().getBoolean("grant_all_builds"));
                logPrinter.print("setupGlobalOnce: conn_to=" + GlobalSettings.getInstance().get("conn_to"));
                logPrinter.print("setupGlobalOnce: read_to=" + GlobalSettings.getInstance().get("read_to"));
                logPrinter.print("setupGlobalOnce: exact_old=" + GlobalSettings.getInstance().getBoolean("exact_old"));
                logPrinter.print("setupGlobalOnce: exact_mod=" + GlobalSettings.getInstance().getBoolean("exact_mod"));
                logPrinter.print("setupGlobalOnce: wait_fallback_sys=" + GlobalSettings.getInstance().get("wait_fallback_sys"));
                logPrinter.print("setupGlobalOnce: ucPlayerRoot=" + GlobalSettings.getInstance().get("ucPlayerRoot"));
                logPrinter.print("setupGlobalOnce: ucPlayer=" + GlobalSettings.getInstance().getBoolean("ucPlayer"));
                logPrinter.print("setupGlobalOnce: webview_multi_process=" + GlobalSettings.getInstance().get("webview_multi_process"));
                logPrinter.print("setupGlobalOnce: webview_multi_process_fallback_timeout=" + GlobalSettings.getInstance().get("webview_multi_process_fallback_timeout"));
                logPrinter.print("setupGlobalOnce: webview_multi_process_enable_service_speedup=" + GlobalSettings.getInstance().getBoolean("webview_multi_process_enable_service_speedup"));
                logPrinter.print("setupGlobalOnce: ucm_multi_process_enable_seccomp=" + GlobalSettings.getInstance().getBoolean("ucm_multi_process_enable_seccomp"));
                logPrinter.print("setupGlobalOnce: gpu_process_mode=" + GlobalSettings.getInstance().get("gpu_process_mode"));
                logPrinter.print(StringFormatter.concat(new StringBuilder("setupGlobalOnce: ucbs version:"), SdkInfo.version, "_1"));
                logPrinter.print("setupGlobalOnce: preheat init type: " + getInitType());
                logPrinter.print("setupGlobalOnce: appStartupOpportunity: " + NetworkUtils.getConfig("app_st_o"));
                logPrinter.print("setupGlobalOnce: appStartupTime: " + NetworkUtils.getConfig("st_el_b_uc_and_app"));
                Integer num3 = (Integer) GlobalSettings.getInstance().get("VERIFY_POLICY");
                if (num3 != null) {
                    // Printed in binary so that each policy bit is visible.
                    logPrinter.print("setupGlobalOnce: VERIFY_POLICY=" + Integer.toBinaryString(num3));
                }
                Integer num4 = (Integer) this.options.get("startup_policy");
                if (num4 != null) {
                    logPrinter.print("setupGlobalOnce: startup_policy=" + Integer.toBinaryString(num4));
                }
            }
            StatsReporter.mark(293);
        }
        // Wraps the stat callback already registered on this task in a TaskCallback and registers
        // the wrapper in its place.
        ValueCallback callback = getCallback("stat");
        setCallback("stat", new TaskCallback(callback));
        postEvent(new Pair<>("sdk_stp", null));
        // A null placeholder is pushed unless SYSTEM_WEBVIEW is true; a missing option counts as
        // not true.
        if (ValueUtil.isNotTrue(ValueUtil.getBoolean("SYSTEM_WEBVIEW", this.options))) {
            pendingTasks.push(null);
        }
        StatsReporter.mark(287);
        // Context and both listeners are set here, before any child task is bound below.
        this.context = (Context) this.options.get("CONTEXT");
        this.setupListener = new EventListener(this, 0);
        this.statListener = new TaskObserver(3, this);
        ConcurrentHashMap configFromContext = this.options;
        Context previousContext = SetupController.sContext;
        long currentTimeMillis3 = System.currentTimeMillis();
        ConcurrentHashMap sharedOptions = SetupController.sOptions;
        // Merges this run's options into the shared SetupController map; keys already there are
        // overwritten by this run's values.
        sharedOptions.putAll(configFromContext);
        SetupController.sContext = (Context) sharedOptions.get("CONTEXT");
        // Setup is enabled only when the merged "sdk_setup" is TRUE; null or FALSE disables it.
        SetupController.enabled = !ValueUtil.isNotTrue((Boolean) sharedOptions.get("sdk_setup"));
        Boolean acOption = ValueUtil.getBoolean("AC", configFromContext);
        AtomicBoolean setupFlag = SetupStatus.flag;
        boolean hardwareAcceleration;
        // Without an explicit "AC" option, hardware acceleration follows GL_OES_EGL_image_external support.
        detect: {
            if (acOption == null) {
                int utilsState = SetupUtils.state;
                probe: {
                    try {
                        EGL10 egl10 = (EGL10) EGLContext.getEGL();
                        EGLContext currentContext = egl10.eglGetCurrentContext();
                        EGLContext noContext = EGL10.EGL_NO_CONTEXT;
                        String extensions;
                        // With no current EGL context, a temporary display, pbuffer surface and
                        // context are made current just to read the GL strings, then released.
                        // With a context already current, its strings are read directly.
                        if (currentContext == noContext) {
                            EGLDisplay eglGetDisplay = egl10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                            egl10.eglInitialize(eglGetDisplay, null);
                            int[] iArr = {12339, 1, 12352, 4, 12344};
                            int[] iArr2 = new int[1];
                            EGLConfig[] eGLConfigArr = new EGLConfig[1];
                            egl10.eglChooseConfig(eglGetDisplay, iArr, eGLConfigArr, 1, iArr2);
                            // Anything other than exactly one matching config ends the probe, and
                            // acceleration falls to false.
                            if (iArr2[0] != 1) {
                                SetupLog.warn("Utils", "eglChooseConfig failed");
                                break probe;
                            }
                            int[] surfaceAttribs = {12375, 1, 12374, 1, 12344};
                            EGLSurface eglCreatePbufferSurface = egl10.eglCreatePbufferSurface(eglGetDisplay, eGLConfigArr[0], surfaceAttribs);
                            EGLSurface noSurface = EGL10.EGL_NO_SURFACE;
                            // A failed pbuffer surface also ends the probe with false.
                            if (noSurface == eglCreatePbufferSurface) {
                                SetupLog.warn("Utils", "eglCreatePbufferSurface failed");
                                break probe;
                            }
                            int[] contextAttribs = {12440, 2, 12344};
                            EGLContext eglCreateContext = egl10.eglCreateContext(eglGetDisplay, eGLConfigArr[0], noContext, contextAttribs);
                            egl10.eglMakeCurrent(eglGetDisplay, eglCreatePbufferSurface, eglCreatePbufferSurface, eglCreateContext);
                            extensions = GLES10.glGetString(7939);
                            String vendor = GLES10.glGetString(7936);
                            String renderer = GLES10.glGetString(7937);
                            // When both the vendor and renderer strings contain the checked
                            // substrings, acceleration is accepted at once, before the extension
                            // check. The comparison lowercases both strings first.
                            if (vendor != null && (vendor.toLowerCase().contains("google") && renderer != null
                                    && renderer.toLowerCase().contains("emulator"))) {
                                hardwareAcceleration = true;
                                break detect;
                            }
                            egl10.eglMakeCurrent(eglGetDisplay, noSurface, noSurface, noContext);
                            egl10.eglDestroyContext(eglGetDisplay, eglCreateContext);
                            egl10.eglDestroySurface(eglGetDisplay, eglCreatePbufferSurface);
                            egl10.eglTerminate(eglGetDisplay);
                        } else {
                            extensions = GLES10.glGetString(7939);
                        }
                        // Acceleration is true only when the extension string names
                        // GL_OES_EGL_image_external; a null string counts as unsupported.
                        if (extensions != null && extensions.contains("GL_OES_EGL_image_external")) {
                            hardwareAcceleration = true;
                            break detect;
                        }
                        SetupLog.info("Utils", "don't support GL_OES_EGL_image_external");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached after a probe break, a caught exception or a missing extension.
                hardwareAcceleration = false;
            } else {
                // An explicit "AC" option wins, and no GL work is done.
                hardwareAcceleration = acOption;
            }
        }
        SetupController.hardwareAcceleration = hardwareAcceleration;
        // Overrides the controller status only when the merged options hold a policy; otherwise
        // the previous status stays and is reported below.
        Integer startupPolicy = (Integer) sharedOptions.get("startup_policy");
        if (startupPolicy != null) {
            SetupController.status = startupPolicy;
        }
        StatsReporter.markValue(15, String.valueOf(SetupController.status));
        StatsReporter.markDuration(310, System.currentTimeMillis() - currentTimeMillis3);
        SetupLog.info("SetupController", "initSdkSetup sSetupPolicy:" + SetupController.status + ", sUseSdkSetup:" + SetupController.enabled + ", sIsHardwareAccleration:" + SetupController.hardwareAcceleration);
        // A forced system webview starts a SetupWorker(1) directly, with no update check and no
        // core path options.
        if (!ValueUtil.isNotTrue(ValueUtil.getBoolean("SYSTEM_WEBVIEW", this.options))) {
            SetupLog.info("SdkSetupTask", "force to use system webview");
            SetupWorker setupWorker = new SetupWorker(1);
            bindListeners(setupWorker);
            setupWorker.start();
        } else if (ValueUtil.isThickSdk(this.options)) {
            SetupLog.info("SdkSetupTask", "isThickSDK");
            StatsReporter.mark(314);
            String krlDir = (String) this.options.get("ucmKrlDir");
            String soFilePath = (String) this.options.get("soFilePath");
            String resFilePath = (String) this.options.get("resFilePath");
            String zipFile = (String) this.options.get("ucmZipFile");
            // Prefers the kernel directory over the .so path. Example: krlDir empty and soFilePath
            // "/a/lib" give libPath "/a/lib" and identifier "ThickSetupTask_/a/lib".
            String libPath = ValueUtil.isEmpty(krlDir) ? soFilePath : krlDir;
            SetupArgs setupTask;
            if (ContextUtil.hasPreparedCore(this.context, this.options)) {
                String corePath = ContextUtil.preparedCore.corePath;
                StatsReporter.mark(509);
                setupTask = getThickTask();
                // Keyed by the prepared core's path; configureTask clears the path options, so the
                // task relies on the preparedCore attached below.
                configureTask(setupTask, corePath);
                StatsReporter.mark(510);
                setupTask.preparedCore = ContextUtil.preparedCore;
                StatsReporter.markValue(500, "1");
            } else if (!ValueUtil.isEmpty(libPath)) {
                setupTask = new SetupTask2();
                configureTask(setupTask, "ThickSetupTask_" + libPath);
                // Path options are set after configureTask because it clears all seven of them;
                // reversing the order would erase them.
                setupTask.setOption(soFilePath, "soFilePath");
                setupTask.setOption(resFilePath, "resFilePath");
                setupTask.setOption(krlDir, "ucmKrlDir");
            } else if (!ValueUtil.isEmpty(zipFile)) {
                SetupWorker setupWorker2 = new SetupWorker(0);
                configureTask(setupWorker2, zipFile);
                setupWorker2.setOption(zipFile, "ucmZipFile");
                // With "first_use_sw" true, the unzip worker is kept in firstUseUnzipTask and a
                // system-webview worker starts instead.
                if (ValueUtil.isTrue((Boolean) this.options.get("first_use_sw"))) {
                    SetupLog.info("SdkSetupTask", "first use system webview for unzip in thick");
                    this.firstUseUnzipTask = setupWorker2;
                    setupTask = new SetupWorker(1);
                    bindListeners(setupTask);
                } else {
                    setupTask = setupWorker2;
                }
            } else {
                setupTask = null;
            }
            // An update task may replace the chosen one; passing true means an update is used only
            // when the updates directory holds an entry named by the URL hash.
            if (ContextUtil.shouldCheckUpdate(this.context, this.options)) {
                UpdateTask prepareUpdateTask = prepareUpdateTask(setupTask, true);
                if (prepareUpdateTask != null) {
                    setupTask = prepareUpdateTask;
                }
            }
            StatsReporter.mark(315);
            if (setupTask != null) {
                StatsReporter.mark(291);
                setupTask.start();
            } else {
                // No local task and no update check started means no way to load a core, so error
                // 3017 is raised.
                if (this.updateTask == null) {
                    throw new UCSetupException(3017, "At least 1 of OPTION_SO_FILE_PATH |OPTION_UCM_KRL_DIR |OPTION_UCM_UPD_URL  should be given.");
                }
                StatsReporter.mark(291);
                // Empty identifier: configureTask binds listeners and clears paths but registers
                // no start, die or crash callbacks.
                SetupTask2 setupTask22 = new SetupTask2();
                configureTask(setupTask22, "");
                setupTask22.start();
            }
            LoadResult loadResult = SetupState.loadResult;
            SetupLog.debug("SDKFactory", "setCoreInfo Thick SDK");
        } else {
            // Dex-mode choice, in order: prepared core, dex file, zip file, lib directory, kernel
            // directory, config file, else no task.
            StatsReporter.mark(288);
            StatsReporter.mark(141);
            StatRecorder.statRecord("csc_ndft");
            String dexFilePath = (String) this.options.get("dexFilePath");
            SetupArgs setupTask;
            if (ContextUtil.hasPreparedCore(this.context, this.options)) {
                setupTask = new DexSetupTask();
                // Attaches the prepared core and keys the task by the second element of its dex
                // path pair.
                configureTask(setupTask, (String) (setupTask.preparedCore = ContextUtil.preparedCore).dexPaths.second);
                StatsReporter.markValue(500, "1");
            } else if (!ValueUtil.isEmpty(dexFilePath)) {
                DexSetupTask dexSetupTask = new DexSetupTask();
                configureTask(dexSetupTask, dexFilePath);
                // Set after configureTask, which clears these keys; the .so and resource paths are
                // copied from this task's options.
                dexSetupTask.setOption(dexFilePath, "dexFilePath");
                dexSetupTask.setOption(this.options.get("soFilePath"), "soFilePath");
                dexSetupTask.setOption(this.options.get("resFilePath"), "resFilePath");
                setupTask = dexSetupTask;
            } else {
                String zipFile = (String) this.options.get("ucmZipFile");
                if (!ValueUtil.isEmpty(zipFile)) {
                    SetupWorker setupWorker3 = new SetupWorker(0);
                    setupTask = setupWorker3;
                    configureTask(setupTask, zipFile);
                    // Zip path set after configuration; the first_use_sw swap below works as in
                    // the thick branch.
                    setupTask.setOption(zipFile, "ucmZipFile");
                    if (ValueUtil.isTrue((Boolean) this.options.get("first_use_sw"))) {
                        SetupLog.info("SdkSetupTask", "first use system webview for unzip");
                        this.firstUseUnzipTask = setupWorker3;
                        setupTask = new SetupWorker(1);
                        bindListeners(setupTask);
                    }
                } else {
                    String libDir = (String) this.options.get("ucmLibDir");
                    if (!ValueUtil.isEmpty(libDir)) {
                        this.options.get("forbid_repair");
                        setupTask = new DexSetupTask();
                        configureTask(setupTask, libDir);
                        setupTask.setOption(libDir, "ucmLibDir");
                    } else {
                        String krlDir = (String) this.options.get("ucmKrlDir");
                        if (!ValueUtil.isEmpty(krlDir)) {
                            setupTask = new DexSetupTask();
                            configureTask(setupTask, krlDir);
                            setupTask.setOption(krlDir, "ucmKrlDir");
                        } else {
                            String cfgFile = (String) this.options.get("ucmCfgFile");
                            if (!ValueUtil.isEmpty(cfgFile)) {
                                setupTask = new DexSetupTask();
                                configureTask(setupTask, cfgFile);
                                setupTask.setOption(cfgFile, "ucmCfgFile");
                            } else {
                                setupTask = null;
                            }
                        }
                    }
                }
            }
            if (ContextUtil.shouldCheckUpdate(this.context, this.options)) {
                // "skip_old_extra_kernel" decides whether the update directory must hold an entry
                // named by the URL hash.
                UpdateTask prepareUpdateTask2 = prepareUpdateTask(setupTask, ValueUtil.isTrue((Boolean) this.options.get("skip_old_extra_kernel")));
                if (prepareUpdateTask2 != null) {
                    setupTask = prepareUpdateTask2;
                }
            }
            StatsReporter.mark(142);
            ShareCoreSetupTask shareCoreTask;
            if ("sc_lshco".equals(null)) {
                StatRecorder.statRecord("csc_nsct");
                shareCoreTask = new ShareCoreSetupTask();
                configureTask(shareCoreTask, "ShareCoreSdcardSetupTask");
                shareCoreTask.setOption(Boolean.TRUE, "scst_flag");
            } else {
                shareCoreTask = null;
            }
            SetupLog.debug("SdkSetupTask", "mUpdateTask: " + this.updateTask + " shareCoreTask: " + shareCoreTask);
            StatsReporter.mark(289);
            // When a primary task, an update check and a share-core task all exist, the share-core
            // task is pushed onto pendingTasks before the primary task starts.
            if (setupTask != null) {
                if (this.updateTask != null && shareCoreTask != null) {
                    scheduleShareCoreTask(shareCoreTask);
                    pendingTasks.push(shareCoreTask);
                }
                StatsReporter.mark(290);
                setupTask.start();
            } else if (this.updateTask != null) {
                StatsReporter.mark(290);
                DexSetupTask dexSetupTask2 = new DexSetupTask();
                configureTask(dexSetupTask2, "");
                dexSetupTask2.start();
            } else {
                // With no primary task, no update check and no share-core task, error 3017 is
                // raised.
                if (shareCoreTask == null) {
                    throw new UCSetupException(3017, "At least 1 of OPTION_DEX_FILE_PATH|OPTION_UCM_LIB_DIR|OPTION_UCM_KRL_DIR|OPTION_UCM_CFG_FILE|OPTION_UCM_UPD_URL and CD_KEY_SHARE_CORE_CLIENT_LOAD_POLICY should be given.");
                }
                scheduleShareCoreTask(shareCoreTask);
                StatsReporter.mark(290);
                shareCoreTask.start();
            }
        }
        StatsReporter.mark(6);
    }

    /**
     * Starts an update check whenever "ucmUpdUrl" is non-empty, which also sets updateTask. A
     * replacement task is returned only when the "updates" directory has entries, and, with z
     * true, one entry named hashOf(url). Otherwise null. A non-null setupTask is pushed onto
     * pendingTasks before the replacement is built.
     */
    public final UpdateTask prepareUpdateTask(SetupArgs setupTask, boolean z) {
        String str = "SdkSetupTask";
        String str2 = (String) this.options.get("ucmUpdUrl");
        if (!ValueUtil.isEmpty(str2)) {
            startUpdateCheck((String) this.options.get("ucmUpdUrl"), null);
            try {
                File file = ValueUtil.getDir(this.context, "updates");
                // File.list() returns null for a missing or unreadable directory; the resulting
                // exception is caught below and null is returned.
                if (file.list().length > 0) {
                    if (z) {
                        String hash = ApkInstaller.hashOf(str2);
                        String[] list = file.list();
                        SetupLog.debug(str, "hashcode: " + hash + " list: " + list);
                        int length = list.length;
                        int i = 0;
                        // Linear search for an entry equal to the URL hash; no match returns null,
                        // and the given task is not pushed.
                        while (true) {
                            if (i >= length) {
                                return null;
                            }
                            if (list[i].equals(hash)) {
                                break;
                            }
                            i++;
                        }
                    }
                    StatRecorder.statRecord("csc_nupt");
                    if (setupTask != null) {
                        pendingTasks.push(setupTask);
                    }
                    String absolutePath = file.getAbsolutePath();
                    // The updates root is used only when z is false and it holds a single entry.
                    // Example: one entry gives the root path; two entries give updates/<hash of
                    // url>.
                    if (z || file.list().length > 1) {
                        absolutePath = new File(file, ApkInstaller.hashOf(str2)).getAbsolutePath();
                    }
                    // Thick mode gets a SetupTask2, otherwise a DexSetupTask; both load from the
                    // chosen directory as a kernel dir.
                    UpdateTask setupTask2 = ValueUtil.isThickMode() ? new SetupTask2() : new DexSetupTask();
                    configureTask(setupTask2, absolutePath);
                    setupTask2.setOption(Boolean.TRUE, "chkDecFinish");
                    setupTask2.setOption(absolutePath, "ucmKrlDir");
                    return setupTask2;
                }
            } catch (Exception e) {
                SetupLog.debug(str, "UCMPackageInfo.getUpdateRoot exception: " + e);
            }
        }
        return null;
    }

    /**
     * Records the share-core stat; the task itself is not changed here.
     */
    public final void scheduleShareCoreTask(ShareCoreSetupTask shareCoreSetupTask) {
        StatRecorder.statRecord("csc_ftt");
        String[] strArr = ValueUtil.entries;
    }

    /**
     * Binds listeners and clears the seven core path options, so paths in the shared options do
     * not carry over; callers set the one they need afterwards. A non-empty identifier also names
     * the task and attaches start and die callbacks from the InstanceCache entry for that
     * identifier. The crash callbacks are set as well: none and seen cleared, repeat sent to
     * crashRepeatHandler.
     */
    public final void configureTask(SetupArgs setupTask, String identifier) {
        bindListeners(setupTask);
        setupTask.setOption(null, "dexFilePath");
        setupTask.setOption(null, "soFilePath");
        setupTask.setOption(null, "resFilePath");
        setupTask.setOption(null, "ucmZipFile");
        setupTask.setOption(null, "ucmLibDir");
        setupTask.setOption(null, "ucmKrlDir");
        setupTask.setOption(null, "ucmCfgFile");
        if (!ValueUtil.isEmpty(identifier)) {
            Context context = getContext();
            SetupEntry setupEntry;
            if (ValueUtil.isEmpty(identifier)) {
                setupEntry = null;
            } else {
                setupTask.identifier = identifier;
                setupEntry = InstanceCache.getOrCreate(setupTask, context, identifier);
            }
            setupTask.setCallback("start", setupEntry.startCallback);
            setupTask.setCallback("die", setupEntry.dieCallback);
            setupTask.setCallback("crash_none", null);
            setupTask.setCallback("crash_seen", null);
            setupTask.setCallback("crash_repeat", this.crashRepeatHandler);
        }
    }

    /**
     * Builds the update-check task and stores it in updateTask; this method does not start it. It
     * is parented to the root task rather than to this instance and shares this task's options,
     * with the zip options cleared.
     */
    public final void startUpdateCheck(String str, InitCallable initCallable) {
        UpdateCheckTask updateCheckTask = new UpdateCheckTask();
        updateCheckTask.parent = SetupTask.getRoot();
        updateCheckTask.setOptions(this.options);
        updateCheckTask.setOption(null, "ucmZipDir");
        updateCheckTask.setOption(null, "ucmZipFile");
        updateCheckTask.setOption(Boolean.TRUE, "sdk_setup");
        updateCheckTask.setOption(Boolean.TRUE, "chkMultiCore");
        TaskObserver observer = this.statListener;
        // Falls back to a new observer when run has not yet created statListener.
        updateCheckTask.setCallback("stat", observer == null ? new TaskObserver(3, this) : observer);
        updateCheckTask.setCallback("switch", this.switchListener);
        updateCheckTask.setCallback("downloadException", new CallbackAdapter(this, 1));
        // The delete-file callback is built with the update URL.
        updateCheckTask.setCallback("downloadFileDelete", new TaskCallback(this, str));
        updateCheckTask.setCallback("updateProgress", new CallbackAdapter(this, 0));
        this.updateTask = updateCheckTask;
        if (initCallable != null) {
            // The download checker is attached only when one is given; prepareUpdateTask passes
            // null.
            updateCheckTask.setOption(initCallable, "dlChecker");
        }
        // The URL option is overwritten only when non-empty.
        if (!ValueUtil.isEmpty(str)) {
            this.updateTask.setOption(str, "ucmUpdUrl");
        }
        if ("sc_lshco".equals(null)) {
            this.updateTask.setCallback("shareCoreEvt", this.shareCoreListener);
        }
    }

    /**
     * Stores the load info on the instance and in static SetupTask.currentLoadInfo, which
     * reportCoreInfo reads, and sets the global load type from its coordinate. A stat is recorded
     * for each of the valid and shareCoreOk flags that is set.
     */
    public static void initLoadUcm(UcSetupTask ucSetupTask, AnchorInfo setupInfo) {
        ucSetupTask.loadInfo = setupInfo;
        SetupTask.currentLoadInfo = setupInfo;
        SetupState.loadType = setupInfo.coordinate;
        SetupLog.debug("SdkSetupTask", "initLoadUcm sLoadType: " + SetupState.loadType + ", isShareCore:" + setupInfo.valid);
        if (setupInfo.valid) {
            StatRecorder.statRecord("csc_sdss");
        }
        if (setupInfo.shareCoreOk) {
            StatRecorder.statRecord("csc_okss");
        }
    }
}
