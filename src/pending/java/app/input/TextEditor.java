/*
 * Serves three roles chosen by the constructor and the caller: an editor helper for the input
 * method, one node of a request interceptor chain, and a lazily built log-queue singleton. In the
 * editor role, every read goes through the current input connection taken from the adapter in
 * service. replaceText opens a batch edit and counts it in batchDepth; isTextAt and
 * hasDocumentText return null while it is open, and runPending defers the task in target until it
 * closes. In the chain role, proceed walks the interceptor registry from batchDepth, recursing
 * through new nodes, and then dispatches the request by stub, QoS queue, range split, wifi
 * detection or a direct run. The singleton only gates a one-time queue flush.
 */
package app.input;

import app.brabetix.MultiTaskRunnable;
import netsupport.NetworkConfig;
import app.brabetix.StringFormatter;
import netsupport.WireRequest;
import latency.CarrierHosts;
import latency.LowLatencyProbe;
import latency.MncState;
import dispatch.LocalResponseRunner;
import app.request.NetworkRequestTask;
import dispatch.QosScheduler;
import dispatch.RequestRunnable;
import dispatch.RequestRunner;
import requestconfig.RequestConfig;
import chain.BridgeRequest;
import netrequest.Request;
import netrequest.RequestBuilder;
import interceptors.Callback;
import interceptors.InterceptorRegistry;
import netintercept.Interceptor;
import orangeheaders.OrangeHeaderSwitch;
import stub.StubResponse;
import stubregistry.StubEntry;
import stubregistry.StubRegistry;
import stubconfig.StubConfig;
import snapshot.TextSnapshot;
import compat.EditorCompat;
import netlog.NetLogger;
import tasks.TaskExecutor;
import applog.AppLogger;
import listeners.ActivityListener;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.SurroundingText;

import anet.channel.statist.RequestStatistic;

