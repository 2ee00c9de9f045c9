/*
 * Wraps a single object, mValue, whose type depends on which constructor or factory made the
 * instance, and every method casts mValue to the type it needs, so an instance works only through
 * the methods that match what it holds. The largest path is buildParams: it reads the mtop call
 * context, fills a parameter map, optionally signs it through UnifiedSigner, and records build and
 * sign timings on the call's MtopCache. Other methods do typed reads of a JSONObject, keep
 * listeners per class in a HashMap, find or add KeyPairEntry items in a list, schedule a request
 * timeout, forward list adapter notifications, close or prepare menu panels, filter requests by
 * referer and handle the end of a dictation round. buildParams itself replaces mValue with the
 * mtop settings before using them.
 */
package app.ime.bridge;

import attach.EasyMemoFragmentBase;
import app.attach.MenuBuilder;
import attach.RequestSigner;

import callback.BridgeHandler;

import click.ControlClickListener2;

import app.args.AppInfo;

import config.MtopSettings;
import config.SwitchSettings;

import app.core.TimeFormatter;

import entry.KeyPairEntry;

import event.EventDispatcher;

import executor.Schedulers;

import filter.ControlClickListener;
import filter.RefererFilter;

import history.CompositeListener;
import history.HistoryDetailClickListener;

import app.input.CacheEntry;

import app.ui.lists.DictationRecord;
import app.ui.lists.HotWordAdapter;

import net.RequestContext;

import network.config.NetworkCoreUtil;

import panel.PanelState;
import panel.WindowDelegate;

import mtop.request.MtopCallContext;

import recycler.BubbleListener;
import recycler.CancelDeleteTask;
import recycler.ListLayoutManager;
import recycler.RecyclerLayoutParams;

import app.request.NetworkRequestTask;
import app.request.RequestTaskRunnable;

import app.selection.ViewBinder;

import sign.SignPolicy;

import signer.UnifiedSigner;

import stat.MtopCache;
import stat.TraceUtils;

import state.StateStore;

import task.SubmitRunnable;

import text.StringBuilders;

import update.UpdatePolicyHelper;

import wifi.WifiInfoHolder;

import android.content.Context;
import android.taobao.windvane.jsbridge.m_2;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.emoji2.text.l_2;
import androidx.emoji2.text.s;

import anet.channel.statist.RequestStatistic;

import com.ali.user.mobile.model.CommonCallback;
import com.alibaba.fastjson.JSON;
import com.alibaba.wireless.security.open.SecException;
import com.taobao.tao.remotebusiness.MtopBusiness;
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService;
import com.velriria.funaudio.cosyvoice.HotwordManager;
import com.velriria.funaudio.cosyvoice.VoiceInputManager;
import com.velriria.funaudio.cosyvoice.CompletedStateRunnable;
import com.velriria.funaudio.cosyvoice.AutoHotwordResultHandler;
import com.velriria.funaudio.cosyvoice.tools.Logger;
import com.velriria.funaudio.cosyvoice.ui.fragments.InputMethodHistoryFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import mtopsdk.common.util.RemoteConfig;
import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.common.MtopNetworkProp;
import mtopsdk.mtop.domain.ApiTypeEnum;
import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.intf.Mtop;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class implements many unrelated callback interfaces, but each one only works when mValue
 * holds the object its method casts to; any other payload makes that method throw
 * ClassCastException.
 */
public final class BridgeRequest implements BridgeHandler, CommonCallback, l_2, ControlClickListener, ControlClickListener2, BubbleListener, CancelDeleteTask, EasyMemoFragmentBase {
    /**
     * Created on the first getCachedInstance call, holding an ArrayList with initial capacity 3,
     * and returned by every later call.
     */
    public static BridgeRequest sCachedList;
    public static volatile BridgeRequest sInstance;
    /**
     * The payload whose runtime type decides which methods can be used; buildParams overwrites it
     * with the mtop settings.
     */
    public Object mValue;

    public BridgeRequest() {
    }

    public BridgeRequest(Object obj) {
        this.mValue = obj;
    }

    /**
     * Requires mValue to be a NetworkRequestTask. The time is taken before the statistic is
     * inspected, and the nested checks only read and dereference the statistic, so the result is
     * always that entry time.
     */
    public static long markStatisticTime(BridgeRequest bridgeRequest) {
        long jCurrentTimeMillis = System.currentTimeMillis();
        String str = ((NetworkRequestTask) bridgeRequest.mValue).context.statistic.a3;
        if (str != null && !str.isEmpty()) {
            RequestStatistic requestStatistic = ((NetworkRequestTask) bridgeRequest.mValue).context.statistic;
            if (requestStatistic.b3 != -1) {
                // Lower-casing uses the default locale, so the substring tests depend on the
                // device locale.
                if (requestStatistic.a3.toLowerCase().contains("security")) {
                    ((NetworkRequestTask) bridgeRequest.mValue).context.statistic.getClass();
                }
                if (((NetworkRequestTask) bridgeRequest.mValue).context.statistic.a3.toLowerCase().contains("aliprivacyext")) {
                    ((NetworkRequestTask) bridgeRequest.mValue).context.statistic.getClass();
                }
            }
        }
        return jCurrentTimeMillis;
    }

