/*
 * Static helpers for the network layer. They find the application Context by reflection, cache
 * SharedPreferences, copy stored switch values into NetworkSwitches, pick and reflectively build
 * an mtop init task, parse an MtopResponse's JSON body and install log-level settings. State lives
 * in public static fields shared by every caller. initAppContext fills appContext once, and the
 * first getCoreConfigPrefs call with a non-null Context fills coreConfigPrefs. The put/get/remove
 * helpers act only on defaultPrefs. loadSwitchConfig reads through getCoreConfigPrefs,
 * getMtopInitTask builds through createInitTask, and many helpers swallow exceptions and return a
 * default or null.
 */
package network.config;

import log.AppLogger;

import runtime.AppInfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.U0_2;

import app.dispatch.LogSettings;

import com.alibaba.fastjson.JSON;
import com.taobao.orange.y_2;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.domain.BaseOutDo;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.global.init.IExtendMtopInitTask;

import org.android.spdy.spduLog;

import switches.NetworkSwitches;

public abstract class NetworkCoreUtil {
    /**
     * Cleared by probeDiagnosisCenter on its first run, after which later calls skip the probe
     * unless something sets it back to true.
     */
    public static boolean diagnosisEnabled = true;
    /**
     * Backing store for the put/get/remove helpers; while it is null, writes do nothing and reads
     * return the caller's default.
     */
    public static SharedPreferences defaultPrefs;
    public static Context fallbackContext;
    public static SharedPreferences coreConfigPrefs;
    /**
     * Volatile so the unsynchronized null check in initAppContext sees a Context published by
     * another thread.
     */
    public static volatile Context appContext;

    public static int initState = 0;

    public static void probeDiagnosisCenter() {
        if (diagnosisEnabled) {
            synchronized (NetworkCoreUtil.class) {
                try {
                    // Every outcome throws inside the try. A null instance first calls
                    // initAppContext and then throws NullPointerException, and anything else
                    // throws ClassCastException. A missing class throws too.
                    Class<?> cls = Class.forName("com.network.diagnosis.NetworkDiagnosisCenter");
                    Constructor<?> ctor = cls.getDeclaredConstructor(new Class[0]);
                    ctor.setAccessible(true);
                    if (ctor.newInstance(new Object[0]) == null) {
                        initAppContext();
                        throw null;
                    }
                    throw new ClassCastException();
                } catch (Throwable th) {
                    // every path ends up here, so the probe switches itself off
                    diagnosisEnabled = false;
                }
            }
        }
    }

    public static String getRemoteConfig(String key) {
        try {
            // A ClassCastException from a non-String value is also caught, so the caller gets null
            // rather than an exception.
            return (String) y_2.s.e("tnet4Android_sdk", key, null);
        } catch (Exception e) {
            spduLog.Tloge("tnetsdk.RemoteConfigImp", null, "can not get config");
            return null;
        }
    }

    public static void initAppContext() {
        if (appContext == null) {
            synchronized (NetworkCoreUtil.class) {
                // Second check under the lock, so two threads racing past the first check resolve
                // the Context only once.
                if (appContext != null) {
                    return;
                }
                try {
                    Class<?> atClass = Class.forName("android.app.ActivityThread");
                    Object currentAt = atClass.getMethod("currentActivityThread", new Class[0]).invoke(atClass, new Object[0]);
                    // Resolves the Application through
                    // ActivityThread.currentActivityThread().getApplication().
                    appContext = (Context) currentAt.getClass().getMethod("getApplication", new Class[0]).invoke(currentAt, new Object[0]);
                } catch (Exception e) {
                    // On failure appContext stays null, so the next call tries the lookup again.
                    e.printStackTrace();
                }
            }
        }
    }

    public static SharedPreferences getCoreConfigPrefs(Context ctx) {
        // Cached after the first non-null Context. Later Context arguments are ignored, and a call
        // with null before that returns null.
        if (coreConfigPrefs == null && ctx != null) {
            coreConfigPrefs = ctx.getSharedPreferences("network_core_init_config", 0);
        }
        return coreConfigPrefs;
    }