import com.taobao.orange.OConstant;
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService;
import com.velriria.funaudio.cosyvoice.ImeCallbackAdapter;
import com.velriria.funaudio.cosyvoice.CommitTextRunnable;
import com.velriria.funaudio.cosyvoice.ImeServiceTask;
import com.velriria.funaudio.cosyvoice.TaskRunnable;
import com.velriria.funaudio.cosyvoice.tools.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class TextEditor {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully initialized instance
     * to other threads.
     */
    public static volatile TextEditor instance;

    /**
     * Role-dependent slot: the pending editor task, the interceptor chain's request,
     * or the log queue's counter.
     */
    public Object target;

    /**
     * Editor role: the number of open batch edits from replaceText, and runPending does nothing
     * while it is nonzero. Chain role: the registry index where the interceptor scan starts.
     * getInstance sets it to 200.
     */
    public int batchDepth;

    /** Role-dependent slot: the IME adapter, the current request, or the log queue. */
    public Object service;

    /** Role-dependent slot: the main-thread handler, the callback, or the initialized flag. */
    public Object sharedState;

    /**
     * The cast only holds in the editor role, where service is the adapter. The result may be
     * null, and every caller checks it before use.
     */
    public InputConnection getInputConnection() {
        ImeCallbackAdapter adapter = (ImeCallbackAdapter) service;
        FunAudioInputMethodService ims = adapter.inputMethodService;
        ExecutorService executor = FunAudioInputMethodService.ioExecutor;
        return ims.getCurrentInputConnection();
    }

    /**
     * Returns null when there is no connection. Otherwise it passes n through with flags 0.
     */
    public CharSequence getTextBeforeCursor(int n) {
        InputConnection ic = getInputConnection();
        return ic != null ? ic.getTextBeforeCursor(n, 0) : null;
    }

    /**
     * Tri-state check that text sits at absolute offset, with currentText as the expected document
     * length (negative skips that check). It returns null when unknown: no connection, a batch
     * edit in progress, a bad argument, or extraction failed or threw. It returns FALSE on a
     * length or content mismatch and TRUE on a match.
     */
    public Boolean isTextAt(int offset, int currentText, String text) {
        InputConnection ic = getInputConnection();
        // While replaceText holds a batch edit open, batchDepth is positive and the check declines
        // to answer.
        if (ic == null || batchDepth > 0 || offset < 0 || text == null) {
            return null;
        }
        try {
            ExtractedText extracted = ic.getExtractedText(new ExtractedTextRequest(), 0);
            if (extracted == null) {
                return null;
            }
            CharSequence segment = extracted.text;
            if (segment == null) {
                return null;
            }
            // The length is compared only when the extracted window starts at document offset 0.
            // Example: expected length 10 but extracted text of length 12 gives FALSE.
            if (currentText >= 0 && extracted.startOffset == 0 && segment.length() != currentText) {
                return Boolean.FALSE;
            }
            // Converts the absolute offset into an index inside the extracted window. Example:
            // offset 15, startOffset 10 and text "abc" give start 5 and end 8. A window of length
            // 7 then yields FALSE instead of an out-of-range subSequence.
            int start = offset - extracted.startOffset;
            int end = start + text.length();
            return start >= 0 && end <= extracted.text.length()
                    ? Boolean.valueOf(text.contentEquals(extracted.text.subSequence(start, end)))
                    : Boolean.FALSE;
        } catch (Throwable error) {
            Logger.INSTANCE.w("TextEditor", "isTextAt: extracted text unavailable");
            return null;
        }
    }

    /**
     * Requires sharedState to be the main-thread Handler (editor role). On that handler's own
     * thread the task runs before this method returns; on any other thread it is posted and runs
     * later, in post order.
     */
    public void runOnMainThread(Runnable runnable) {
        TaskRunnable task = new TaskRunnable(9, this, runnable);
        Looper currentLooper = Looper.myLooper();
        Handler handler = (Handler) sharedState;
        if (currentLooper == handler.getLooper()) {
            task.run();
            return;
        }
        handler.post(task);
    }

    /** Runs the next applicable interceptor, or dispatches the request once the chain is exhausted. */
    public Future proceed(Request request, Callback callback) {
        // In the chain role, target is the shared BridgeRequest. A cancelled task stops here,
        // before any interceptor is chosen or the request is dispatched, and null is returned.
        BridgeRequest bridgeRequest = (BridgeRequest) this.target;
        if (((NetworkRequestTask) bridgeRequest.netTask).cancelled.get()) {
            NetLogger.e("anet.UnifiedRequestTask", "request canneled or timeout in processing interceptor", request.seq);
            return null;
        }
        boolean exhaustedInterceptors = false;
        if (this.batchDepth < InterceptorRegistry.interceptors.size()) {
            ((NetworkRequestTask) bridgeRequest.netTask).requestConfig.stat.b3 = BridgeRequest.captureStartTime(bridgeRequest);
            // Bit 1 and bit 2 of these flags each remove one specific registry interceptor from
            // the scan below.
            long requestFlags = ((NetworkRequestTask) bridgeRequest.netTask).requestConfig.interceptorFlags;
            int index = this.batchDepth;
            Pair<Integer, Interceptor> resolvedInterceptor;
            // Scans forward from batchDepth for the first interceptor not removed by the flags.
            // Example: flags 3 and a registry of [firstFlagInterceptor, secondFlagInterceptor, X]
            // starting at 0 skips both and picks X at index 2. Running off the end yields a pair
            // with a null interceptor.
            while (true) {
                if (index >= InterceptorRegistry.interceptors.size()) {
                    Interceptor selectedInterceptor = null;
                    resolvedInterceptor = new Pair<Integer, Interceptor>(index, selectedInterceptor);
                    break;
                }
                Interceptor networkInterceptor = (Interceptor) InterceptorRegistry.interceptors.get(index);
                // Flag bits 2 and 1 each skip one particular interceptor.
                boolean skipForSecondFlag = (2L & requestFlags) != 0L && networkInterceptor == InterceptorRegistry.secondFlagInterceptor;
                boolean skipForFirstFlag = (1L & requestFlags) != 0L && networkInterceptor == InterceptorRegistry.firstFlagInterceptor;
                if (!skipForSecondFlag && !skipForFirstFlag) {
                    resolvedInterceptor = new Pair<Integer, Interceptor>(index, networkInterceptor);
                    break;
                }
                index++;
            }
            boolean continueWithInterceptorChain = !resolvedInterceptor.equals(null);
            if (continueWithInterceptorChain) {
                int interceptorIndex = (Integer) resolvedInterceptor.first;
                // The node records the chosen index, so the next node it creates starts one past
                // it.
                this.batchDepth = interceptorIndex;
                Interceptor selectedInterceptor = (Interceptor) resolvedInterceptor.second;
                if (interceptorIndex < InterceptorRegistry.interceptors.size() && selectedInterceptor != null) {
                    ((NetworkRequestTask) bridgeRequest.netTask).requestConfig.stat.a3 = selectedInterceptor.toString();
                    // The next node shares the same BridgeRequest and receives depth + 1, the
                    // current request and the callback. Its service field is the request that the
                    // header rebuilds below start from.
                    TextEditor nextChain = new TextEditor((BridgeRequest) this.target, this.batchDepth + 1, request, callback);
                    boolean canUseCachedDomain = false;
                    // A request matches when its non-empty host contains any string from the
                    // static set s, provided t is not O_EVENT and the set is non-empty. The first
                    // match ends the search.
                    if (com.taobao.orange.n_2.t != OConstant.UPDMODE.O_EVENT && !TextUtils.isEmpty(request.url.host) && !com.taobao.orange.n_2.s.isEmpty()) {
                        Iterator cachedDomainIterator = com.taobao.orange.n_2.s.iterator();
                        while (true) {
                            if (!cachedDomainIterator.hasNext()) {
                                break;
                            }
                            String cachedDomain = (String) cachedDomainIterator.next();
                            if (request.url.host.contains(cachedDomain)) {
                                canUseCachedDomain = true;
                                break;
                            }
                        }
                    }
                    boolean requestUsesBetaDomain = false;
                    // When flag d is set and the host exactly equals the entry of u_2.e picked by
                    // x.a, the request is marked for orangeRequest and also counts as a match.
                    if (com.taobao.orange.n_2.d) {
                        String betaDomain = com.taobao.orange.u_2.e[com.taobao.orange.n_2.x.a];
                        if (betaDomain.equals(request.url.host)) {
                            requestUsesBetaDomain = true;
                            canUseCachedDomain = true;
                        }
                    }
                    if (canUseCachedDomain) {
                        RequestBuilder builder = null;
                        // Every builder here starts from nextChain.service, the request passed
                        // into this node, and the rebuilt result replaces the local request.
                        if (com.taobao.orange.n_2.u > 0) {
                            if (requestUsesBetaDomain) {
                                builder = ((Request) nextChain.service).newBuilder();
                                builder.orangeRequest = true;
                            } else {
                                builder = ((Request) nextChain.service).newBuilder();
                            }
                            if (com.taobao.orange.n_2.a) {
                            }
                            // The header choice depends on u. Case 1 adds the q header (value n),
                            // then the dq header (value o). Case 2 adds dq, and adds q only when w
                            // is set. Any other positive value adds only q. Example: u 2 with w
                            // false and o non-empty adds just dq. Empty values are never added.
                            switch (com.taobao.orange.n_2.u) {
                                case 1:
                                    if (!TextUtils.isEmpty(com.taobao.orange.n_2.n)) {
                                        builder.addHeader("a-orange-q", com.taobao.orange.n_2.n);
                                    }
                                    if (!TextUtils.isEmpty(com.taobao.orange.n_2.o)) {
                                        builder.addHeader("a-orange-dq", com.taobao.orange.n_2.o);
                                    }
                                    break;
                                case 2:
                                    if (!TextUtils.isEmpty(com.taobao.orange.n_2.o)) {
                                        builder.addHeader("a-orange-dq", com.taobao.orange.n_2.o);
                                    }
                                    if (com.taobao.orange.n_2.w && !TextUtils.isEmpty(com.taobao.orange.n_2.n)) {
                                        builder.addHeader("a-orange-q", com.taobao.orange.n_2.n);
                                    }
                                    break;
                                default:
                                    if (!TextUtils.isEmpty(com.taobao.orange.n_2.n)) {
                                        builder.addHeader("a-orange-q", com.taobao.orange.n_2.n);
                                    }
                                    break;
                            }
                            request = builder.build();
                        } else if (!TextUtils.isEmpty(com.taobao.orange.n_2.n)) {
                            builder = ((Request) nextChain.service).newBuilder();
                            if (com.taobao.orange.n_2.a) {
                            }
                            if (requestUsesBetaDomain) {
                                builder.orangeRequest = true;
                                builder.headers.put("a-orange-q", com.taobao.orange.n_2.n);
                            } else {
                                builder.headers.put("a-orange-q", com.taobao.orange.n_2.n);
                            }
                            request = builder.build();
                        }
                        // When the switch is enabled and p is non-empty, a further rebuild from
                        // nextChain.service adds a dq header carrying p.
                        if (OrangeHeaderSwitch.isEnabled() && !TextUtils.isEmpty(com.taobao.orange.n_2.p)) {
                            if (requestUsesBetaDomain) {
                                builder = ((Request) nextChain.service).newBuilder();
                                builder.orangeRequest = true;
                            } else {
                                builder = ((Request) nextChain.service).newBuilder();
                            }
                            builder.addHeader("a-orange-dq", com.taobao.orange.n_2.p);
                            request = builder.build();
                        }
                        // Only matched requests get their callback wrapped in an ActivityListener
                        // bound to nextChain. Others keep the caller's callback.
                        callback = new ActivityListener(nextChain);
                    }
                    // Recursion continues node by node, each with a higher batchDepth, until the
                    // scan finds no interceptor at or past its index.
                    return nextChain.proceed(request, callback);
                }
                if (this.batchDepth > InterceptorRegistry.interceptors.size()) {
                    int interceptorDepth = InterceptorRegistry.interceptors.size();
                }
            }
            // Reached when the scan ran off the end of the registry, so the code below dispatches
            // the request.
            exhaustedInterceptors = true;
        }
        if (this.batchDepth < InterceptorRegistry.interceptors.size() && !exhaustedInterceptors) {
            return null;
        }
        // From here the request is dispatched. I2 marks the dispatch time, and J1 is the time
        // since G2. Example: G2 1000 and I2 1250 give J1 250.
        BridgeRequest.captureStartTime(bridgeRequest);
        ((NetworkRequestTask) bridgeRequest.netTask).requestConfig.stat.I2 = System.currentTimeMillis();
        RequestStatistic totalStats = ((NetworkRequestTask) bridgeRequest.netTask).requestConfig.stat;
        totalStats.J1 = totalStats.I2 - ((NetworkRequestTask) bridgeRequest.netTask).requestConfig.stat.G2;
        Object[] startArgs = new Object[6];
        startArgs[0] = "interceptor";
        NetworkRequestTask networkTask = (NetworkRequestTask) bridgeRequest.netTask;
        RequestConfig wrappedRequest = networkTask.requestConfig;
        // The final request and callback are stored on the task, so every runner chosen below uses
        // the rewritten request and wrapped callback.
        wrappedRequest.request = request;
        networkTask.callback = callback;
        String taskTag = networkTask.logTag;
        startArgs[1] = wrappedRequest.interceptorFlags;
        startArgs[2] = "readTimeout";
        startArgs[3] = networkTask.requestConfig.readTimeout;
        startArgs[4] = "connectTimeout";
        startArgs[5] = networkTask.requestConfig.connectTimeout;
        NetLogger.debug("anet.UnifiedRequestTask", "start task", taskTag, startArgs);
        // Look for a registered stub response that matches this request.
        StubResponse strategy = null;
        // The stub list is read under the registry's read lock, and the lock is released in
        // finally even if a matcher throws. The first entry whose matcher accepts the URL and
        // headers wins.
        if (StubConfig.enabled) {
            String stubUrl = networkTask.requestConfig.getUrlString();
            Map stubHeaders = networkTask.requestConfig.getHeaders();
            ReentrantReadWriteLock.ReadLock readLock = StubRegistry.readLock;
            try {
                readLock.lock();
                ArrayList entries = StubRegistry.entries;
                int size = entries.size();
                int entryIndex = 0;
                while (entryIndex < size) {
                    Object candidate = entries.get(entryIndex);
                    entryIndex++;
                    StubEntry entry = (StubEntry) candidate;
                    if (entry.matcher.matches(stubUrl, stubHeaders)) {
                        strategy = entry.response;
                        break;
                    }
                }
            } finally {
                readLock.unlock();
            }
        }
        // QoS path: both the global switch and the request's own candidacy must hold. The task is
        // submitted to the scheduler and null is returned without calling bridgeRequest.finish
        // here.
        boolean qosEnabled = NetworkConfig.qosEnabled;
        boolean qosCandidate = networkTask.requestConfig.isQosCandidate();
        if (qosEnabled && qosCandidate) {
            networkTask.requestConfig.stat.W0 = true;
            NetLogger.debug("anet.UnifiedRequestTask", "[QoS] proceed: " + networkTask.requestConfig.getUrlString(),
                    networkTask.logTag);
            QosScheduler.INSTANCE.submit(networkTask);
            return null;
        }
        // Range boost applies only when the extra equals "enable", ignoring case. A non-empty
        // split is handed to sendRanges. Otherwise the request falls through to the normal path
        // with W0 still set, and e0 is cleared below.
        String rangeBoost = networkTask.requestConfig.extras.get("f-range-boost");
        if (rangeBoost != null && "enable".equalsIgnoreCase(rangeBoost)) {
            RequestConfig boostConfig = networkTask.requestConfig;
            boostConfig.stat.W0 = true;
            ArrayList ranges = boostConfig.splitRanges();
            if (ranges != null && ranges.size() > 0) {
                NetworkRequestTask rangeTask = networkTask;
                rangeTask.requestConfig.stat.e0 = true;
                QosScheduler.sendRanges(rangeTask, ranges);
                return null;
            }
            NetLogger.debug("anet.UnifiedRequestTask", "[fragmentation] DEGRADED origin path", networkTask.logTag);
        }
        networkTask.requestConfig.stat.e0 = false;
        // Wifi-detect path: a RequestRunner is built and run synchronously on this thread, then
        // the bridge request is finished.
        if (NetworkConfig.isWifiDetectEnabled() && networkTask.requestConfig.needsWifiDetect()) {
            NetworkRequestTask startedTask = networkTask;
            startedTask.timeoutTask = new RequestRunner(startedTask, null, null);
            networkTask.timeoutTask.run();
            NetLogger.debug("anet.UnifiedRequestTask", "[wifi fg detect] request run!", networkTask.logTag);
            bridgeRequest.finish();
            return null;
        }
        RequestConfig outgoing = networkTask.requestConfig;
        RequestStatistic interceptorStats = outgoing.stat;
        String requestUrl = outgoing.url;
        String requestHost = outgoing.host;
        Random random = LowLatencyProbe.random;
        System.currentTimeMillis();
        // Only the "ping" outcome starts the low-latency probe.
        boolean startProbe = false;
        // S1 records why the probe did or did not start. It is "nowhite" when the feature is off
        // or the URL is not whitelisted, "live" for three fixed URL patterns, "mnc" when the host
        // matches the carrier pattern, "ping" otherwise, and "error" if any check throws.
        try {
            if (!NetworkConfig.lowLatencyEnabled || !NetworkConfig.isWhitelisted(requestUrl, "url", NetworkConfig.lowLatencyWhitelist)) {
                interceptorStats.S1 = "nowhite";
                System.currentTimeMillis();
            } else {
                if (requestUrl.startsWith("h5.m.taobao.com/taolive/video") || requestUrl.contains("BizName=taobaolive") || requestUrl.contains("bizType=taolive")) {
                    interceptorStats.S1 = "live";
                    System.currentTimeMillis();
                } else {
                    boolean enableMnc = MncState.enabled;
                    if (NetworkConfig.matchesHost(requestHost, CarrierHosts.hostPattern)) {
                        interceptorStats.S1 = "mnc";
                        System.currentTimeMillis();
                    } else {
                        interceptorStats.S1 = "ping";
                        System.currentTimeMillis();
                        startProbe = true;
                    }
                }
            }
        } catch (Throwable error) {
            interceptorStats.S1 = "error";
            System.currentTimeMillis();
            NetLogger.debug("anet.NetworkFullLowLatency", StringFormatter.describe(error, new StringBuilder("[low latency] fail=")), requestHost);
        }
        // The probe is submitted to the executor under the LowLatencyProbe class lock. If
        // submission throws, probeRunning is reset to false and the failure is logged. The request
        // goes on either way.
        if (startProbe) {
            RequestConfig preview = networkTask.requestConfig;
            RequestStatistic previewStats = preview.stat;
            WireRequest wiredRequest = RequestConfig.toWireRequest(preview);
            String previewTag = networkTask.logTag;
            synchronized (LowLatencyProbe.class) {
                try {
                    MultiTaskRunnable drainTask = new MultiTaskRunnable(12, previewTag, wiredRequest, false);
                    TaskExecutor.executor.submit(drainTask);
                } catch (Throwable error) {
                    Object[] failureArgs = new Object[]{"error", error};
                    LowLatencyProbe.probeRunning.set(false);
                    NetLogger.debug("anet.NetworkFullLowLatency", "[low latency] fail!!", previewTag, failureArgs);
                }
            }
        }
        // H2 records the time the request leaves for the runner.
        networkTask.requestConfig.stat.H2 = System.currentTimeMillis();
        long sendTime = networkTask.requestConfig.stat.H2;
        long endTime = networkTask.requestConfig.stat.I2;
        NetworkRequestTask timeoutTask = networkTask;
        RequestRunnable timeoutCallback;
        // A matched stub gives a LocalResponseRunner that holds the task and the stub response.
        // Without a stub, a RequestRunner is used. Either runner is stored in timeoutTask.
        if (strategy != null) {
            LocalResponseRunner taskTimeoutTask = new LocalResponseRunner();
            taskTimeoutTask.task = null;
            taskTimeoutTask.future = null;
            taskTimeoutTask.done = false;
            taskTimeoutTask.task = timeoutTask;
            taskTimeoutTask.future = strategy;
            timeoutCallback = taskTimeoutTask;
        } else {
            timeoutCallback = new RequestRunner(timeoutTask, null, null);
        }
        timeoutTask.timeoutTask = timeoutCallback;
        // Stub responses are not run inline; the runner is handed to TaskExecutor.schedule with W0
        // set.
        if (strategy != null) {
            NetworkRequestTask stubTask = networkTask;
            stubTask.requestConfig.stat.W0 = true;
            TaskExecutor.schedule(1, stubTask.timeoutTask);
        } else {
            // With QoS scheduling enabled, the level is 4 only when both the URL and the Q1
            // business value pass the platinum whitelist, and 3 otherwise.
            networkTask.requestConfig.stat.b2 = NetworkConfig.isQosSchedulingEnabled();
            NetworkRequestTask dispatchedTask = networkTask;
            RequestConfig pendingRequest = dispatchedTask.requestConfig;
            if (pendingRequest.stat.b2) {
                if (NetworkConfig.isQosSchedulingEnabled()) {
                    pendingRequest.stat.c2 = true;
                    if (NetworkConfig.isWhitelisted(pendingRequest.url, "url", NetworkConfig.platinumWhitelist) && NetworkConfig.isWhitelisted(pendingRequest.stat.Q1, "biz", NetworkConfig.platinumWhitelist)) {
                        pendingRequest.level = 4;
                    } else {
                        pendingRequest.level = 3;
                    }
                }
                QosScheduler scheduler = QosScheduler.INSTANCE;
                NetworkRequestTask queuedTask = networkTask;
                // All queue bookkeeping happens under the scheduler's monitor. Level 4 increments
                // platinumCount and is sent at once. Any other level is added to the waiting queue
                // with its load statistics and then scheduled.
                synchronized (scheduler) {
                    if (queuedTask != null) {
                        RequestConfig queuedConfig = queuedTask.requestConfig;
                        if (queuedConfig != null) {
                            queuedConfig.stat.o2 = false;
                            if (queuedConfig.level == 4) {
                                scheduler.platinumCount.incrementAndGet();
                                RequestStatistic platinumStats = queuedTask.requestConfig.stat;
                                platinumStats.g2 = 4;
                                platinumStats.i2 = scheduler.platinumCount.get();
                                queuedTask.requestConfig.stat.e2 = 0;
                                QosScheduler.send("[QoS]platinum send", queuedTask, false);
                            } else {
                                int running = scheduler.runningCount.get();
                                int waiting = scheduler.waitingQueue.size();
                                RequestStatistic queueStats = queuedTask.requestConfig.stat;
                                queueStats.m2 = waiting;
                                // i2 is the total load seen by this request. Example: 3 running
                                // and 2 waiting give m2 2 and i2 5.
                                queueStats.i2 = waiting + running;
                                int platinum = scheduler.platinumCount.get();
                                RequestStatistic limitStats = queuedTask.requestConfig.stat;
                                limitStats.h2 = platinum;
                                int limited;
                                if (limitStats.o2 && platinum > 0 && limitStats.i2 >= NetworkConfig.qosQueueThreshold) {
                                    limited = 1;
                                } else {
                                    limited = 0;
                                }
                                limitStats.e2 = limited;
                                // A limited request waits for the free slots below the threshold,
                                // never fewer than 0; otherwise n2 is -2. Example: threshold 8
                                // with 3 running gives 5.
                                limitStats.n2 = limited == 1 ? Math.max(NetworkConfig.qosQueueThreshold - running, 0) : -2;
                                RequestStatistic waitStats = queuedTask.requestConfig.stat;
                                waitStats.g2 = 3;
                                waitStats.p2 = System.currentTimeMillis();
                                scheduler.waitingQueue.add(queuedTask);
                                String queuedTag = queuedTask.logTag;
                                scheduler.schedule(queuedTask.requestConfig.stat.n2, queuedTag);
                            }
                        }
                    }
                }
                // Whether queued or sent as platinum, the bridge request is finished here and
                // proceed returns null.
                bridgeRequest.finish();
                return null;
            }
            // Direct path: before-send hooks and the timeout are set up before j2 is stamped, then
            // the runner executes synchronously on the calling thread.
            dispatchedTask.beforeSend();
            networkTask.setupTimeout();
            networkTask.requestConfig.stat.j2 = System.currentTimeMillis();
            networkTask.timeoutTask.run();
        }
        bridgeRequest.finish();
        return null;
    }

    /**
     * Prefers the selection end from extracted text; extraction failures are swallowed. Otherwise
     * it falls back to the length of all text before the cursor. Example: "hello|world" gives 5.
     * The result is -1 with no connection or when nothing can be read.
     */
    public int getSelectionEnd() {
        InputConnection ic = getInputConnection();
        if (ic == null) {
            return -1;
        }
        try {
            ExtractedText extracted = ic.getExtractedText(new ExtractedTextRequest(), 0);
            if (extracted != null && extracted.selectionEnd >= 0) {
                return extracted.selectionEnd;
            }
        } catch (Throwable ignored) {
        }
        CharSequence before = ic.getTextBeforeCursor(Integer.MAX_VALUE, 0);
        return before != null ? before.length() : -1;
    }

    /**
     * Returns the extracted text's length, or -1 when there is no connection, extraction fails or
     * it returns no text.
     */
    public int getTextLength() {
        InputConnection ic = getInputConnection();
        if (ic == null) {
            return -1;
        }
        try {
            ExtractedText extracted = ic.getExtractedText(new ExtractedTextRequest(), 0);
            if (extracted != null && extracted.text != null) {
                return extracted.text.length();
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }

    /**
     * Tri-state answer to whether the editor holds any text. TRUE comes from any positive
     * evidence, FALSE only from definite evidence, and null when unknown, inside a batch edit, or
     * when a read throws. The selection arguments are fallbacks that extracted values override.
     */
    public Boolean hasDocumentText(int selectionStart, int selectionEnd) {
        InputConnection ic = getInputConnection();
        if (ic == null || batchDepth > 0) {
            return null;
        }
        try {
            ExtractedText beforeExtracted = ic.getExtractedText(new ExtractedTextRequest(), 0);
            // Set when extraction reports a nonzero start offset or a partial change range. In
            // that case an empty extracted text is not taken as proof that the document is empty.
            boolean hasExplicitSelection = (beforeExtracted != null)
                    && (beforeExtracted.startOffset != 0
                        || beforeExtracted.partialStartOffset != -1
                        || beforeExtracted.partialEndOffset != -1);
            if (beforeExtracted != null && beforeExtracted.text != null && beforeExtracted.text.length() > 0) {
                return Boolean.TRUE;
            }
            // A valid extracted selection replaces the caller's values. Example: 3..7 is a
            // non-empty range and gives TRUE, while 4..4 moves on to the next checks.
            if (beforeExtracted != null && beforeExtracted.selectionStart >= 0 && beforeExtracted.selectionEnd >= 0) {
                selectionStart = beforeExtracted.selectionStart;
                selectionEnd = beforeExtracted.selectionEnd;
            }
            if (selectionStart >= 0 && selectionEnd >= 0 && selectionStart != selectionEnd) {
                return Boolean.TRUE;
            }
            if (beforeExtracted != null && beforeExtracted.text != null && !hasExplicitSelection) {
                return Boolean.FALSE;
            }
            // On API 31 and later, non-empty surrounding text counts as document text.
            if (Build.VERSION.SDK_INT >= 31) {
                SurroundingText surrounding = EditorCompat.getSurroundingText(ic);
                if (surrounding != null && surrounding.getText() != null && surrounding.getText().length() > 0) {
                    return Boolean.TRUE;
                }
            }
            // Reads one character on each side of the cursor and the current selection. Any
            // non-empty result proves there is text.
            CharSequence selectedText = ic.getSelectedText(0);
            CharSequence before = ic.getTextBeforeCursor(1, 0);
            CharSequence after = ic.getTextAfterCursor(1, 0);
            if ((selectedText != null && selectedText.length() > 0)
                    || (before != null && before.length() > 0)
                    || (after != null && after.length() > 0)) {
                return Boolean.TRUE;
            }
            // FALSE needs a full extraction, both neighbour reads returning non-null, and either a
            // selected-text read or a known selection. Anything short of that stays null.
            if (!hasExplicitSelection && before != null && after != null
                    && (selectedText != null || (selectionStart >= 0 && selectionEnd >= 0))) {
                return Boolean.FALSE;
            }
            return null;
        } catch (Throwable error) {
            Logger.INSTANCE.e("TextEditor", "readHasDocumentText: editor read failed", error);
            return null;
        }
    }

    /**
     * Replaces text at absolute offset oldText with replacement. newText is the expected document
     * length (negative skips it), and prefix is the caret position to set afterwards (negative
     * keeps the caret). It returns the text actually removed, or null whenever any check, the
     * selection or the commit fails.
     */
    public String replaceText(int oldText, int newText, int prefix, String text, String replacement) {
        if (oldText < 0 || text == null || text.isEmpty() || replacement == null) {
            return null;
        }
        InputConnection ic = getInputConnection();
        if (ic == null) {
            Logger.INSTANCE.w("TextEditor", "replaceOrganizeWindow: skip, cause=ic_null");
            return null;
        }
        // The end is exclusive. Example: oldText 4 and text "abc" give end 7.
        int end = oldText + text.length();
        ExtractedText extracted = null;
        try {
            extracted = ic.getExtractedText(new ExtractedTextRequest(), 0);
        } catch (Throwable ignored) {
        }
        // The window check runs only when extraction succeeds. Without it, the replace depends on
        // the selected-text comparison below.
        if (extracted != null && extracted.text != null) {
            int start = oldText - extracted.startOffset;
            int windowEnd = end - extracted.startOffset;
            boolean docLengthMismatch = newText >= 0
                    && extracted.startOffset == 0
                    && extracted.text.length() != newText;
            if (start < 0
                    || windowEnd > extracted.text.length()
                    || docLengthMismatch
                    || !text.contentEquals(extracted.text.subSequence(start, windowEnd))) {
                Logger.INSTANCE.w("TextEditor",
                        "replaceOrganizeWindow: skip, cause=window_mismatch docLen=" + extracted.text.length()
                                + " expectedDocLen=" + newText
                                + " absStart=" + oldText
                                + " len=" + text.length());
                return null;
            }
        }
        boolean hadExtractedDocument = extracted != null && extracted.text != null;
        int documentLength = hadExtractedDocument ? extracted.text.length() : -1;
        // True only when the whole unpartitioned document, from 0 to its full length, is being
        // replaced. That case lets the selected text equal text minus one trailing newline.
        // Example: text "hi\n" and selected "hi" are accepted, and "hi" is returned.
        boolean oldTextCoversDocument = hadExtractedDocument
                && oldText == 0
                && extracted.startOffset == 0
                && extracted.partialStartOffset == -1
                && extracted.partialEndOffset == -1
                && end == documentLength;
        // The counter rises with the batch edit, so isTextAt and hasDocumentText return null and
        // runPending waits until the edit ends.
        ic.beginBatchEdit();
        batchDepth++;
        boolean rangeSelected = false;
        boolean replaced = false;
        String removedText = text;
        try {
            rangeSelected = ic.setSelection(oldText, end);
            if (rangeSelected) {
                CharSequence selected = ic.getSelectedText(0);
                // If the editor reports no selected text but the document was extracted,
                // removedText stays the caller's text, which the window check already matched.
                if (selected != null || !hadExtractedDocument) {
                    removedText = selected != null ? selected.toString() : null;
                    if (removedText == null || (!text.equals(removedText)
                            && !(oldTextCoversDocument && text.equals(removedText + "\n")))) {
                        removedText = null;
                    }
                }
            } else {
                removedText = null;
            }
            replaced = removedText != null && ic.commitText(replacement, 1);
            // On success the caret moves to prefix when it is non-negative. On failure after the
            // range was selected, the caret collapses to the range end.
            if (replaced && prefix >= 0) {
                ic.setSelection(prefix, prefix);
            } else if (!replaced && rangeSelected) {
                ic.setSelection(end, end);
            }
        } finally {
            // The nested finally blocks decrement the counter and run the pending task even if
            // endBatchEdit throws.
            try {
                ic.endBatchEdit();
            } finally {
                batchDepth--;
                runPending();
            }
        }
        if (!replaced) {
            Logger.INSTANCE.w("TextEditor",
                    "replaceOrganizeWindow: skip, cause=selection_or_replace_rejected rangeSelected="
                            + rangeSelected + " extracted=" + hadExtractedDocument );
            return null;
        }
        Logger.INSTANCE.i("TextEditor",
                "replaceOrganizeWindow: oldLen=" + text.length()
                        + " newLen=" + replacement.length()
                        + " restoreLen=" + removedText.length()
                        + " cursorRestored=" + (prefix >= 0));
        return removedText;
    }

    /**
     * Singleton role: sharedState is the one-shot flag, and the check and set happen under this
     * instance's monitor, so only the first call goes on to log the queue size and start the
     * listener.
     */
    public void flushLogQueue() {
        synchronized (this) {
            if (((AtomicBoolean) this.sharedState).get()) {
                return;
            }
            ((AtomicBoolean) this.sharedState).set(true);
        }
        int queueSize = ((LinkedBlockingQueue) this.service).size();
        AppLogger.info("UTLogQueueManager", "onUTInitialized", "UT initialized, flushing queue", "queueSize", queueSize);
        new KeyboardLayoutListener(this).start();
    }

    /**
     * A null string becomes empty. The offset and text are passed to a_2 on the main thread
     * through runOnMainThread.
     */
    public void commitTextAt(int offset, String str) {
        String text = str == null ? "" : str;
        runOnMainThread(new androidx.profileinstaller.a_2(this, offset, text, 3));
    }

    /**
     * target holds the pending editor task. It runs only when no batch edit is open, so calls made
     * during replaceText do nothing.
     */
    public void runPending() {
        if (this.batchDepth != 0) {
            return;
        }
        ImeServiceTask pending = (ImeServiceTask) this.target;
        if (pending != null) {
            pending.run();
        }
    }

    /**
     * Null text is logged and dropped. Otherwise the commit runs on the main thread.
     */
    public void commitText(String str) {
        if (str == null) {
            Logger.INSTANCE.w("TextEditor", "commitText: skip, cause=null_text");
        } else {
            runOnMainThread(new CommitTextRunnable(this, str, 0));
        }
    }

    /**
     * Used by the editor and singleton roles; callers or getInstance fill the role fields
     * afterwards.
     */
    public TextEditor() {
    }

    /**
     * Chain-role node: target is the bridge request, batchDepth is the scan start, service is the
     * request and sharedState is the callback.
     */
    public TextEditor(BridgeRequest bridgeRequest, int depth, Request request, Callback callback) {
        this.target = bridgeRequest;
        this.batchDepth = depth;
        this.service = request;
        this.sharedState = callback;
    }

    /**
     * Double-checked locking on the class. Every field is set on a local instance before the
     * volatile write publishes it.
     */
    public static TextEditor getInstance() {
        if (instance == null) {
            synchronized (TextEditor.class) {
                if (instance == null) {
                    TextEditor instanceLocal = new TextEditor();
                    instanceLocal.sharedState = new AtomicBoolean(false);
                    instanceLocal.target = new AtomicInteger(0);
                    instanceLocal.batchDepth = 200;
                    instanceLocal.service = new LinkedBlockingQueue();
                    instance = instanceLocal;
                }
            }
        }
        return instance;
    }

    /**
     * Builds a snapshot of the selection with its position. Text before the cursor that is null or
     * at least 8192 long gives -1 offsets and no context. A null or oversized after part keeps the
     * start offset but leaves the combined text null with -1. Example: "ab", "cd" and "ef" give
     * start 2, combined "abcdef" and length 6.
     */
    public static TextSnapshot buildTextRange(CharSequence selection, CharSequence before, CharSequence after) {
        String text = selection.toString();
        if (before == null || before.length() >= 8192) {
            return new TextSnapshot(text, -1, -1, null);
        }
        String combined = null;
        if (after != null && after.length() < 8192) {
            StringBuilder sb = new StringBuilder();
            sb.append(before.toString());
            sb.append(text);
            sb.append(after);
            combined = sb.toString();
        }
        int length = before.length();
        return new TextSnapshot(text, length, combined != null ? combined.length() : -1, combined);
    }
}
