/*
 * A single Runnable that dispatches on an integer type code to many unrelated deferred jobs. These
 * include session connect timeouts, network, MTU and HTTP/3 host detection, activity recreation,
 * login token callbacks, signal statistics, low-latency pinging, web view scripts, value
 * callbacks, swipe settling and stream frames or data. Each job casts target and argument to the
 * runtime types its code expects, so a mismatched pair fails only when run. Throwables that escape
 * a job reach the caller unchanged, while several jobs catch and log their own failures.
 */
package app.brabetix;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.webkit.ValueCallback;

import androidx.appcompat.widget.d1_2;
import androidx.core.view.Q_2;

import anet.channel.statist.HandoverSignalStatistic;
import anet.channel.statist.NetTypeStat;
import anet.channel.statist.OverseaSessionConnSta;
import anet.channel.statist.RequestStatistic;
import anet.channel.status.NetworkStatusHelper$NetworkStatus;

import com.ali.user.mobile.exception.RpcException;
import com.ali.user.mobile.rpc.login.model.LoginTokenResponseData;
import com.ali.user.mobile.rpc.login.model.MLoginTokenReturnValue;
import com.google.android.material.behavior.SwipeDismissBehavior;
import com.taobao.login4android.login.InternalTokenCallback;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.WeakHashMap;

import buffer.DataBuffer;
import callback.Consumer;
import check.ThreadChecker;
import common.DataHolder;
import net.melroro.ConnectionFlags;
import detect.MtuDetectTask;
import detect.MtuDetector;
import detect.NetworkExceptionDetector;
import detect.StrategyListener;
import dispatch.EventDispatcher;
import drag.DragHelper;
import event.SessionEvent;
import font.FontCallback;
import http.HttpConnector;
import http.HttpSession;
import http3.Http3HostDetector;
import loader.CreateRequest;
import login.TokenRequestHandler;
import message.Message;
import model.StrategyGroup;
import monitor.DetectorManager;
import net.RequestCallback;
import network.EnvConfig;
import network.LowLatencyPinger;
import network.NetworkState;
import network.PingSessionCallback;
import network.SignalMonitor;
import network.SignalStrengthListener;
import page.PageCache;
import protocol.Frame;
import recreate.ActivityRecreatorHelper;
import recreate.LifecycleCheckCallbacks;
import repeat.RequestRepeater;
import request.HttpRequest;
import stat.StatReporter;
import state.SharedState;
import stream.StreamClient;
import task.SwitchTask;
import thread.ThreadPool;
import util.Logger;
import util.UrlInfo;
import util.UrlUtils;
import web.JsWebView;

public final class MultiTaskRunnable implements Runnable {
    /**
     * Chooses the branch of run and thereby fixes the expected runtime types of target and
     * argument.
     */
    public final int type;
    public final Object argument;
    public final Object target;

    public MultiTaskRunnable(int i, Object obj, Object obj2) {
        this.type = i;
        this.target = obj;
        this.argument = obj2;
    }

    /**
     * The boolean only selects this overload, which takes the argument before the target, the
     * reverse of the three-argument constructor.
     */
    public MultiTaskRunnable(int i, Object obj, Object obj2, boolean z) {
        this.type = i;
        this.argument = obj;
        this.target = obj2;
    }

    /**
     * Fixes type 23, where run hands the call to the bridge class's static handler.
     */
    public MultiTaskRunnable(android.taobao.windvane.jsbridge.h_2 bridge, android.taobao.windvane.jsbridge.e_2 call, String str) {
        this.type = 23;
        this.target = bridge;
        this.argument = call;
    }

    /**
     * Fixes type 17, which at run time resubmits this runnable to the priority pool inside another
     * task, so the string and stat travel with it.
     */
    public MultiTaskRunnable(String str, NetTypeStat netTypeStat, long j) {
        this.type = 17;
        this.argument = str;
        this.target = netTypeStat;
    }

    /**
     * Fixes type 24, which keeps reposting itself on the view while the behavior's drag helper is
     * settling.
     */
    public MultiTaskRunnable(SwipeDismissBehavior swipeDismissBehavior, View view, boolean z) {
        this.type = 24;
        this.target = swipeDismissBehavior;
        this.argument = view;
    }

