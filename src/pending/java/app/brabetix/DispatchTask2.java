/*
 * A Runnable that carries out one of sixteen unrelated jobs, chosen by the int type fixed at
 * construction, with the three untyped slots target, source and extra holding whatever objects
 * that job needs. run() switches on type, casts the slots to the types that branch expects, and
 * does the work there or in one of two private helpers. Types 0 to 14 cover session connect,
 * launch-time host setup, mtop finish callbacks, header-slim config storage, response dispatch,
 * status handlers, an async call whose result is posted to a Handler, zstd dictionary refresh,
 * voice-session polling, parameter updates, request-finish statistics, a network callback and a
 * multi-path timer; any other type handles a config Intent. Callers must fill each slot with the
 * exact type its branch casts to, or the cast fails. Type 14 also uses source as shared state,
 * because runMultiPathTimer stores the new request handle there for cancelMultiPathTimer to cancel
 * later.
 */
package app.brabetix;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.text.TextUtils;

import anet.channel.TaobaoNetworkAdapter;
import anet.channel.encode.ZstdAttributes;
import anet.channel.statist.BackgroundStatistic;
import anet.channel.statist.BackupHostStatic;
import anet.channel.statist.CatonStatistic;
import anet.channel.statist.DisasterRecoveryReqStatic;
import anet.channel.statist.IllegalityHostStat;
import anet.channel.statist.LauncherInitAsyncStat;
import anet.channel.statist.MultiPathStatistic;
import anet.channel.statist.RequestBodyCompressStat;
import anet.channel.statist.RequestMonitor;
import anet.channel.statist.RequestMonitorFullSampling;
import anet.channel.statist.RequestMonitorOversea;
import anet.channel.statist.RequestStatistic;
import anet.channel.statist.VpnFastDegradeStatistic;
import anet.channel.statist.WifiFgUseCellReqStatic;
import anet.channel.statist.ZstdErrorStatistic;
import anet.channel.strategy.D_2;
import anet.channel.strategy.dispatch.HttpDispatcher$AmdcConditionType;

import com.taobao.tao.remotebusiness.MtopBusiness;
import com.velriria.funaudio.cosyvoice.globalvoice.PermissionRequest;
import com.velriria.funaudio.cosyvoice.ui.activities.GlobalVoiceInputActivity;
import com.velriria.funaudio.cosyvoice.ui.activities.VoiceSession;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mtopsdk.common.util.HeaderHandlerUtil;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.cache.domain.HeadSlimConfigDo;
import mtopsdk.mtop.domain.MtopResponse;

import applog.AppLogger;
import async.InnerCallManager;
import async.ResultCallback;
import app.bridge.core.CallContext;
import caton.CatonCounter;
import config.ConfigStore;
import config.DataCardsBinding;
import detect.DetectorRegistry;
import detect.ExceptionDetector;
import dict.DictInfo;
import executor.TaskExecutor;
import failure.RequestLogger;
import failure.StatStore;
import fragment.FragmentationTask;
import fragment.MultiPathTimerTask;
import fragment.RequestTracker;
import headfilter.HeadSlimFilter;
import headslim.HeadSlimConfigStore;
import headslim.HeadSlimPersistTask;
import hosts.HostRegistry;
import hosts.HostResolver;
import app.network.util.NetworkUtils;
import listener.MtopBusinessListener;
import listener.MtopEventListener;
import listener.MtopFinishEvent;
import listener.MtopListener;
import monitor.StatMonitor;
import mtopcall.NetworkCall;
import mtopcallback.NetworkCallback;
import mtop.request.MtopCallContext;
import mtophandler.ResponseHandler;
import mtophandler.StatusHandler;
import mtopnet.MtopStatusInfo;
import mtopstat.AsyncRunner;
import mtopstat.HighlightText;
import netstate.NetStatus;
import netstate.NetworkMonitor;
import netstate.PingRecorder;
import params.ParamStore;
import repeater.Repeater;
import reporting.RequestReportTask;
import reporting.ResponseStatTask;
import response.ResponseDispatcher;
import response.ResponseTask;
import result.FinishListener;
import result.RequestResult;
import sampling.SamplingConfig;
import session.RequestHandle;
import session.RequestSession;
import trace.RequestTrace;
import tracing.RepeatRecord;
import tracing.TraceCenter;
import ut.ClientConfigHolder;
import util.NetLogger;
import util.ValueMapper;

/**
 * Instances carry no behaviour of their own beyond the switch, so the same class can be queued on
 * executors, posted to Handlers or scheduled on timers for any of the branches.
 */
public final class DispatchTask2 implements Runnable {
    /**
     * Selects the branch in run(). It is final, so one instance always runs the same branch, even
     * when it reposts itself (type 10) or is rescheduled.
     */
    public final int type;

    /**
     * The meaning of each slot changes per type. For example, in type 12 source is a
     * RequestResult, target a Repeater and extra a FinishListener, while in type 8 source is the
     * InnerCallManager and target the Handler.
     */
    public Object target;
    public Object source;
    public Object extra;

    /**
     * Builds a type-8 task with every slot null. The caller must assign source, target and extra
     * before run, because branch 8 posts to target and calls into source.
     */
    public DispatchTask2() {
        this.type = 8;
    }