    public static Drawable loadDrawable(Context context, int i) {
        return U0_2.b().c(context, i);
    }

    public static IExtendMtopInitTask getMtopInitTask(int i, String str) {
        String simpleName;
        if (str == null) {
            return null;
        }
        // Name matching is case-sensitive, and a null name returns null without looking at i.
        switch (str) {
            case "SSR":
                simpleName = "mtopsdk.ssrcore.SsrMtopInitTask";
                break;
            case "CUTE":
                simpleName = "qmtopsdk.mtop.global.init.QMtopInitTask";
                break;
            case "OPEN":
                simpleName = "mtopsdk.mtop.global.init.OpenMtopInitTask";
                break;
            case "INNER":
                simpleName = "mtopsdk.mtop.global.init.InnerMtopInitTask";
                break;
            case "PRODUCT":
                simpleName = "mtopsdk.mtop.global.init.ProductMtopInitTask";
                break;
            default:
                // unknown name: fall back to the numeric type
                if (i == 0) {
                    simpleName = "mtopsdk.mtop.global.init.InnerMtopInitTask";
                } else if (1 == i) {
                    simpleName = "mtopsdk.mtop.global.init.OpenMtopInitTask";
                } else if (2 == i) {
                    simpleName = "mtopsdk.mtop.global.init.ProductMtopInitTask";
                } else if (3 == i) {
                    simpleName = "qmtopsdk.mtop.global.init.QMtopInitTask";
                } else if (4 == i) {
                    simpleName = "mtopsdk.ssrcore.SsrMtopInitTask";
                } else {
                    simpleName = "mtopsdk.mtop.global.init.InnerMtopInitTask";
                }
                break;
        }
        // Can still return null if the chosen class cannot be loaded or built.
        return createInitTask(simpleName);
    }

    public static void putStringConfig(String str, String str2) {
        try {
            if (defaultPrefs != null) {
                // apply() writes to disk asynchronously, so a failure there is not reported back
                // to the caller.
                defaultPrefs.edit().putString(str, str2).apply();
            }
        } catch (Exception unused) {
        }
    }

    public static void putBooleanConfig(String str, boolean z) {
        try {
            if (defaultPrefs != null) {
                defaultPrefs.edit().putBoolean(str, z).apply();
            }
        } catch (Exception unused) {
        }
    }

    public static void putLongConfig(String str, Long l) {
        try {
            if (defaultPrefs != null) {
                // A null Long throws NullPointerException here, which is swallowed, so nothing is
                // stored.
                defaultPrefs.edit().putLong(str, l.longValue()).apply();
            }
        } catch (Exception unused) {
        }
    }

    public static String getStringConfig(String str, String str2) {
        String string;
        try {
            if (defaultPrefs != null) {
                // Android's getString throws ClassCastException when the key holds another type,
                // and this returns str2.
                string = defaultPrefs.getString(str, str2);
                return string;
            }
        } catch (Exception unused) {
        }
        return str2;
    }

    public static boolean getBooleanConfig(String str, boolean z) {
        boolean z2;
        try {
            if (defaultPrefs != null) {
                z2 = defaultPrefs.getBoolean(str, z);
                return z2;
            }
        } catch (Exception unused) {
        }
        return z;
    }

    public static void removeConfig(String str) {
        try {
            // Reads the field once, so the value checked against null is the same one used.
            SharedPreferences sharedPreferences = defaultPrefs;
            if (sharedPreferences != null) {
                sharedPreferences.edit().remove(str).apply();
            }
        } catch (Exception unused) {
        }
    }