    @Override
    public final void run() {
        try {
            switch (this.type) {
                case 0:
                    // Acts only if the session is still connecting when this timeout fires; a
                    // connect that already finished leaves nothing to do.
                    if (((Session) this.target).connecting.get()) {
                        Logger.info("awcn.SessionRequest", "Connecting timeout!!! reset status!", (String) this.argument, new Object[0]);
                        System.currentTimeMillis();
                        long totalTime = ((Session) this.target).connectStat.totalTime;
                        // Reconnect is switched off on each session before it is closed, and only
                        // the primary session's outcome is recorded into connectStat.
                        if (((Session) this.target).primarySession != null) {
                            ((Session) this.target).primarySession.reconnectEnabled = false;
                            ((Session) this.target).primarySession.close("Connecting timeout");
                            Session session = (Session) this.target;
                            session.connectStat.record(session.primarySession);
                        }
                        if (((Session) this.target).secondarySession != null) {
                            ((Session) this.target).secondarySession.reconnectEnabled = false;
                            ((Session) this.target).secondarySession.close("Connecting timeout");
                        }
                        // The stat is committed before finishConnect(false, false) reports the
                        // failure.
                        StatReporter.instance.commit(((Session) this.target).connectStat);
                        ((Session) this.target).finishConnect(false, false);
                        // An extra overseas statistic is committed when the network is not
                        // domestic or the environment is international.
                        if (!NetworkState.isDomestic() || EnvConfig.isInternational()) {
                            StatReporter.instance.commit(new OverseaSessionConnSta(((Session) this.target).connectStat));
                        }
                        return;
                    }
                    return;
                case 1:
                    try {
                        RequestStatistic requestStatistic = (RequestStatistic) this.argument;
                        if (requestStatistic != null) {
                            // A non-empty b with q equal to zero is kept as the remembered address
                            // for one of three known hosts, matched case-insensitively; any other
                            // host leaves the fields untouched.
                            if (!TextUtils.isEmpty(requestStatistic.b) && ((RequestStatistic) this.argument).q == 0) {
                                if ("guide-acs.m.taobao.com".equalsIgnoreCase(((RequestStatistic) this.argument).a)) {
                                    ((NetworkExceptionDetector) this.target).guideAcsIp = ((RequestStatistic) this.argument).b;
                                } else if ("msgacs.m.taobao.com".equalsIgnoreCase(((RequestStatistic) this.argument).a)) {
                                    ((NetworkExceptionDetector) this.target).msgAcsIp = ((RequestStatistic) this.argument).b;
                                } else if ("gw.alicdn.com".equalsIgnoreCase(((RequestStatistic) this.argument).a)) {
                                    ((NetworkExceptionDetector) this.target).cdnIp = ((RequestStatistic) this.argument).b;
                                }
                            }
                            // Entries with a non-empty G are queued as (G, r) pairs in records for
                            // the detector.
                            if (!TextUtils.isEmpty(((RequestStatistic) this.argument).G)) {
                                ((NetworkExceptionDetector) this.target).records.add(Pair.create(((RequestStatistic) this.argument).G, ((RequestStatistic) this.argument).r));
                            }
                            // Detection starts only when shouldDetect allows it for the current
                            // detector state.
                            if (NetworkExceptionDetector.shouldDetect((NetworkExceptionDetector) this.target)) {
                                NetworkExceptionDetector.startDetect((NetworkExceptionDetector) this.target);
                                DetectorManager.getInstance();
                                return;
                            }
                            return;
                        }
                        return;
                    } catch (Throwable th2) {
                        // Any failure while detecting is logged and swallowed so the posting
                        // thread carries on.
                        Logger.error("anet.ExceptionDetector", "network detect fail.", null, th2, new Object[0]);
                        return;
                    }
                case 2:
                    try {
                        NetworkStatusHelper$NetworkStatus status = (NetworkStatusHelper$NetworkStatus) this.argument;
                        // Nothing is probed without a network (NO or NONE), and a unique id of
                        // "error" is logged instead of being probed.
                        if (!(status == NetworkStatusHelper$NetworkStatus.NO || status == NetworkStatusHelper$NetworkStatus.NONE)) {
                            String uniqueId = NetworkState.getUniqueId(status);
                            if ("error".equalsIgnoreCase(uniqueId)) {
                                Logger.info("anet.MTUDetector", "mtuDetectTask uniqueId = error", null, new Object[0]);
                                return;
                            }
                            // MTU detection is keyed by the network's unique id.
                            MtuDetector.detect((MtuDetector) ((MtuDetectTask) this.target).detector, uniqueId);
                            return;
                        }
                        return;
                    } catch (Throwable th3) {
                        Logger.error("anet.MTUDetector", "MTU detecet fail.", null, th3, new Object[0]);
                        return;
                    }
                case 3: {
                    StrategyListener strategyListener = (StrategyListener) this.target;
                    anet.channel.strategy.x_2[] hostStrategies = ((anet.channel.strategy.y_2) this.argument).b;
                    strategyListener.getClass();
                    // Collects hosts that offer an http3 or http3plain protocol, without
                    // duplicates. Excluded hosts and hosts already in detectHosts are skipped, so
                    // candidates never repeat stored hosts.
                    if (hostStrategies != null && hostStrategies.length != 0) {
                        List<String> list = null;
                        for (anet.channel.strategy.x_2 hostStrategy : hostStrategies) {
                            String str = hostStrategy.a;
                            if (!StringUtils.matches(str, StringUtils.http3ExcludedHosts) && hostStrategy.l != null) {
                                for (StrategyGroup group : hostStrategy.l) {
                                    d1_2[] entries = (d1_2[]) group.items;
                                    if (entries != null && entries.length != 0) {
                                        for (d1_2 entry : entries) {
                                            anet.channel.strategy.w_2[] protocols = (anet.channel.strategy.w_2[]) entry.d;
                                            if (protocols != null && protocols.length != 0) {
                                                for (anet.channel.strategy.w_2 protocol : protocols) {
                                                    String str2 = protocol.b;
                                                    if ("http3".equals(str2) || "http3plain".equals(str2)) {
                                                        if (!Http3HostDetector.detectHosts.contains(str)) {
                                                            if (list == null) {
                                                                list = new ArrayList<>();
                                                            }
                                                            if (!list.contains(str)) {
                                                                list.add(str);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (list != null && !list.isEmpty()) {
                            List<String> arrayList = new ArrayList<>();
                            ListIterator<String> listIterator = list.listIterator();
                            // Preferred hosts first, then the other candidates, then the previously stored hosts, up to two in total.
                            boolean filled = false;
                            // For example, candidates [a, p] with only p preferred give [p, a]. A
                            // single non-preferred candidate a with two stored hosts gives a plus
                            // the first stored host iterated.
                            while (listIterator.hasNext()) {
                                String str3 = listIterator.next();
                                if (StringUtils.matches(str3, StringUtils.http3PreferredHosts)) {
                                    arrayList.add(str3);
                                    listIterator.remove();
                                    if (arrayList.size() >= 2) {
                                        filled = true;
                                        break;
                                    }
                                }
                            }
                            // Preferred hosts were removed from list above, so this pass adds only
                            // the remaining candidates.
                            if (!filled) {
                                for (String str32 : list) {
                                    arrayList.add(str32);
                                    if (arrayList.size() >= 2) {
                                        filled = true;
                                        break;
                                    }
                                }
                            }
                            if (!filled) {
                                // Stored hosts cannot duplicate earlier picks because candidates
                                // were filtered against detectHosts.
                                for (String str322 : Http3HostDetector.detectHosts) {
                                    arrayList.add(str322);
                                    if (arrayList.size() >= 2) {
                                        break;
                                    }
                                }
                            }
                            // The picked hosts replace the stored set and are persisted under
                            // http3_detector_hosts before detection starts.
                            Http3HostDetector.detectHosts.clear();
                            Http3HostDetector.detectHosts.addAll(arrayList);
                            SharedPreferences.Editor edit = Http3HostDetector.preferences.edit();
                            edit.putStringSet("http3_detector_hosts", Http3HostDetector.detectHosts);
                            edit.apply();
                            boolean initialized = NetworkState.initialized;
                            Http3HostDetector.startDetect(EnvConfig.context);
                            return;
                        }
                    }
                    return;
                }
                case 4:
                    ((LifecycleCheckCallbacks) this.argument).recreatingActivity = this.target;
                    return;
                case 5:
                    ((Application) this.argument).unregisterActivityLifecycleCallbacks((LifecycleCheckCallbacks) this.target);
                    return;
                case 6:
                    try {
                        // The three-parameter performStopActivity is preferred when present.
                        // argument is the receiver passed to invoke, and target is the
                        // activity-side first parameter.
                        if (ActivityRecreatorHelper.performStopActivity3Params != null) {
                            ActivityRecreatorHelper.performStopActivity3Params.invoke(this.argument, this.target, Boolean.FALSE, "AppCompat recreation");
                            return;
                        }
                        ActivityRecreatorHelper.performStopActivity2Params.invoke(this.argument, this.target, Boolean.FALSE);
                        return;
                    } catch (RuntimeException e) {
                        // Only a plain RuntimeException whose message starts with "Unable to stop"
                        // is rethrown. Other runtime exceptions are ignored and any other
                        // throwable is logged, so recreation continues.
                        if (e.getClass() == RuntimeException.class && e.getMessage() != null
                                && e.getMessage().startsWith("Unable to stop")) {
                            throw e;
                        }
                        return;
                    } catch (Throwable th5) {
                        Log.e("ActivityRecreator", "Exception while invoking performStopActivity", th5);
                        return;
                    }
                case 7: {
                    InternalTokenCallback callback = ((TokenRequestHandler) this.target).callback;
                    RpcException rpcException = (RpcException) this.argument;
                    // The detail joins the message and ext code with a pipe, so message m and code
                    // 7 give "m|7".
                    callback.onFail("CAUSE_EXCEPTION", rpcException.getMessage() + "|" + rpcException.getExtCode());
                    return;
                }
                case 8:
                    ((TokenRequestHandler) this.target).callback.onFail("CAUSE_EXCEPTION", ((Exception) this.argument).getMessage());
                    return;
                case 9:
                    ((InternalTokenCallback) ((DataHolder) this.target).value).onSucess(((MLoginTokenReturnValue) ((LoginTokenResponseData) this.argument).returnValue).token);
                    return;
                case 10: {
                    BubbleFanMenuWindow httpSession = (HttpSession) this.target;
                    boolean secure = httpSession.secure;
                    int code = HttpConnector.connect((HttpRequest) this.argument, null, secure).code;
                    // Any positive result code counts as connected and is reported as status 4.
                    // Zero or a negative code goes to the callbacks as event 256 carrying that
                    // code.
                    if (code > 0) {
                        httpSession.notifyStatus(4, new SessionEvent(0, 0));
                        return;
                    } else {
                        httpSession.handleCallbacks(256, new SessionEvent(code, "Http connect fail"));
                        return;
                    }
                }
                // f, a and g are set before h and j are derived from the raw readings.
                case 11: {
                    ((SignalStrengthListener) this.target).statistic.f = 1;
                    ((SignalStrengthListener) this.target).statistic.a = Build.BRAND;
                    ((SignalStrengthListener) this.target).statistic.g = ((SignalStrength) this.argument).getLevel();
                    int i2 = ((SignalStrengthListener) this.target).statistic.g;
                    HandoverSignalStatistic handoverSignalStatistic = ((SignalStrengthListener) this.target).statistic;
                    TelephonyManager telephonyManager = SignalMonitor.telephonyManager;
                    // h keeps only levels 0 to 5, and anything else becomes -2; for example a raw
                    // level 7 stays 7 in g but is stored as -2 in h.
                    if (i2 < 0 || i2 > 5) {
                        i2 = -2;
                    }
                    handoverSignalStatistic.h = i2;
                    ((SignalStrengthListener) this.target).statistic.i = ((SignalStrength) this.argument).getGsmSignalStrength();
                    i2 = ((SignalStrengthListener) this.target).statistic.i;
                    HandoverSignalStatistic handoverSignalStatistic2 = ((SignalStrengthListener) this.target).statistic;
                    // j takes the GSM strength except Integer.MAX_VALUE, which is mapped to -2,
                    // while i keeps the raw value.
                    if (i2 == Integer.MAX_VALUE) {
                        i2 = -2;
                    }
                    handoverSignalStatistic2.j = i2;
                    ThreadPool.submitBackgroundTask(new SwitchTask(14));
                    Logger.info("awcn.HandoverSignalMonitor", "onSignalStrengthsChanged", null, "globalSignalLevel", Integer.valueOf(((SignalStrengthListener) this.target).statistic.j));
                    StatReporter.instance.commit(((SignalStrengthListener) this.target).statistic);
                    return;
                }
                case 12: {
                    // Every request is counted, but only one proceeds while pinging is false. The
                    // flag is set before any work, so requests arriving meanwhile only raise the
                    // counter.
                    LowLatencyPinger.pingRequestCount.incrementAndGet();
                    if (!LowLatencyPinger.pinging.get()) {
                        Logger.debug("anet.NetworkFullLowLatency", "[low latency] ping start!!", (String) this.argument, "pingReqCount", Integer.valueOf(LowLatencyPinger.pingRequestCount.get()));
                        LowLatencyPinger.pinging.set(true);
                        if (this.target != null) {
                            boolean createStatistic = StringUtils.createStatistic;
                            String[] strArr = LowLatencyPinger.pingHosts;
                            int length = strArr.length;
                            ConnectStatistic connectStatistic = null;
                            // An existing session to any ping host, tried in array order, is
                            // reused. The first one found goes to onSessionReady and no new
                            // connection is requested.
                            for (int i3 = 0; i3 < length; i3++) {
                                String str4 = strArr[i3];
                                if (createStatistic) {
                                    connectStatistic = new ConnectStatistic();
                                }
                                UpdatePolicyHelper helper = (UpdatePolicyHelper) this.target;
                                Session session = helper.getSessionRequest(UrlInfo.parse(UrlUtils.build("https", str4)));
                                BubbleFanMenuWindow found = helper.sessionPool.getSession(session, 1, ConnectionFlags.DEFAULT, connectStatistic);
                                if (found != null) {
                                    LowLatencyPinger.onSessionReady((String) this.argument, found);
                                    return;
                                }
                            }
                            String[] strArr2 = LowLatencyPinger.pingHosts;
                            // Otherwise one ping host is picked at random and a session is
                            // requested with a 3000 timeout. The callback holds this runnable so
                            // it can reach the same target and sequence string.
                            String str5 = UrlUtils.build("https", strArr2[LowLatencyPinger.random.nextInt(strArr2.length)]);
                            ConnectStatistic pingStatistic = createStatistic ? new ConnectStatistic() : null;
                            UrlInfo urlInfo = UrlInfo.parse(str5);
                            if (urlInfo == null) {
                                return;
                            }
                            ((UpdatePolicyHelper) this.target).requestSession(urlInfo, 3000L, new PingSessionCallback(this), pingStatistic);
                            return;
                        }
                        // With no helper target the flag is cleared, so a later request can start
                        // a ping.
                        LowLatencyPinger.pinging.set(false);
                        return;
                    }
                    return;
                }
                case 13:
                    // Counts a finished ping, logs the session's rtt with both counters, then
                    // schedules the next heartbeat with 1000.
                    LowLatencyPinger.pingCount.incrementAndGet();
                    Logger.info("anet.NetworkFullLowLatency", "[low latency] ping=" + ((BubbleFanMenuWindow) this.target).rtt, (String) this.argument, "pRC", Integer.valueOf(LowLatencyPinger.pingRequestCount.get()), "pC", Integer.valueOf(LowLatencyPinger.pingCount.get()));
                    ((BubbleFanMenuWindow) this.target).scheduleHeartbeat(1000);
                    return;
                case 14:
                    ((EventDispatcher) this.target).dispatch((Message) this.argument);
                    return;
                case 15: {
                    FontCallback fontCallback = (FontCallback) ((DataHolder) this.argument).value;
                    // A DataHolder whose value is null simply drops the loaded typeface.
                    if (fontCallback != null) {
                        fontCallback.onFontLoaded((Typeface) this.target);
                    }
                    return;
                }
                case 16:
                    ((Consumer) this.argument).accept(this.target);
                    return;
                case 17:
                    // Defers the actual work to the priority pool, wrapping this runnable as task
                    // code 11.
                    ThreadPool.submitPriorityTask(new HistoryDetailClickListener(11, this));
                    return;
                case 18: {
                    HashMap hashMap = SharedState.registry;
                    try {
                        // A new connector is built for each request, and an exception while
                        // building or starting it is swallowed.
                        DataHolder request = new DataHolder((String) this.argument);
                        android.taobao.windvane.connect.b_2 connector = new android.taobao.windvane.connect.b_2();
                        connector.a = 0;
                        connector.b = null;
                        connector.c(request, (RequestCallback) this.target);
                        return;
                    } catch (Exception e2) {
                        e2.getMessage();
                        hashMap = SharedState.registry;
                        return;
                    }
                }
                case 19: {
                    HashMap hashMap = SharedState.registry;
                    android.taobao.windvane.extra.uc.h_2._access$001((android.taobao.windvane.extra.uc.h_2) this.target, (ValueCallback) this.argument);
                    return;
                }
                case 20:
                    ((JsWebView) ((android.taobao.windvane.jsbridge.c_2) this.target).b.a).evaluateJavascript((String) this.argument);
                    return;
                case 21:
                    ((JsWebView) ((android.taobao.windvane.jsbridge.c_2) this.target).b.a).evaluateJavascript((String) this.argument);
                    return;
                case 22:
                    ((JsWebView) this.target).evaluateJavascript((String) this.argument);
                    return;
                case 23: {
                    android.taobao.windvane.jsbridge.e_2 call = (android.taobao.windvane.jsbridge.e_2) this.argument;
                    ((android.taobao.windvane.jsbridge.h_2) this.target).getClass();
                    android.taobao.windvane.jsbridge.h_2.a(call);
                    return;
                }
                case 24: {
                    DragHelper dragHelper = ((SwipeDismissBehavior) this.target).a;
                    // While the drag helper still has settling to do, this runnable reposts itself
                    // for the view's next animation frame, so each frame advances the settle once.
                    if (dragHelper != null && dragHelper.continueSettling()) {
                        WeakHashMap weakHashMap = Q_2.a;
                        ((View) this.argument).postOnAnimation(this);
                        return;
                    }
                    return;
                }
                case 25: {
                    CreateRequest createRequest = (CreateRequest) this.target;
                    try {
                        // The constructor is invoked with the request's args. The callback gets
                        // (instance, null) on success or (null, error) for any throwable, never
                        // both.
                        com.uc.webview.export.y_2 instance = (com.uc.webview.export.y_2) ((Constructor) this.argument).newInstance((Object[]) createRequest.args);
                        ((ValueCallback) createRequest.callback).onReceiveValue(new Pair(instance, null));
                        return;
                    } catch (Throwable th6) {
                        ((ValueCallback) createRequest.callback).onReceiveValue(new Pair(null, th6));
                        return;
                    }
                }
                case 26: {
                    ((PageCache) this.target).getClass();
                    String str7 = (String) this.argument;
                    // Cuts at the first '#' only when it lies past index 0. For example "a/b#x"
                    // removes key "a/b", while "#x" is removed as the whole string.
                    String substring = str7.indexOf("#") > 0 ? str7.substring(0, str7.indexOf("#")) : str7;
                    PageCache.pages.remove(substring);
                    return;
                }
                case 27:
                    try {
                        RequestRepeater.checkLongRequest((RequestRepeater) this.target, (RequestStatistic) this.argument);
                        return;
                    } catch (Exception e3) {
                        // Errors from the long-request check are logged and swallowed.
                        Logger.error("anet.Repeater", "[checkLongRequet]error", null, e3, new Object[0]);
                        return;
                    }
                case 28: {
                    StreamClient streamClient = (StreamClient) this.target;
                    // The handler goes through ThreadChecker before the frame is passed to
                    // onFrame.
                    ThreadChecker.check(streamClient.handler);
                    streamClient.onFrame((Frame) this.argument);
                    return;
                }
                // Every code not listed above lands here, with target as a StreamClient and
                // argument as bytes. The bytes are written to a buffer created on first use only
                // while recording, and are passed to onData in either case.
                default: {
                    StreamClient streamClient = (StreamClient) this.target;
                    boolean recording = streamClient.recording;
                    byte[] bArr = (byte[]) this.argument;
                    if (recording) {
                        if (streamClient.buffer == null) {
                            streamClient.buffer = DataBuffer.create();
                        }
                        streamClient.buffer.write(bArr, 0, bArr.length);
                    }
                    streamClient.onData(bArr);
                    return;
                }
            }
        } catch (Throwable th7) {
            // Checked throwables from a job pass through run even though Runnable.run declares
            // none.
            throw rethrow(th7);
        }
    }

    // Rethrows any throwable unchanged, without declaring or wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked throwable be thrown here; the RuntimeException
        // return type is never produced and only lets callers write throw.
        throw (T) thrown;
    }
}