    /**
     * Only checks that the required child view exists under view; when it is missing the error
     * names that child's resource. The root itself becomes the payload and must be a LinearLayout.
     */
    public static BridgeRequest bind(View view) {
        if (((TextView) ViewBinder.findChildViewById(view, 2131297448)) == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(2131297448)));
        }
        return new BridgeRequest((LinearLayout) view);
    }

    /**
     * Lazily creates the shared list-backed instance; later calls return the same object.
     */
    public static BridgeRequest getCachedInstance() {
        if (sCachedList == null) {
            BridgeRequest bridgeRequest = new BridgeRequest();
            bridgeRequest.mValue = new ArrayList(3);
            sCachedList = bridgeRequest;
        }
        return sCachedList;
    }

    /**
     * Wraps CollectionItemInfo.obtain with row index i, row span i2, column index i3, column span
     * i4, heading false and selected z.
     */
    public static BridgeRequest obtainCollectionItem(boolean z, int i, int i2, int i3, int i4) {
        return new BridgeRequest(AccessibilityNodeInfo.CollectionItemInfo.obtain(i, i2, i3, i4, false, z));
    }

    /**
     * Requires mValue to be a JSONObject. A missing key or a JSON null raises the
     * invalid-parameter error. Otherwise optBoolean decides the value, so a non-boolean value such
     * as 5 reads as false instead of failing. Any throwable, checked or not, leaves through
     * rethrowUnchecked.
     */
    public boolean getBoolean(String str) {
        try {
            JSONObject jSONObject = (JSONObject) this.mValue;
            Boolean boolValueOf = null;
            if (jSONObject.has(str)) {
                JSONObject jSONObject2 = (JSONObject) this.mValue;
                if (!jSONObject2.isNull(str)) {
                    boolValueOf = Boolean.valueOf(jSONObject2.optBoolean(str));
                }
            }
            if (boolValueOf != null) {
                return boolValueOf.booleanValue();
            }
            throw AppInfo.invalidParam("`" + str + "` must be a boolean");
        } catch (Throwable th) {
            // rethrowUnchecked throws th itself, so this throw statement is never reached; it only
            // satisfies the compiler.
            throw rethrowUnchecked(th);
        }
    }

    /**
     * Relies on getString, so a non-string value is accepted in its string form: {"k":3} yields
     * "3". A missing key, a JSON null or {"k":""} all throw "`k` must be a non-empty string".
     */
    public String getNonEmptyString(String str) {
        try {
            String string = getString(str);
            String string2 = null;
            if (string != null) {
                if (string.length() <= 0) {
                    string = null;
                }
                if (string != null) {
                    string2 = string;
                }
            }
            if (string2 != null) {
                return string2;
            }
            throw AppInfo.invalidParam("`" + str + "` must be a non-empty string");
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    /**
     * Replaces any listener already stored for cls; addInstance keeps the old one instead.
     */
    public void register(Class cls, HistoryDetailClickListener historyDetailClickListener) {
        ((HashMap) this.mValue).put(cls, historyDetailClickListener);
    }

    /**
     * Returns null for a missing key or a JSON null. Any other value goes through optString, which
     * gives its string form.
     */
    public String getString(String str) {
        JSONObject jSONObject = (JSONObject) this.mValue;
        if (jSONObject.has(str)) {
            JSONObject jSONObject2 = (JSONObject) this.mValue;
            if (!jSONObject2.isNull(str)) {
                return jSONObject2.optString(str);
            }
        }
        return null;
    }

    /**
     * Does nothing when no UpdatePolicyHelper is held. Otherwise the entry is wrapped with this
     * instance in a SubmitRunnable and run on the helper's executor.
     */
    public void submitTask(CacheEntry cacheEntry) {
        UpdatePolicyHelper updatePolicyHelper = (UpdatePolicyHelper) this.mValue;
        if (updatePolicyHelper != null) {
            SubmitRunnable submitRunnable = new SubmitRunnable(this, cacheEntry, 1);
            updatePolicyHelper.executor.submit(submitRunnable);
        }
    }

    @Override
    public Object a() {
        return this;
    }

    /**
     * Requires mValue to be a d_2. The failure code and message are set on a new m_2, which is
     * passed to its d method.
     */
    @Override // com.ali.user.mobile.model.CommonCallback
    public void onFail(int i, String str) {
        m_2 result = new m_2();
        result.a(i, "code");
        result.b("msg", str);
        ((android.taobao.windvane.jsbridge.d_2) this.mValue).d(result);
    }

    @Override // com.ali.user.mobile.model.CommonCallback
    public void onSuccess() {
        ((android.taobao.windvane.jsbridge.d_2) this.mValue).g();
    }

    /**
     * Stacks listeners per class. The first listener is stored as is. A second wraps the new and
     * existing ones in a CompositeListener. Any later one is inserted at index 0 of that
     * composite's list, ahead of those already there.
     */
    public void addInstance(Class cls, HistoryDetailClickListener historyDetailClickListener) {
        HashMap map = (HashMap) this.mValue;
        HistoryDetailClickListener historyDetailClickListener2 = (HistoryDetailClickListener) map.get(cls);
        if (historyDetailClickListener2 == null) {
            map.put(cls, historyDetailClickListener);
            return;
        }
        if (historyDetailClickListener2 instanceof CompositeListener) {
            ((CompositeListener) historyDetailClickListener2).listeners.add(0, historyDetailClickListener);
            return;
        }
        CompositeListener compositeListener = new CompositeListener(historyDetailClickListener, historyDetailClickListener2);
        map.put(cls, compositeListener);
    }

    /**
     * Returns null before adding anything when the mtop settings have no signer and SignPolicy
     * does not allow skipping the sign. Otherwise it returns the filled map, including when
     * signing fails.
     */
    public HashMap buildParams(MtopCallContext mtopCallContext) {
        MtopCache mtopCache = mtopCallContext.handler;
        mtopCache.getClass();
        // Start of the build window; buildParamsTime at the end is measured from here.
        long jE = MtopCache.now();
        mtopCache.buildStartTime = jE;
        Mtop mtop = mtopCallContext.mtop;
        MtopSettings mtopSettings = mtop.d;
        // Every later read of ((MtopSettings) this.mValue) in this method depends on this
        // assignment.
        this.mValue = mtopSettings;
        RequestSigner requestSigner = mtopSettings.sign;
        if (requestSigner == null && !SignPolicy.shouldSkipSign(mtopCallContext)) {
            TBSdkLog.e("mtopsdk.InnerProtocolParamBuilderImpl", mtopCallContext.url, "ISign of mtopConfig in mtopInstance is null");
            return null;
        }
        MtopRequest mtopRequest = mtopCallContext.request;
        MtopNetworkProp mtopNetworkProp = mtopCallContext.networkProp;
        HashMap map = new HashMap(64);
        map.put("utdid", StateStore.getValue(null, "utdid"));
        // An explicit uid on the network prop wins; otherwise the mtop instance looks one up by X.
        String strI = StringUtils.isNotBlank(mtopNetworkProp.W) ? mtopNetworkProp.W : mtop.i(mtopNetworkProp.X);
        map.put("uid", strI);
        if (TraceUtils.isLowBuyer()) {
            map.put("x-lowbuyer", "1");
        }
        if (StringUtils.isNotBlank(mtopNetworkProp.V)) {
            map.put("reqbiz-ext", mtopNetworkProp.V);
        }
        // With no appKey on the request, the configured one is used and Z is cleared. str and str2
        // then serve as the appkey and authCode for signing and logging.
        if (StringUtils.isBlank(mtopNetworkProp.Y)) {
            mtopNetworkProp.Y = ((MtopSettings) this.mValue).appKey;
            mtopNetworkProp.Z = null;
        }
        String str = mtopNetworkProp.Y;
        String str2 = mtopNetworkProp.Z;
        ((MtopSettings) this.mValue).getClass();
        if (StringUtils.isNotBlank(null)) {
            ((MtopSettings) this.mValue).getClass();
            map.put("routerId", null);
        }
        if (StringUtils.isNotBlank(mtopNetworkProp.m)) {
            map.put("routerId", mtopNetworkProp.m);
        }
        ((MtopSettings) this.mValue).getClass();
        if (StringUtils.isNotBlank(null)) {
            ((MtopSettings) this.mValue).getClass();
            map.put("placeId", null);
        }
        if (StringUtils.isNotBlank(mtopNetworkProp.n)) {
            map.put("placeId", mtopNetworkProp.n);
        }
        map.put("appKey", str);
        String dataStr = mtopRequest.getData();
        // When l0 is set and m0 exists, m0 is serialized by fastjson into the data JSON as
        // x-priority-data. If the data does not parse, the original data string is sent and the
        // error is logged.
        if (mtopNetworkProp.l0 && mtopNetworkProp.m0 != null) {
            try {
                JSONObject jSONObject = new JSONObject(dataStr);
                jSONObject.putOpt("x-priority-data", JSON.toJSONString(mtopNetworkProp.m0));
                dataStr = jSONObject.toString();
            } catch (Exception e) {
                TBSdkLog.e("mtopsdk.InnerProtocolParamBuilderImpl", mtopCallContext.url, "set api priority data error, priorityData:" + mtopNetworkProp.m0, e);
            }
        }
        map.put("data", dataStr);
        // Api name and version are lower-cased with Locale.US so the result does not change with
        // the device language.
        map.put("t", String.valueOf(TimeFormatter.getServerTime()));
        map.put("api", mtopRequest.getApiName().toLowerCase(Locale.US));
        map.put("v", mtopRequest.getVersion().toLowerCase(Locale.US));
        String strH = mtop.h(mtopNetworkProp.X);
        map.put("sid", strH);
        map.put("ttid", mtopNetworkProp.l);
        map.put("deviceId", StateStore.getValue(mtop.c, "deviceId"));
        // Latitude and longitude are added only as a pair; if either is blank, neither is sent.
        String strB = StateStore.getValue(null, "lat");
        if (StringUtils.isNotBlank(strB)) {
            String strB2 = StateStore.getValue(null, "lng");
            if (StringUtils.isNotBlank(strB2)) {
                map.put("lat", strB);
                map.put("lng", strB2);
            }
        }
        // Builds x-features from the configured feature ids. For example, features {1, 3} give 1 |
        // 4 = 5, e0 == 1 then makes it 1029, and l0 adds 2048. If iteration throws, the bits
        // gathered so far are kept and a warning is logged.
        long j = 0;
        try {
            Iterator it = mtop.d.features.iterator();
            j = 0;
            // feature id n sets bit n - 1
            while (it.hasNext()) {
                int iIntValue = ((Integer) it.next()).intValue();
                j |= iIntValue < 1 ? 0L : 1 << (iIntValue - 1);
            }
        } catch (Exception e22) {
            TBSdkLog.w("mtopsdk.MtopFeatureManager", mtop.c + " [getMtopTotalFeatures] get mtop total features error.---" + e22.toString());
        }
        int i = mtopNetworkProp.e0;
        if (i == 1) {
            j = 1024 | j;
        }
        if (mtopNetworkProp.l0) {
            j |= 2048;
        }
        map.put("x-features", String.valueOf(j));
        boolean z = mtopNetworkProp.F;
        if (z) {
            map.put("x-accept-stream", Boolean.TRUE.toString());
        }
        // Bit 4 of useSecurityAdapter gates both the extdata block here and the whole signing
        // block further down.
        SwitchSettings.instance.getClass();
        RemoteConfig remoteConfig = SwitchSettings.remoteConfig;
        int i2 = remoteConfig.useSecurityAdapter;
        if ((i2 & 4) == 4) {
            ApiTypeEnum apiTypeEnum = mtopNetworkProp.x;
            if (apiTypeEnum != null) {
                map.put("exttype", apiTypeEnum.getApiType());
            }
            if (mtopNetworkProp.A) {
                // When A is set, the access token is looked up under the mtop instance id joined
                // with the open app key y.
                mtopNetworkProp.z = StateStore.getValue(StringUtils.concatStr(mtop.c, mtopNetworkProp.y), "accessToken");
            }
            // Produces for example "openappkey=K;accesstoken=T". With only a token it starts with
            // ";accesstoken=", and with neither an empty string is still put.
            StringBuilder sb = new StringBuilder(64);
            if (StringUtils.isNotBlank(mtopNetworkProp.y)) {
                sb.append("openappkey=");
                sb.append(mtopNetworkProp.y);
            }
            if (StringUtils.isNotBlank(mtopNetworkProp.z)) {
                sb.append(";accesstoken=");
                sb.append(mtopNetworkProp.z);
            }
            map.put("extdata", sb.toString());
        }
        // In the open-biz case the token is looked up by the mini appkey p and overwrites any
        // token set above.
        if (!TextUtils.isEmpty(mtopNetworkProp.o)) {
            map.put("open-biz", mtopNetworkProp.o);
            if (!TextUtils.isEmpty(mtopNetworkProp.p)) {
                map.put("mini-appkey", mtopNetworkProp.p);
            }
            if (!TextUtils.isEmpty(mtopNetworkProp.Y)) {
                map.put("req-appkey", mtopNetworkProp.q);
            }
            if (!TextUtils.isEmpty(mtopNetworkProp.r)) {
                map.put("open-biz-data", mtopNetworkProp.r);
            }
            // The access token header is added only when this lookup finds one.
            String strB4 = StateStore.getValue(StringUtils.concatStr(mtop.c, mtopNetworkProp.p), "accessToken");
            mtopNetworkProp.z = strB4;
            if (!TextUtils.isEmpty(strB4)) {
                map.put("accessToken", mtopNetworkProp.z);
            }
        }
        // Extra sign parameters; a missing page id or name is sent as an empty string.
        HashMap map2 = new HashMap();
        String str3 = mtopNetworkProp.j0;
        if (str3 == null) {
            str3 = "";
        }
        map2.put("pageId", str3);
        String str4 = mtopNetworkProp.i0;
        if (str4 == null) {
            str4 = "";
        }
        map2.put("pageName", str4);
        TBSdkLog.e("mtopsdk.InnerProtocolParamBuilderImpl", mtopCallContext.url, "sign start , apiKey=" + mtopRequest.getKey());
        if (TraceUtils.diagnosisEnabled) {
            NetworkCoreUtil.probeDiagnosisCenter();
        }
        if ((remoteConfig.useSecurityAdapter & 4) == 4) {
            // True when v is non-negative or w is set; the signer is then asked for wua and the
            // result is copied into the map.
            boolean z2 = mtopNetworkProp.v >= 0 || mtopNetworkProp.w;
            mtopCallContext.handler.getClass();
            long jE2 = MtopCache.now();
            String str6 = mtopCallContext.builder.requestId;
            HashMap<String, String> map3 = new HashMap<>();
            TraceUtils.beginTrace("mtop_sign", mtopCallContext.url);
            // When signing is skipped, a random 32-hex-character value with the dashes removed
            // stands in as x-sign. The request is marked with x-s-c=1 and localSign.
            if (SignPolicy.shouldSkipSign(mtopCallContext)) {
                map3.put("x-sign", UUID.randomUUID().toString().replaceAll("-", ""));
                map.put("x-s-c", "1");
                mtopCallContext.handler.localSign = true;
                Context context = ((MtopSettings) this.mValue).context;
                String key = mtopRequest.getKey();
                boolean z3;
                if (TextUtils.isEmpty(key)) {
                    z3 = false;
                } else {
                    HashSet hashSet = SignPolicy.sgCookieApis;
                    // The configured cookie api set is used when present; otherwise the default
                    // set decides. An empty api key never qualifies.
                    z3 = hashSet == null ? SignPolicy.defaultSgCookieApis.contains(key) : hashSet.contains(key);
                }
                if (z3) {
                    mtopCallContext.useSgCookie = true;
                    mtopCallContext.handler.sgCookie = true;
                    String strB5 = StateStore.getValue(null, "SgCookie");
                    if (!TextUtils.isEmpty(strB5)) {
                        TBSdkLog.e("mtopsdk.InnerProtocolParamBuilderImpl", mtopCallContext.url, "[buildParams]add sgcookie header , apiKey=" + mtopRequest.getKey());
                        map.put("x-sg-cookie", strB5);
                    }
                }
            } else {
                // mtopBusiness is in the map only so the signer can see it; it is removed again
                // after signing.
                map.put("mtopBusiness", String.valueOf(mtopCallContext.builder instanceof MtopBusiness));
                // Non-null here because the null case without skip already returned; a signer that
                // is not a UnifiedSigner throws ClassCastException.
                UnifiedSigner unifiedSigner = (UnifiedSigner) requestSigner;
                String instanceId = unifiedSigner.getInstanceId();
                // Each failure leaves map3 null. Where written, SG_ERROR_CODE stays in the
                // returned map.
                if (str == null) {
                    map.put("SG_ERROR_CODE", "AppKey is null");
                    TBSdkLog.e("mtopsdk.InnerSignImpl", instanceId + " [getUnifiedSign] AppKey is null.");
                    map3 = null;
                } else if (unifiedSigner.unifiedComponent == null) {
                    map.put("SG_ERROR_CODE", "unified is null");
                    TBSdkLog.e("mtopsdk.InnerSignImpl", instanceId + " [getUnifiedSign]sg unified sign is null, please call ISign init()");
                    map3 = null;
                } else {
                    try {
                        HashMap signParams = new HashMap();
                        String signData;
                        // A non-empty ssr-pv selects the SSR sign data. Either builder's INPUT
                        // entry is the data that gets signed.
                        if (TextUtils.isEmpty((String) map.get("ssr-pv"))) {
                            signData = (String) UnifiedSigner.buildSignData(str, map).get("INPUT");
                        } else {
                            signData = (String) UnifiedSigner.buildSsrSignData(str, map).get("INPUT");
                        }
                        if (StringUtils.isBlank(signData)) {
                            String message = unifiedSigner.getInstanceId() + " [getUnifiedSign]get sign failed with sign data empty ";
                            int appKeyIndex = ((MtopSettings) unifiedSigner.config).appKeyIndex;
                            ((MtopSettings) unifiedSigner.config).getClass();
                            TBSdkLog.e("mtopsdk.InnerSignImpl", message, "appKeyIndex=" + appKeyIndex + ",authCode=null");
                            map3 = null;
                        } else {
                            signParams.put("appkey", str);
                            signParams.put("data", signData);
                            signParams.put("useWua", z2);
                            signParams.put("env", unifiedSigner.getEnv());
                            signParams.put("authCode", str2);
                            signParams.put("extendParas", map2);
                            signParams.put("requestId", str6);
                            signParams.put("api", map.get("api"));
                            signParams.put("mtopBusiness", map.get("mtopBusiness"));
                            // bizId is passed as an integer only when present and parseable.
                            try {
                                String bizId = (String) map.get("bizId");
                                if (!TextUtils.isEmpty(bizId)) {
                                    signParams.put("bizId", Integer.parseInt(bizId));
                                }
                            } catch (Throwable th) {
                                // a malformed bizId is left out of the sign parameters
                            }
                            // A null or empty result from getSecurityFactors counts as a failed
                            // sign.
                            map3 = unifiedSigner.unifiedComponent.getSecurityFactors(signParams);
                            if (map3 == null || map3.isEmpty()) {
                                String message = unifiedSigner.getInstanceId() + " [getUnifiedSign]get sign failed with no output ";
                                int appKeyIndex = ((MtopSettings) unifiedSigner.config).appKeyIndex;
                                ((MtopSettings) unifiedSigner.config).getClass();
                                TBSdkLog.e("mtopsdk.InnerSignImpl", message, "appKeyIndex=" + appKeyIndex + ",authCode=null");
                                map3 = null;
                            }
                        }
                    } catch (SecException e5) {
                        String id = unifiedSigner.getInstanceId();
                        int errorCode = e5.getErrorCode();
                        int appKeyIndex = ((MtopSettings) unifiedSigner.config).appKeyIndex;
                        ((MtopSettings) unifiedSigner.config).getClass();
                        TBSdkLog.e("mtopsdk.InnerSignImpl", id + " [getUnifiedSign]get sign failed and SecException errorCode " + errorCode + ",appKeyIndex=" + appKeyIndex + ",authCode=null", e5);
                        map3 = null;
                    } catch (Throwable th2) {
                        String id = unifiedSigner.getInstanceId();
                        int appKeyIndex = ((MtopSettings) unifiedSigner.config).appKeyIndex;
                        ((MtopSettings) unifiedSigner.config).getClass();
                        TBSdkLog.e("mtopsdk.InnerSignImpl", id + " [getUnifiedSign]get sign failed exception ,appKeyIndex=" + appKeyIndex + ",authCode=null", th2);
                        map3 = null;
                    }
                }
                map.remove("mtopBusiness");
                MtopCache mtopCache2 = mtopCallContext.handler;
                mtopCache2.getClass();
                // signTime is recorded only on the real signing path, measured from jE2.
                mtopCache2.signTime = MtopCache.now() - jE2;
            }
            TraceUtils.endTrace();
            // When signing failed, map3 is null and no sign fields are added, but the common
            // fields below still are.
            if (map3 != null) {
                String str7 = map3.get("x-sign");
                if (StringUtils.isBlank(str7)) {
                    TBSdkLog.e("mtopsdk.InnerProtocolParamBuilderImpl", mtopCallContext.url, "[buildParams]get sign failed empty output , apiKey=" + mtopRequest.getKey() + ",authCode=" + str2);
                    // A blank x-sign returns the partial map at once, so the network, app-version,
                    // trace and page fields below are not added and buildEndTime and
                    // buildParamsTime are not recorded.
                    return map;
                }
                map.put("sign", str7);
                if (z2) {
                    String str8 = map3.get("wua");
                    map.put("wua", str8);
                    if (StringUtils.isBlank(str8)) {
                        TBSdkLog.e("mtopsdk.InnerProtocolParamBuilderImpl", mtopCallContext.url, "[buildParams]get wua failed empty output , apiKey=" + mtopRequest.getKey() + ",authCode=" + str2);
                    }
                }
                // Mini wua and umt are put even when blank, while x-sgext and x-pipu1 are put only
                // when non-blank. pv is set only after a usable sign.
                String str9 = map3.get("x-mini-wua");
                map.put("x-mini-wua", str9);
                if (StringUtils.isBlank(str9)) {
                    TBSdkLog.e("mtopsdk.InnerProtocolParamBuilderImpl", mtopCallContext.url, "[buildParams]get mini wua failed empty output , apiKey=" + mtopRequest.getKey() + ",authCode=" + str2);
                }
                String str10 = map3.get("x-umt");
                map.put("umt", str10);
                if (StringUtils.isBlank(str10)) {
                    TBSdkLog.e("mtopsdk.InnerProtocolParamBuilderImpl", mtopCallContext.url, "[buildParams]get umt failed empty output , apiKey=" + mtopRequest.getKey() + ",authCode=" + str2);
                }
                String str11 = map3.get("x-sgext");
                if (StringUtils.isNotBlank(str11)) {
                    map.put("x-sgext", str11);
                }
                String str12 = map3.get("x-pipu1");
                if (StringUtils.isNotBlank(str12)) {
                    map.put("x-pipu1", str12);
                }
                map.put("pv", "6.3");
            }
        }
        if (TraceUtils.diagnosisEnabled) {
            NetworkCoreUtil.probeDiagnosisCenter();
        }
        TBSdkLog.e("mtopsdk.InnerProtocolParamBuilderImpl", mtopCallContext.url, "sign finish");
        MtopNetworkProp mtopNetworkProp2 = mtopCallContext.networkProp;
        map.put("netType", StateStore.getValue(null, "netType"));
        map.put("nq", StateStore.getValue(null, "nq"));
        // get returns null both when umt is absent and when the signer gave a null one, so either
        // way the stored umt is used.
        if (map.get("umt") == null) {
            map.put("umt", StateStore.getValue(mtopCallContext.mtop.c, "umt"));
        }
        String str13 = ((MtopSettings) this.mValue).appVersion;
        if (StringUtils.isNotBlank(str13)) {
            map.put("x-app-ver", str13);
        }
        ((MtopSettings) this.mValue).getClass();
        if (StringUtils.isNotBlank(null)) {
            map.put("x-orange-q", null);
        }
        map.put("x-app-conf-v", String.valueOf(((MtopSettings) this.mValue).appConfigVersion));
        String strB6 = StateStore.getValue(null, "ua");
        if (strB6 != null) {
            map.put("user-agent", strB6);
        }
        map.put("x-c-traceid", mtopNetworkProp2.b0);
        map.put("x-falco-id", mtopNetworkProp2.c0);
        map.put("f-refer", "mtop");
        // Bit 1 of d0 adds the Wi-Fi SSID and bit 2 the BSSID. For example, d0 = 3 with both known
        // sends {"SSID":…,"BSSID":…}; x-netinfo is omitted when neither is known.
        if (mtopNetworkProp2.d0 > 0) {
            JSONObject jSONObject2 = new JSONObject();
            if ((mtopNetworkProp2.d0 & 1) != 0) {
                String str14 = WifiInfoHolder.ssid;
                if (!TextUtils.isEmpty(str14)) {
                    try {
                        jSONObject2.put("SSID", str14);
                    } catch (JSONException e3) {
                        TBSdkLog.w("mtopsdk.InnerProtocolParamBuilderImpl", "set wifi ssid error.", e3);
                    }
                }
            }
            if ((mtopNetworkProp2.d0 & 2) != 0) {
                String str15 = WifiInfoHolder.bssid;
                if (!TextUtils.isEmpty(str15)) {
                    try {
                        jSONObject2.put("BSSID", str15);
                    } catch (JSONException e4) {
                        TBSdkLog.w("mtopsdk.InnerProtocolParamBuilderImpl", "set wifi bssid error.", e4);
                    }
                }
            }
            if (jSONObject2.length() > 0) {
                map.put("x-netinfo", jSONObject2.toString());
            }
        }
        String str16 = mtopNetworkProp2.i0;
        if (str16 != null) {
            map.put("x-page-name", str16);
        }
        String str17 = mtopNetworkProp2.j0;
        if (str17 != null) {
            map.put("x-page-url", str17);
            // The page url also keys the settings' pageMabMap; x-page-mab is added only on a hit.
            String str18 = (String) ((MtopSettings) this.mValue).pageMabMap.get(mtopNetworkProp2.j0);
            if (str18 != null) {
                map.put("x-page-mab", str18);
            }
        }
        MtopCache mtopCache3 = mtopCallContext.handler;
        mtopCache3.getClass();
        // Closes the window opened at buildStartTime; buildParamsTime is the difference.
        mtopCache3.buildEndTime = MtopCache.now();
        MtopCache mtopCache4 = mtopCallContext.handler;
        mtopCache4.buildParamsTime = mtopCache4.buildEndTime - mtopCache4.buildStartTime;
        return map;
    }

    /**
     * The delay covers every allowed attempt: timeout 10000 ms with retryCount 2 gives (2 + 1) *
     * 10000 = 30000 ms. The resulting future is stored in the task's timeoutFuture.
     */
    public void scheduleTimeout() {
        NetworkRequestTask networkRequestTask = (NetworkRequestTask) this.mValue;
        RequestTaskRunnable requestTaskRunnable = new RequestTaskRunnable(this, 2);
        RequestContext requestContext = networkRequestTask.context;
        long j = (requestContext.retryCount + 1) * requestContext.timeout;
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        networkRequestTask.timeoutFuture = Schedulers.scheduler.schedule(requestTaskRunnable, j, timeUnit);
    }

    /**
     * Returns null for a missing key, a JSON null or a value optDouble cannot read as a number,
     * since it yields NaN then. A readable value such as 2.5 is returned.
     */
    public Double getDouble(String str) {
        JSONObject jSONObject = (JSONObject) this.mValue;
        if (jSONObject.has(str) && !jSONObject.isNull(str)) {
            double dOptDouble = jSONObject.optDouble(str);
            if (!Double.isNaN(dOptDouble)) {
                return Double.valueOf(dOptDouble);
            }
        }
        return null;
    }

    /**
     * Searches linearly for an entry matching both keys and otherwise creates one through
     * EventDispatcher and appends it. Null keys or a null list give null. A null creation result
     * is not stored, so the next call tries to create it again.
     */
    public KeyPairEntry findOrCreate(String str, String str2) {
        if (str == null || str2 == null) {
            return null;
        }
        ArrayList arrayList = (ArrayList) this.mValue;
        if (arrayList == null) {
            return null;
        }
        int size = arrayList.size();
        for (int i = 0; i < size; i++) {
            KeyPairEntry keyPairEntry = (KeyPairEntry) arrayList.get(i);
            if (keyPairEntry != null && keyPairEntry.firstKey.equals(str) && keyPairEntry.secondKey.equals(str2)) {
                return keyPairEntry;
            }
        }
        EventDispatcher.instance.getClass();
        KeyPairEntry created = EventDispatcher.createEntry(str, str2);
        if (created != null) {
            arrayList.add(created);
        }
        return created;
    }

    /**
     * Ignores records already retrying or lacking a task id. The flag is set before scrolling and
     * starting the retry, so a repeated request for the same record does nothing.
     */
    public void retryHistory(DictationRecord dictationRecord) {
        InputMethodHistoryFragment inputMethodHistoryFragment = (InputMethodHistoryFragment) this.mValue;
        if (dictationRecord.isRetrying || dictationRecord.taskId.length() == 0) {
            return;
        }
        dictationRecord.isRetrying = true;
        inputMethodHistoryFragment.scrollToRecord(dictationRecord);
        VoiceInputManager.retryHistoryData(dictationRecord.taskId);
    }

    /**
     * Arguments are the final text, the round-end signal, the utterance snapshot and the final
     * session text. The snapshot must be non-null because isEmpty is called on it. A null final
     * text is logged as length 0 and reported as "".
     */
    public void onAutoHotwordRoundEnd(String str, String str2, String str3, String str4) {
        CompletedStateRunnable completedStateRunnable = (CompletedStateRunnable) this.mValue;
        ExecutorService executorService = FunAudioInputMethodService.ioExecutor;
        FunAudioInputMethodService funAudioInputMethodService = completedStateRunnable.service;
        funAudioInputMethodService.getClass();
        // hotwords are reported only for these round-end signals and a non-empty utterance
        if (("P0".equals(str2) || "P0P".equals(str2) || "NL".equals(str2) || "AC".equals(str2)) && !str3.isEmpty()) {
            Logger logger = Logger.INSTANCE;
            androidx.window.embedding.b_2.u(StringBuilders.newBuilder("AutoHotword: round end signal=", str2, ", utteranceLen=").append(str3.length()).append(", finalLen="), str != null ? str.length() : 0, logger, "FunAudioIME");
            int iReportAutoHotwordAsync = HotwordManager.reportAutoHotwordAsync(str3, str4, str == null ? "" : str, new AutoHotwordResultHandler(funAudioInputMethodService, str2));
            // A non-zero return means the report was not dispatched; it is only logged, not
            // retried.
            if (iReportAutoHotwordAsync != 0) {
                logger.w("FunAudioIME", "AutoHotword: report dispatch failed rc=" + iReportAutoHotwordAsync);
            }
        }
    }

    /**
     * Records the cancelled delete swipe with direction "up" when z is true and "down" otherwise.
     */
    public void cancelDeleteSwipe(boolean z) {
        String str = z ? "up" : "down";
        ExecutorService executorService = FunAudioInputMethodService.ioExecutor;
        FunAudioInputMethodService.trackGestureEvent(-1, "keyboard_delete_swipe_cancel", str, "bubble_fan");
    }

    /**
     * Forwards (i, i2) to the adapter's observable as an inserted range.
     */
    @Override
    public void onScrollChanged(int i, int i2) {
        ((HotWordAdapter) this.mValue).observable.notifyItemRangeInserted(i, i2);
    }

    /**
     * Forwards (i, i2) as a move of one item from position i to i2.
     */
    @Override
    public void onScrollEnded(int i, int i2) {
        ((HotWordAdapter) this.mValue).observable.notifyItemMoved(i, i2);
    }

    /**
     * Width minus right padding: a width of 1080 with right padding 24 gives 1056.
     */
    @Override
    public int getRemainingSpace() {
        ListLayoutManager listLayoutManager = (ListLayoutManager) this.mValue;
        return listLayoutManager.width - listLayoutManager.getPaddingRight();
    }

    @Override
    public void notifyItemRangeChanged(int i, int i2) {
        ((HotWordAdapter) this.mValue).notifyItemRangeChanged(i, i2, null);
    }

    @Override
    public void notifyItemRangeRemoved(int i, int i2) {
        ((HotWordAdapter) this.mValue).observable.notifyItemRangeRemoved(i, i2);
    }

    /**
     * mValue must be a String. A span whose text differs returns true. A matching span keeps the
     * two low bits of sVar.c, sets the 4 bit and returns false. For example, c = 11 becomes (11 &
     * 3) | 4 = 7.
     */
    @Override
    public boolean f(CharSequence charSequence, int i, int i2, s sVar) {
        if (!TextUtils.equals(charSequence.subSequence(i, i2), (String) this.mValue)) {
            return true;
        }
        sVar.c = (sVar.c & 3) | 4;
        return false;
    }

    /**
     * A null header map or one that contains x-pv is always refused. Otherwise the first header
     * named Referer, compared without case, is matched against refererRules and the url against
     * urlRules. Either match allows the request, while an empty value or an empty rule list never
     * matches.
     */
    @Override
    public boolean isRefererAllowed(String str, Map map) {
        String strValueOf;
        if (map != null && !map.containsKey("x-pv")) {
            Iterator it = map.entrySet().iterator();
            while (true) {
                if (!it.hasNext()) {
                    strValueOf = null;
                    break;
                }
                Map.Entry entry = (Map.Entry) it.next();
                if (entry != null && "Referer".equalsIgnoreCase((String) entry.getKey())) {
                    strValueOf = (String) entry.getValue();
                    break;
                }
            }
            boolean zIsEmpty = TextUtils.isEmpty(strValueOf);
            RefererFilter refererFilter = (RefererFilter) this.mValue;
            boolean zA = (zIsEmpty || refererFilter.refererRules.isEmpty()) ? false : RefererFilter.matches(refererFilter, strValueOf, refererFilter.refererRules);
            boolean z = (TextUtils.isEmpty(str) || refererFilter.urlRules.isEmpty()) ? false : RefererFilter.matches(refererFilter, str, refererFilter.urlRules);
            if (zA || z) {
                return true;
            }
        }
        return false;
    }

    /**
     * A submenu is mapped to its root menu, and the panel holding that root is looked up. For a
     * submenu, onPanelClosed is sent with the root menu and the panel always closes fully. For the
     * root menu itself, z is passed through. With no matching panel, nothing happens.
     */
    @Override
    public void closeMenuPanel(MenuBuilder menuBuilder, boolean z) {
        MenuBuilder menuBuilderK = menuBuilder.getRootMenu();
        int i = 0;
        boolean z2 = menuBuilderK != menuBuilder;
        if (z2) {
            menuBuilder = menuBuilderK;
        }
        WindowDelegate windowDelegate = (WindowDelegate) this.mValue;
        PanelState[] panelStateArr = windowDelegate.panels;
        int length = panelStateArr != null ? panelStateArr.length : 0;
        PanelState panelState;
        while (true) {
            if (i >= length) {
                panelState = null;
                break;
            }
            panelState = panelStateArr[i];
            if (panelState != null && panelState.menu == menuBuilder) {
                break;
            }
            i++;
        }
        if (panelState != null) {
            if (z2) {
                windowDelegate.callOnPanelClosed(panelState.featureId, panelState, menuBuilderK);
                windowDelegate.closePanel(panelState, true);
                return;
            }
            windowDelegate.closePanel(panelState, z);
        }
    }

    /**
     * Only a root menu notifies the window callback, and only with an action bar, a callback
     * present and the delegate not destroyed. The result is always true.
     */
    @Override
    public boolean onPrepareMenu(MenuBuilder menuBuilder) {
        Window.Callback callback;
        if (menuBuilder == menuBuilder.getRootMenu()) {
            WindowDelegate windowDelegate = (WindowDelegate) this.mValue;
            if (windowDelegate.hasActionBar && (callback = windowDelegate.window.getCallback()) != null && !windowDelegate.isDestroyed) {
                callback.onMenuOpened(108, menuBuilder);
            }
        }
        return true;
    }

    /**
     * Decorated left edge minus the left margin: 40 - 8 = 32.
     */
    @Override
    public int getViewLeftOffset(View view) {
        RecyclerLayoutParams recyclerLayoutParams = (RecyclerLayoutParams) view.getLayoutParams();
        ((ListLayoutManager) this.mValue).getClass();
        return ListLayoutManager.getDecoratedLeft(view) - recyclerLayoutParams.leftMargin;
    }

    @Override
    public View getChildAt(int i) {
        return ((ListLayoutManager) this.mValue).getChildAt(i);
    }

    @Override
    public int getChildCount() {
        return ((ListLayoutManager) this.mValue).getPaddingLeft();
    }

    /**
     * Decorated right edge plus the right margin: 200 + 8 = 208.
     */
    @Override
    public int getViewRightOffset(View view) {
        RecyclerLayoutParams recyclerLayoutParams = (RecyclerLayoutParams) view.getLayoutParams();
        ((ListLayoutManager) this.mValue).getClass();
        return ListLayoutManager.getDecoratedRight(view) + recyclerLayoutParams.rightMargin;
    }

    /**
     * Generic erasure makes the cast unchecked, so th is thrown unchanged, even when checked. The
     * method never returns; its return type lets callers write throw before the call.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
        throw (T) th;
    }
}