    public static void loadSwitchConfig(Context context) {
        try {
            SharedPreferences sp = getCoreConfigPrefs(context);
            if (sp == null) {
                // Without prefs every switch keeps its current value.
                spduLog.Tloge("tnetsdk.RemoteConfigImp", null, "init core config, sp is null");
                return;
            }
            // reading the field makes sure the switch class is initialised
            ArrayList backupIpConfigList = NetworkSwitches.backupIpConfigList;
            // This switch is read only when the app's package name matches the hard-coded one.
            if ("com.taobao.taobao".equals(AppInfo.getPackageName())) {
                NetworkSwitches.cdnPublicKeyToPlain = sp.getBoolean("cdn_pubkey_to_plain_enable", true);
                spduLog.Tloge("tnetsdk.SwitchConfig", null, "CDNPublicKeyToPlain=" + NetworkSwitches.cdnPublicKeyToPlain);
            }
            NetworkSwitches.quicSoPluginLoadEnable = sp.getBoolean("quic_so_plugin_load_enable", true);
            NetworkSwitches.quic0rttRateOptEnable = sp.getBoolean("quic_0rtt_rate_opt_enable", true);
            // A missing key yields 0, which is still passed to the setter.
            long protocolFeatureConfigDisable = sp.getLong("protocol_feature_disable_config", 0L);
            NetworkSwitches.setProtocolFeatureDisableConfig(protocolFeatureConfigDisable);
            NetworkSwitches.mergeBranchColdEnable = sp.getBoolean("merge_branch_cold_enable", false);
            spduLog.Tloge("tnetsdk.SwitchConfig", null, "[setMergeBranchColdEnable] enable=" + NetworkSwitches.mergeBranchColdEnable);
        } catch (Exception e) {
        }
    }

    public static BaseOutDo parseOutDo(MtopResponse mtopResponse, Class<?> cls) {
        BaseOutDo baseOutDo;
        if (cls == null || mtopResponse == null) {
            TBSdkLog.e("mtopsdk.MtopConvert", "outClass is null or response is null");
            return null;
        }
        String jsonStr = null;
        byte[] data = mtopResponse.getBytedata();
        baseOutDo = null;
        // Null or zero-length bodies are logged and give null without attempting a parse.
        if (data != null && data.length != 0) {
            try {
                jsonStr = new String(data, "UTF-8");
                // If cls is not a BaseOutDo type, the cast fails, is caught below, and null is
                // returned.
                baseOutDo = (BaseOutDo) JSON.parseObject(jsonStr, cls);
            } catch (Throwable e) {
                TBSdkLog.e("mtopsdk.MtopConvert", "[jsonToOutputDO]invoke JSON.parseObject error ---Class=" + cls.getName(), e);
            }
        } else {
            TBSdkLog.e("mtopsdk.MtopConvert", "[jsonToOutputDO]outClass is null or jsonData is blank");
        }
        return baseOutDo;
    }

    public static IExtendMtopInitTask createInitTask(String str) {
        try {
            Class<?> proxyClazz = Class.forName(str);
            // Only a no-argument constructor is accepted, and setAccessible lets a non-public one
            // be used.
            Constructor<?> con = proxyClazz.getDeclaredConstructor(new Class[0]);
            con.setAccessible(true);
            return (IExtendMtopInitTask) con.newInstance(new Object[0]);
        } catch (Throwable th) {
            TBSdkLog.e("mtopsdk.MtopInitTaskFactory", "reflect IMtopInitTask instance error.clazzName=" + str);
            return null;
        }
    }

    public static void initLogLevelMap() {
        // A new settings object replaces whatever AppLogger held before, so earlier level maps or
        // enabled flags are discarded.
        LogSettings settings = new LogSettings();
        settings.enabled = false;
        HashMap<String, Integer> hashMap = new HashMap<>();
        settings.levelMap = hashMap;
        // Levels descend from V at 5 to L at 0, so W maps to 2.
        hashMap.put("V", 5);
        hashMap.put("D", 4);
        hashMap.put("I", 3);
        hashMap.put("W", 2);
        hashMap.put("E", 1);
        hashMap.put("L", 0);
        AppLogger.logSettings = settings;
    }
}