    /**
     * General constructor with arguments in type, target, source, extra order.
     */
    public DispatchTask2(int type, Object target, Object source, Object extra) {
        this.type = type;
        this.target = target;
        this.source = source;
        this.extra = extra;
    }

    /**
     * Same slots as the four-argument constructor, but taken in source, extra, target, type order.
     */
    public DispatchTask2(Object source, Object extra, Object target, int type, boolean flag) {
        this.type = type;
        this.source = source;
        this.extra = extra;
        this.target = target;
    }

    /**
     * Multi-path timer form. source and extra start null: runMultiPathTimer later fills source
     * with the handle returned by startRequest, and cancelMultiPathTimer tolerates either slot
     * being null.
     */
    public DispatchTask2(FragmentationTask task) {
        this.type = 14;
        this.target = task;
        this.source = null;
        this.extra = null;
    }

    @Override
    public final void run() {
        // Each case ends in return, so exactly one branch runs per call, and unknown type values
        // fall through to the default Intent handler.
        switch (type) {
            case 0: {
                // Connects through the session's strategy address, passing 2 when the strategy is
                // secure and 1 otherwise. The mode comes from the connector's options via
                // ValueMapper, and the callback comes from extra. Any exception is swallowed, so a
                // failed connect leaves no trace here.
                BubbleFanMenuWindow mSession = (BubbleFanMenuWindow) source;
                ConnectTask check = (ConnectTask) target;
                try {
                    ((SessionConnector) check.connector).connect((Context) check.context, mSession.strategy.getAddress(), mSession.strategy.isSecure() ? 2 : 1, ValueMapper.map(((SessionConnector) check.connector).options.mode), 0L, (ConnectCallback) extra);
                } catch (Exception exception) {
                }
                return;
            }
            case 1: {
                // source is a package name. All launch setup below runs only when it equals the
                // one fixed package string; any other value makes the task a no-op.
                String url = (String) source;
                if ("com.taobao.taobao".equals(url)) {
                    // The dispatch host is added to the registry's set before that set is handed
                    // to D_2.d, so the launch-time request includes it.
                    Set<String> set = HostRegistry.instance.getHosts();
                    set.add("orange-dc.m.taobao.com");
                    // The start time is stamped just before the launch dispatch so
                    // LauncherInitAsyncStat can measure from this point.
                    LauncherInitAsyncStat.B = System.currentTimeMillis();
                    NetLogger.info("awcn.TaobaoNetworkAdapter", "[Launcher] Taobao " + 1 + " amdc start!", null);
                    D_2.d(set, HttpDispatcher$AmdcConditionType.LAUNCH_AMDC);
                    // The mapping is parsed from a fixed JSON literal that keys the same host
                    // added above.
                    NetConfig.amdcHostMapping = NetConfig.parseHostMapping("{\"orange-dc.m.taobao.com\":[\"acs\",\"1\",\"false\",\"2\"]}");
                    ArrayList<String> whiteList = new ArrayList<String>();
                    whiteList.add("orange-dc.m.taobao.com");
                    D_2.a(whiteList);
                    // Pre-connection is enabled only when both config flags are true. The combined
                    // result is stored on the adapter so other code sees the same decision, and
                    // extra (a string) and target (the Context) are read only in that case.
                    TaobaoNetworkAdapter.isProcessOptEnable = NetConfig.processOptEnabled && NetConfig.processOptAllowed;
                    if (TaobaoNetworkAdapter.isProcessOptEnable) {
                        NetLogger.info("awcn.TaobaoNetworkAdapter", "[Launcher] Taobao" + 1 + " preConnProcess start!", null);
                        TaobaoNetworkAdapter.preConnTime = TaobaoNetworkAdapter.preConnProcess((String) extra, (Context) target, NetEnv.preConnFlag(), NetEnv.preConnOption(), TaobaoNetworkAdapter.isProcessOptEnable);
                    }
                }
                return;
            }
            // Forwards the finish event in extra to the listener in source, along with the request
            // context taken from target's mtop property.
            case 2:
                ((MtopListener) ((MtopEventListener) source)).onFinish((MtopFinishEvent) extra, ((MtopCallContext) target).mtopProperty.reqContext);
                return;
            case 3:
                // The filter's lock serialises concurrent updates, so the store add and the
                // persist submission happen as one step per config.
                synchronized (((HeadSlimFilter) source).lock) {
                    try {
                        HeadSlimConfigStore store = HeadSlimConfigStore.getInstance();
                        store.add((HeadSlimConfigDo) extra);
                        // Persistence runs asynchronously on AsyncRunner with the updated store;
                        // the lock is released before it actually writes.
                        AsyncRunner.submit(new HeadSlimPersistTask(store, ((HeadSlimFilter) source).context, ((MtopCallContext) target).seqNo));
                    } catch (Exception exception) {
                        // Failures are logged with the call's seqNo and otherwise ignored, so a
                        // bad config never reaches the caller.
                        TBSdkLog.e("mtopsdk.HeadSlimDuplexFilter", ((MtopCallContext) target).seqNo, "[updateHeadSlimConf] add and persist headSlimConf error", exception);
                    }
                }
                return;
            // Delivers a finished mtop response: first copies trace ids and status codes from the
            // response into the call's stats, then invokes the listener, then closes out the
            // stats.
            case 4: {
                MtopCallContext mtopCallContext = (MtopCallContext) source;
                MtopResponse response = (MtopResponse) extra;
                boolean mtopCallback;
                MtopEventListener listener;
                boolean finishedListener;
                try {
                    // Both trace ids are read from the response headers by exact key; a missing
                    // header leaves whatever getSingleHeaderFieldByKey returns.
                    mtopCallContext.stats.traceId = HeaderHandlerUtil.getSingleHeaderFieldByKey(response.getHeaderFields(), "x-s-traceid");
                    mtopCallContext.stats.eagleEyeTraceId = HeaderHandlerUtil.getSingleHeaderFieldByKey(response.getHeaderFields(), "eagleeye-traceid");
                    mtopCallContext.stats.statusCode = response.getResponseCode();
                    mtopCallContext.stats.retCode = response.getRetCode();
                    mtopCallContext.stats.mappingCode = response.getMappingCode();
                    // When the API succeeded and cacheType is 3, statusCode is overwritten with
                    // 304 in place of the response code just copied.
                    if (response.isApiSuccess() && 3 == mtopCallContext.stats.cacheType) {
                        mtopCallContext.stats.statusCode = 304;
                    }
                    // When the builder is an MtopBusiness, the beforeCallback and afterCallback
                    // hooks and the commit below are all skipped for this call.
                    mtopCallback = mtopCallContext.mtopBuilder instanceof MtopBusiness;
                    if (!mtopCallback) {
                        HighlightText.beforeCallback(mtopCallContext.stats);
                    }
                    listener = mtopCallContext.listener;
                    // Decides between onFinished on an MtopBusinessListener and onFinish on an
                    // MtopListener. Any other listener type fails the later cast and is swallowed
                    // by the catch.
                    finishedListener = listener instanceof MtopBusinessListener;
                } catch (Exception exception) {
                    // Any failure while filling the stats abandons delivery entirely, so the
                    // listener is never called for this response.
                    return;
                }
                MtopFinishEvent mtopFinishEvent = (MtopFinishEvent) target;
                try {
                    if (finishedListener) {
                        ((MtopBusinessListener) listener).onFinished(mtopFinishEvent, mtopCallContext.mtopProperty.reqContext);
                    } else {
                        ((MtopListener) listener).onFinish(mtopFinishEvent, mtopCallContext.mtopProperty.reqContext);
                    }
                    // stats.onFinish and the commit run only after the listener returns normally;
                    // if the listener throws, both are skipped silently.
                    mtopCallContext.stats.onFinish();
                    if (!mtopCallback) {
                        HighlightText.afterCallback(mtopCallContext.stats);
                        mtopCallContext.stats.commit();
                    }
                } catch (Exception exception) {
                }
                return;
            }
            case 5: {
                RequestSession r = (RequestSession) source;
                long startDownLoadTime = System.currentTimeMillis();
                long ts = r.statistic.K2;
                // r1 records the elapsed time since t2 just before the response is handed to
                // ResponseDispatcher along with the TaskDispatcher in extra and the listener taken
                // from target.
                r.statistic.r1 = System.currentTimeMillis() - r.statistic.t2;
                ResponseDispatcher.dispatch(r, (TaskDispatcher) extra, ((ResponseTask) target).listener);
                return;
            }
            // Passes the status info in source and the opaque extra object to the ResponseHandler
            // in target.
            case 6:
                ((ResponseHandler) target).handle((MtopStatusInfo) source, extra);
                return;
            // Same as type 6, but the StatusHandler takes only the status info.
            case 7:
                ((StatusHandler) target).handle((MtopStatusInfo) source);
                return;
            case 8: {
                // Runs the call on the current thread, then hands the result to the Handler in
                // target, so the ResultCallback in extra is processed wherever that Handler posts.
                InnerCallManager callback = (InnerCallManager) source;
                Object context = extra;
                Object result = null;
                try {
                    // An exception leaves result null, so the callback is still delivered, with
                    // null, rather than lost.
                    result = callback.call();
                } catch (Exception e) {
                }
                ((Handler) target).post(new MultiTaskRunnable(16, (ResultCallback) context, result, false));
                return;
            }
            // Refreshes a linked zstd dictionary for urlKey (in source) to newDictId (in extra),
            // using target's DataCardsBinding for the dictionary info and call context.
            case 9:
                try {
                    String urlKey = (String) source;
                    String newDictId = (String) extra;
                    // The result of c_2.f gates the whole refresh; when it is false, only a log
                    // line is written.
                    boolean dueToLink = anet.channel.encode.c_2.f(urlKey, newDictId);
                    if (!dueToLink) {
                        NetLogger.info("awcn.ZstdResponseHeader", "dueToLinkDictionary not allow update ", newDictId);
                    } else {
                        NetLogger.info("awcn.ZstdResponseHeader", "dueToLinkDictionary first download or dict use finish, can update", newDictId);
                        long sequence = 0;
                        boolean isRemoteServer = false;
                        // A sequence is taken only when both dictInfo and callContext exist.
                        // Otherwise isRemoteServer stays false and the task logs and returns
                        // before touching any attributes.
                        if (((DataCardsBinding) target).dictInfo != null) {
                            CallContext advance = (CallContext) ((DataCardsBinding) target).callContext;
                            if (advance != null) {
                                sequence = advance.sequence;
                                isRemoteServer = true;
                            }
                        }
                        if (!isRemoteServer) {
                            NetLogger.info("awcn.ZstdResponseHeader", "dueToLinkDictionary  null", newDictId);
                            return;
                        }
                        ZstdAttributes attri = anet.channel.encode.c_2.d(urlKey, newDictId);
                        long nowTime = System.currentTimeMillis();
                        // Throttle check. If the attributes record a last-update time h (any value
                        // other than -1) and fewer than dictUpdateInterval milliseconds have
                        // passed, the refresh is skipped. For example, with an interval of 60000
                        // and h stamped 10000 ms ago, 10000 < 60000, so it returns.
                        if (attri != null && attri.h != -1L) {
                            long intervalTime = nowTime - attri.h;
                            if (intervalTime < NetConfig.dictUpdateInterval) {
                                NetLogger.info("awcn.ZstdResponseHeader", "not allow dueToLinkDictionary!", newDictId, "urlKey", urlKey, "intervalTime", intervalTime);
                                return;
                            }
                        }
                        String extraInfo = null;
                        if (attri != null) {
                            // The sequence is written under the attributes' own monitor so
                            // concurrent readers of that object see it consistently.
                            synchronized (attri) {
                                attri.c = sequence;
                            }
                            // When sync is enabled, b_2.i runs under the c_2 class lock so it does
                            // not interleave with other code holding that lock.
                            if (NetConfig.dictSyncEnabled) {
                                synchronized (anet.channel.encode.c_2.class) {
                                    anet.channel.encode.b_2.i(urlKey, newDictId, false);
                                }
                            }
                            extraInfo = anet.channel.encode.c_2.a(urlKey, attri, newDictId);
                        }
                        boolean ifNullExtraInfo = false;
                        // An empty extraInfo is treated the same as null: both mean there is
                        // nothing to compare against.
                        if (extraInfo == null || extraInfo.isEmpty()) {
                            ifNullExtraInfo = true;
                        }
                        boolean isDictLinkChange = false;
                        // A change is flagged only when extraInfo exists and differs, ignoring
                        // case, from the stored dictInfo.extraInfo.
                        if (!ifNullExtraInfo && !extraInfo.equalsIgnoreCase((String) ((DictInfo) ((DataCardsBinding) target).dictInfo).extraInfo)) {
                            isDictLinkChange = true;
                        }
                        String dictUrl = (String) ((DictInfo) ((DataCardsBinding) target).dictInfo).url;
                        // The update proceeds only if the dictionary URL is non-empty and either
                        // extraInfo was null or empty or it changed. For example, extraInfo "v2"
                        // against stored "V2" is equal ignoring case, so the refresh is skipped.
                        if (dictUrl == null || dictUrl.isEmpty() || (!ifNullExtraInfo && !isDictLinkChange)) {
                            NetLogger.info("awcn.ZstdResponseHeader", "dueToLinkDictionary not need update", newDictId);
                            return;
                        } else {
                            if (attri != null) {
                                // h is stamped only once an update is actually going ahead, so the
                                // throttle above measures from the last real attempt, not from
                                // skipped ones.
                                attri.h = nowTime;
                            }
                            NetLogger.info("awcn.ZstdResponseHeader", "dueToLinkDictionary need update", newDictId);
                        }
                        // The scheme is chosen by a case-sensitive "https" prefix. The same scheme
                        // and the URL's host are then passed to HostResolver to get the host list
                        // used for sending.
                        boolean isHTTPS = ((String) ((DictInfo) ((DataCardsBinding) target).dictInfo).url).startsWith("https");
                        URL url = new URL((String) ((DictInfo) ((DataCardsBinding) target).dictInfo).url);
                        List<String> insWhiteHost = HostResolver.resolve(isHTTPS ? "https" : "http", url.getHost());
                        long bqdTime = System.currentTimeMillis();
                        // At most two sends, with retry values 0 and 1. A non-zero result ends the
                        // task at once; a zero result moves on to the next attempt. bqdTime is
                        // taken once, so both attempts share the same start time.
                        byte urlRetryTime = 0;
                        while (urlRetryTime <= 1) {
                            if (((DataCardsBinding) target).sendDictUrl(insWhiteHost, url, isDictLinkChange, sequence, newDictId, urlKey, urlRetryTime, isHTTPS, bqdTime) != 0){
                                NetLogger.info("awcn.ZstdResponseHeader", "dueToLinkDictionary sendOneDictUrl break retry=" + urlRetryTime, newDictId);
                                return;
                            }
                            urlRetryTime++;
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including a malformed dictionary URL, is logged with its text
                    // appended, and newDictId is included for context.
                    NetLogger.info("awcn.ZstdResponseHeader", StringHelper.appendError(e, new StringBuilder("dueToLinkDictionary  error=")), (String) extra);
                }
                return;
            case 10: {
                // A self-rescheduling poll. It acts only while the activity is open and both the
                // session in extra and the request in target are still the current ones; otherwise
                // the loop simply stops.
                GlobalVoiceInputActivity activity = (GlobalVoiceInputActivity) source;
                if (!activity.closed) {
                    VoiceSession session = (VoiceSession) extra;
                    if (activity.currentSession == session) {
                        PermissionRequest request = (PermissionRequest) target;
                        if (session.request == request) {
                            // The condition is re-checked after handleAction, so a poll that
                            // replaces the session or request ends the loop instead of reposting.
                            // When it still matches, the same instance is reposted to run again in
                            // 200 ms.
                            activity.handleAction("poll");
                            if (activity.currentSession == session && session.request == request) {
                                activity.handler.postDelayed(this, 200L);
                            }
                        }
                    }
                }
                return;
            }
            case 11:
                // Passes source, extra and the Map in target straight to ParamStore.update.
                ParamStore.update((String) source, (String) extra, (Map) target);
                return;
            case 12:
                this.finishRequest();
                return;
            case 13:
                // Any exception thrown by the callback is logged with the NetworkCall's seqNo and
                // does not propagate to the executor.
                try {
                    ((NetworkCallback) source).onResponse((MtopStatusInfo) extra);
                } catch (Exception e) {
                    TBSdkLog.e("mtopsdk.ANetworkCallImpl", ((NetworkCall) target).seqNo, "[enqueue]call NetworkCallback.onResponse error.", e);
                }
                return;
            case 14:
                this.runMultiPathTimer();
                return;
            default: {
                // Applies a key/value pair from an Intent to the client config store, but only
                // when the Intent names a package and that package matches this app's package,
                // ignoring case. A missing or different package is ignored silently.
                Intent intent = (Intent) extra;
                try {
                    Context context = (Context) source;
                    String myPkg = context.getPackageName();
                    if (!TextUtils.isEmpty(myPkg)) {
                        String intentPkg = intent.getPackage();
                        if (!TextUtils.isEmpty(intentPkg) && myPkg.equalsIgnoreCase(intentPkg)) {
                            ConfigStore.put((ConfigStore) ((ClientConfigHolder) target).store, intent.getStringExtra("key"), intent.getStringExtra("value"));
                        }
                    }
                } catch (Throwable e) {
                    // Catches Throwable, so even errors from the cast or from ConfigStore are only
                    // logged.
                    AppLogger.error("UTClientConfigMgr", e);
                }
                return;
            }
        }
    }

    /**
     * Decides whether the multi-path timer should launch a second request for the
     * FragmentationTask in target. The whole decision runs under the request's lock so it cannot
     * race with other code holding that lock.
     */
    private final void runMultiPathTimer() {
        int taskId = ((FragmentationTask) target).info.taskId;
        NetLogger.info("anet.FragmentationTask", "[fragmentation] task[" + taskId + "] multi-path timer[" + this.hashCode() + "] running", ((FragmentationTask) target).request.seq);
        synchronized (((FragmentationTask) target).request) {
            BubbleFanMenuWindow session;
            // Only state 1 proceeds; every other state just logs and exits.
            if (((FragmentationTask) target).state == 1) {
                boolean enableMultiPath = false;
                // Availability and the long-link session are read under pathState's own lock,
                // separately from the request lock held above.
                synchronized (((FragmentationTask) target).pathState) {
                    enableMultiPath = ((FragmentationTask) target).pathState.available;
                }
                if (!enableMultiPath) {
                    NetLogger.info("anet.FragmentationTask", "[fragmentation] task[" + taskId + "] multi-path timer exit with multi-path UNAVAILABLE", ((FragmentationTask) target).request.seq);
                } else if (((FragmentationTask) target).retryCount >= 1) {
                    NetLogger.info("anet.FragmentationTask", "[fragmentation] task[" + taskId + "] multi-path timer exit with OVER retry limitation: " + (((FragmentationTask) target).retryCount), ((FragmentationTask) target).request.seq);
                } else {
                    synchronized (((FragmentationTask) target).pathState) {
                        session = ((FragmentationTask) target).pathState.longLinkSession;
                    }
                    // An existing long-link session is preferred. Only when none exists is a
                    // short-link session created and flagged as multi-path. Both routes set
                    // pathType to 1, call startRequest with 2, and keep the returned handle in
                    // source for cancelMultiPathTimer.
                    if (session != null) {
                        NetLogger.info("anet.FragmentationTask", "[fragmentation] task[" + taskId + "] multi-path timer trigger a new request with LONG_LINK(mp)", ((FragmentationTask) target).request.seq);
                        ((FragmentationTask) target).info.pathType = 1;
                        source = ((FragmentationTask) target).startRequest(session, 2);
                    } else {
                        session = ((FragmentationTask) target).pathState.createShortLinkSession();
                        NetLogger.info("anet.FragmentationTask", "[fragmentation] task[" + taskId + "] multi-path timer trigger a new request with SHORT_LINK(mp)", ((FragmentationTask) target).request.seq);
                        session.setMultiPath(true);
                        ((FragmentationTask) target).info.pathType = 1;
                        source = ((FragmentationTask) target).startRequest(session, 2);
                    }
                }
            } else {
                NetLogger.info("anet.FragmentationTask", "[fragmentation] task[" + taskId + "] multi-path timer exit with state: " + ((FragmentationTask) target).state, ((FragmentationTask) target).request.seq);
            }
        }
    }

    /**
     * Cancels whatever the timer has started or scheduled. The handle in source comes from
     * runMultiPathTimer, and the MultiPathTimerTask in extra is flagged cancelled. Either slot may
     * be null, in which case that step is skipped.
     */
    public void cancelMultiPathTimer() {
        NetLogger.info("anet.FragmentationTask", "[fragmentation] task[" + (((FragmentationTask) target).info.taskId) + "] cancel multi-path timer", ((FragmentationTask) target).request.seq);
        RequestHandle multiPathTimer = (RequestHandle) source;
        if (multiPathTimer != null) {
            multiPathTimer.cancel();
        }
        MultiPathTimerTask multiPathTimerTask = (MultiPathTimerTask) extra;
        if (multiPathTimerTask != null) {
            multiPathTimerTask.cancelled = true;
        }
    }

    /**
     * Completes a request: source is the RequestResult, target the Repeater and extra the
     * FinishListener. It times and invokes the listener, then fills and reports statistics. The
     * fixed order matters because several timestamps are taken relative to callbackStart and
     * invokeStart.
     */
    private final void finishRequest() {
        ((RequestResult) source).payload = null;
        try {
            RequestTracker.instance.finish(((Repeater) target).context);
            long callbackStart = System.currentTimeMillis();

            boolean statistFeedback = ((Repeater) target).context.config.feedbackEnabled;

            if (statistFeedback) ((Repeater) target).context.feedback.onFinishStart(((Repeater) target).request, (FinishListener) extra, ((RequestResult) source).code, ((RequestResult) source).statistic);

            // The active count is decremented before the listener runs, so T1 below records the
            // count without this request.
            Repeater.activeCount.decrementAndGet();
            RequestStatistic reqStat = ((RequestResult) source).statistic;
            if (reqStat != null) {
                reqStat.W2 = callbackStart;
                reqStat.F2 = ((Repeater) target).responseTime;
                reqStat.K1 = ((Repeater) target).responseSize;
                if (NetConfig.traceEventEnabled) {
                    TraceCenter.eventTracer.event(reqStat.R2, "netRspCbStart", null);
                }
                // B1 adds the earlier j1 to the time since r2. For example, with j1 = 50, r2 =
                // 1000 and callbackStart = 1400, B1 = 50 + 400 = 450. The caton check below
                // compares B1 against 3000.
                reqStat.z1 = callbackStart - reqStat.x2;
                reqStat.B1 = reqStat.j1 + (callbackStart - reqStat.r2);
                reqStat.c();
                reqStat.T1 = Repeater.activeCount.get();
                ((RequestResult) source).monitor.record(reqStat);
            }
            long invokeStart = System.currentTimeMillis();
            ((FinishListener) extra).onFinished((RequestResult) source);
            ((Repeater) target).callbackCost += System.currentTimeMillis() - invokeStart;

            if (reqStat != null) {
                // W2, first set to callbackStart above, is overwritten here with invokeStart, so
                // the final value marks the listener call.
                reqStat.W2 = invokeStart;
                reqStat.k2 = invokeStart;
                reqStat.L1 = ((Repeater) target).callbackCost;
                long callbackEnd = System.currentTimeMillis();
                reqStat.X2 = callbackEnd;
                if (NetConfig.traceEventEnabled) {
                    TraceCenter.eventTracer.event(reqStat.R2, "netRspCbEnd", null);
                }
                // A1 spans from callbackStart to after the listener, so it includes the statistics
                // work done before the listener as well as the listener itself.
                reqStat.A1 = callbackEnd - callbackStart;
                // fillStatistic runs exactly once per finish: here when l0 is false, or after the
                // end feedback, followed by g(), when l0 is true.
                if (!reqStat.l0) {
                    Repeater.fillStatistic((Repeater) target, reqStat);
                }
                reqStat.i3 = callbackStart;
            }

            // The end feedback and the trace finish are exclusive: the trace is finished only when
            // feedback is disabled and a trace exists.
            if (((Repeater) target).context.config.feedbackEnabled)
                ((Repeater) target).context.feedback.onFinishEnd(((RequestResult) source).code, reqStat);
            else if (((Repeater) target).trace != null) {
                ((Repeater) target).trace.finish(RequestTrace.FINISH_STAGE);
            }

            if (reqStat != null) {

                if (reqStat.l0) {
                    Repeater.fillStatistic((Repeater) target, reqStat);
                    reqStat.g();
                }
                // a2 measures how long NetStatus.snapshot took, since O2 is stamped immediately
                // before it.
                reqStat.O2 = System.currentTimeMillis();
                reqStat.s0 = NetStatus.snapshot();
                reqStat.a2 = (System.currentTimeMillis() - reqStat.O2);

                // At most one repeat record is taken per finish. J is the gap from that record's
                // time to r2, and M is set only when the record's type is not 1.
                RepeatRecord repeatItem = TraceCenter.repeatTracker.poll();
                if (repeatItem != null) {
                    NetLogger.debug("anet.Repeater", repeatItem.toString(), ((Repeater) target).seq);
                    reqStat.J = reqStat.r2 - repeatItem.time;
                    reqStat.I = repeatItem.type;
                    if (reqStat.I != 1) {
                        reqStat.M = repeatItem.time - repeatItem.previousTime;
                    }
                    reqStat.L = (repeatItem.flag ? 1 : 0);
                    reqStat.N = repeatItem.extra;
                }

                NetLogger.info("anet.Repeater", "[falcoId:" + reqStat.R0 + "]end, " + reqStat.toString(), ((Repeater) target).seq);
                TraceCenter.eventTracer.event(reqStat.R2, "netFinish", reqStat.toString());
                if (NetEnv.supportsRestrictBackground()) {
                    ConnectivityManager cm = NetworkMonitor.connectivityManager;
                    // restrictBg is -1 when no ConnectivityManager is available.
                    reqStat.d("restrictBg", (cm != null) ? cm.getRestrictBackgroundStatus() : -1);
                }

                // Setting k after the submit ensures a second finish on the same statistic does
                // not report again.
                if (NetConfig.isRequestReportEnabled() && reqStat.A0 == false && reqStat.k == false) {
                    TaskExecutor.submitLow(new RequestReportTask(reqStat.j, reqStat.a, ((RequestResult) source).code, reqStat.F0));
                    reqStat.k = true;
                }


                // K is set only when both times are positive and r2 is later than the reference
                // time, so it is never zero or negative.
                if (reqStat.r2 > 0 && NetEnv.referenceTime > 0 && reqStat.r2 > NetEnv.referenceTime)
                    reqStat.K = reqStat.r2 - NetEnv.referenceTime;

                ((Repeater) target).context.traceRecorder.mark("RequestUserInfo");

                // 发送caton请求
                if ((reqStat.q == 0 || reqStat.B1 >= 3000L && !"mtlexternal.alibabausercontent.com".equalsIgnoreCase(reqStat.a))
                        && "fg".equals(reqStat.D) && reqStat.Q0 <= 0 && !reqStat.a.endsWith(".tdum.alibaba.com")) {
                    // Because && binds tighter than ||, a request counts as a caton when it was
                    // not retried (q == 0), or when B1 reached 3000 on a host other than the
                    // excluded one. In both cases it must also be foreground, have Q0 <= 0, and
                    // have a host outside the excluded suffix. For example, q = 1, B1 = 3500, "fg"
                    // and Q0 = 0 gives a count.
                    CatonCounter.catonCount.incrementAndGet();
                    CatonCounter.sessionCatonCount.incrementAndGet();
                    StatMonitor.instance.commit(new CatonStatistic(reqStat));
                }
                // 发送zstd请求
                if (reqStat.y0) {
                    // Reported with f fixed at 1 and the "zstd-remote" label, together with the
                    // host and URL fields.
                    ZstdErrorStatistic zstdErrorStatistic = new ZstdErrorStatistic(reqStat.a, reqStat.G, "zstd-remote");
                    zstdErrorStatistic.f = 1;
                    StatMonitor.instance.commit(zstdErrorStatistic);
                }
                // z0 splits reporting: when false, the statistic itself is committed; when true,
                // WifiFgUseCellReqStatic is committed instead, if reporting is enabled.
                if (reqStat.z0 == false) {
                    StatMonitor.instance.commit(reqStat);
                }
                // A type-5 DispatchTask carrying the statistic is queued while the StatStore class
                // lock is held.
                synchronized (StatStore.class) {
                    TaskExecutor.submitNormal(new DispatchTask(5, reqStat));
                }
                // 统计wifi环境使用
                if (NetConfig.isRequestReportEnabled() && reqStat.z0) {
                    StatMonitor.instance.commit(new WifiFgUseCellReqStatic(reqStat));
                }
                // 容灾请求统计
                if (reqStat.M0) {
                    NetConfig.recordDisasterRecovery(reqStat.r, reqStat.a, ((Repeater) target).seq);
                    StatMonitor.instance.commit(new DisasterRecoveryReqStatic(reqStat));
                }
                // 多地址重试请求统计
                if (reqStat.N0 >= 0)
                    StatMonitor.instance.commit(new BackupHostStatic(reqStat));


                // heicRequest is true for either of the two image hosts, and notRetry is true when
                // q is 0. Both flags are sent along with u1 minus w1 on the stat pool.
                boolean heicRequest = "heic.alicdn.com".equalsIgnoreCase(reqStat.a) || "gw.alicdn.com".equalsIgnoreCase(reqStat.a);
                boolean notRetry = (reqStat.q == 0);
                TaskExecutor.statPool.submit(new ResponseStatTask(notRetry, heicRequest, reqStat.Y1, ((Repeater) target).seq, reqStat.u1 - reqStat.w1, reqStat.Z1));

                // 发送multi path请求
                if (reqStat.f0 == 1) {
                    // Committed only when f0 is exactly 1.
                    MultiPathStatistic mps = new MultiPathStatistic(reqStat);
                    StatMonitor.instance.commit(mps);
                }
                // 发送vpn快速降级请求
                if (reqStat.q0 == 1 || reqStat.g || reqStat.f) {
                    // Any one of q0 == 1, g or f triggers the report.
                    VpnFastDegradeStatistic vpnFastDegradeStatistic = new VpnFastDegradeStatistic(reqStat);
                    StatMonitor.instance.commit(vpnFastDegradeStatistic);
                }
                // 后台请求统计
                if ("bg".equalsIgnoreCase(reqStat.D)) {
                    // The host-level "bg" match ignores case, unlike the "fg" check above.
                    StatMonitor.instance.commit(new BackgroundStatistic(reqStat));
                }
                // 请求体压缩统计
                if (NetConfig.bodyCompressStatEnabled && ((Repeater) target).context.isBodyCompressEnabled() && NetConfig.isHostInList(reqStat.a, NetConfig.bodyCompressHosts)) {
                    // 包含请求体才统计
                    if (reqStat.I0 != null) {
                        // Requires the global flag, the context setting and a listed host, and is
                        // skipped when no request body was recorded (I0 is null).
                        RequestBodyCompressStat requestBodyCompressStat = new RequestBodyCompressStat();
                        requestBodyCompressStat.a = reqStat.a;
                        requestBodyCompressStat.b = reqStat.G;
                        requestBodyCompressStat.c = reqStat.H0;
                        requestBodyCompressStat.d = reqStat.I0;
                        requestBodyCompressStat.e = reqStat.H1;
                        requestBodyCompressStat.f = reqStat.Z0_3;
                        requestBodyCompressStat.g = reqStat.b1;
                        StatMonitor.instance.commit(requestBodyCompressStat);
                    }
                }

                // 域名不在合法列表中时上报
                boolean needCommit = false;
                try {
                    String str = reqStat.a;
                    // The host counts as legal when it equals a listed entry or ends with "." plus
                    // that entry. For example, with "example.com" listed, "api.example.com"
                    // passes, but "badexample.com" does not. An empty host, or a null or empty
                    // list, never commits.
                    if (!TextUtils.isEmpty(str) && NetConfig.legalHosts != null && !NetConfig.legalHosts.isEmpty()) {
                        Iterator<String> iterator = NetConfig.legalHosts.iterator();
                        while (true) {
                            if (iterator.hasNext()) {
                                String host = iterator.next();
                                if (str.equals(host) || str.endsWith("." + host)) {
                                    break;
                                }
                            } else {
                                needCommit = true;
                                break;
                            }
                        }
                    }
                    if (needCommit) {
                        StatMonitor.instance.commit(new IllegalityHostStat());
                    }
                } catch (Throwable e) {
                    Object[] objArr = {"e", e};
                    // Failures of the host check are logged and do not stop the reporting below.
                    NetLogger.info("anet.Repeater", "[onFinish] commit illegalityHost fail!", ((Repeater) target).seq, objArr);
                }

                RequestLogger.instance.log(reqStat);

                // A positive F0 triggers a refresh of the network environment state.
                if (reqStat.F0 > 0)
                    NetEnv.refreshState();

                // A request counts as a ping when S1 equals "ping", ignoring case. This flag is
                // recorded per seq and also forces full sampling below.
                final boolean ping = "ping".equalsIgnoreCase(reqStat.S1);
                PingRecorder.record(((Repeater) target).seq, ping);

                // 全量采样：命中采样域名、路径、URL 或 ping 请求时上报
                if (!reqStat.z0) {
                    String host = reqStat.a;
                    List<String> checkList = SamplingConfig.fullSampleHosts;
                    boolean inCheckList = (checkList != null) && checkList.contains(host);
                    // Full sampling fires on any one match: the host list (which may be null), a
                    // path pattern, a URL pattern, or ping. It never fires when z0 is set.
                    if (inCheckList || SamplingConfig.matches(SamplingConfig.fullSamplePatterns, reqStat.o) || NetConfig.matchesAny(reqStat.G, NetConfig.fullSampleUrls) || ping) {
                        StatMonitor.instance.commit(new RequestMonitorFullSampling(reqStat));
                    }
                }

                if (!reqStat.z0 && reqStat.v0 == 0) {
                    // Committed only when v0 is 0 and z0 is false.
                    StatMonitor.instance.commit(new RequestMonitorOversea(reqStat));
                }
                //上报ipv6的请求
                try {
                    // Either the connected address b or the "firstIp" entry of H qualifies as
                    // IPv6. Any exception in this check is ignored.
                    String ipStr1 = reqStat.b;
                    String ipStr2 = null;
                    if (reqStat.H != null) {
                        ipStr2 = reqStat.H.optString("firstIp");
                    }
                    if (NetworkUtils.isIpv6Address(ipStr1) || NetworkUtils.isIpv6Address(ipStr2)) {
                        StatMonitor.instance.commit(new RequestMonitor(reqStat));
                    }
                } catch (Exception e) {
                }
                anetwork.channel.stat.a_2.a.j(((Repeater) target).context.getRequest(), ((RequestResult) source).monitor);

                // 进行异常检测
                if (DetectorRegistry.started.get()) {
                    // Detection is queued only when the registry has started and the config
                    // enables it; when it is disabled, only a debug line is written.
                    ExceptionDetector detector = DetectorRegistry.detector;
                    if (!NetConfig.exceptionDetectEnabled) {
                        NetLogger.debug("anet.ExceptionDetector", "exception detect closed.", null);
                    } else {
                        TaskExecutor.submitNormal(new MultiTaskRunnable(1, detector, reqStat));
                    }
                }
                if (SamplingConfig.asyncDetectEnabled) {
                    // Runs independently of the detector above, on the auxiliary pool, as a
                    // type-27 MultiTaskRunnable with the Repeater and the statistic.
                    TaskExecutor.auxPool.submit(new MultiTaskRunnable(27, (Repeater) target, reqStat));
                }
            }
        } catch (Throwable e) {
            // Any Throwable from the whole finish path is caught here, so the listener may already
            // have run even though later reporting failed.
            NetLogger.info("anet.Repeater", "[onFinish] fail!", ((Repeater) target).seq, "e", e);
            StackTraceElement[] stack = e.getStackTrace();
            if (stack != null) {
                // Logs at most 41 frames (indices 0 to 40), one line per frame.
                for (int i = 0; i < stack.length && i <= 40; i++)
                    NetLogger.info("anet.Repeater", "[onFinish] fail! i=" + i, ((Repeater) target).seq, "str1", stack[i].toString());
            }
        }
    }
}
