/*
 * Admits network requests under a shared cap of three running requests across gold, silver and
 * copper priorities, and runs a separate pending queue counted by runningType3. submit puts a
 * request into the queue for its priority, records in its statistic whether it will have to wait,
 * and then drains the queues unless blockingCount is non-zero. The completion callbacks release
 * the request's running slot and drain again. Every drain serves gold first, and serves silver and
 * copper only while no gold request runs. Started requests go through executeTask, which may
 * rate-limit lower priorities or split a boosted gold request into fragments handled by a
 * FragmentationAggregator; pending-queue requests go through executeAsyncTask.
 */
package app.request;

import anet.channel.statist.FragmentParentStatistic;
import anet.channel.statist.FragmentStatistic;
import anet.channel.statist.RequestStatistic;

import androidx.appcompat.widget.a_2;
import app.brabetix.GlobalConfig;
import app.brabetix.SessionCenter;
import common.ErrorInfo;
import common.NetLogger;
import fragment.FragmentSpec;
import http.Request;
import network.NetworkManager;
import network.NetworkStateValues;
import settings.Config;
import thread.TaskExecutor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class QosTaskQueue {

    public static final QosTaskQueue INSTANCE = new QosTaskQueue();

    // request priority 0 = gold, 1 = silver, 2 = copper
    public ConcurrentLinkedQueue pendingQueue = new ConcurrentLinkedQueue();
    /**
     * Requests waiting for each priority; submit adds to them and the drain methods poll them, so
     * a request sits in exactly one of these until a slot frees.
     */
    public ConcurrentLinkedQueue goldQueue = new ConcurrentLinkedQueue();
    public ConcurrentLinkedQueue silverQueue = new ConcurrentLinkedQueue();
    public ConcurrentLinkedQueue copperQueue = new ConcurrentLinkedQueue();

    /**
     * Counts of started requests per priority. A drain raises the counter before starting a
     * request, and releaseRunning lowers it at most once per request; runningType3 is also raised
     * for each pending-queue request started.
     */
    public AtomicInteger runningType4 = new AtomicInteger(0);
    public AtomicInteger runningType3 = new AtomicInteger(0);
    public AtomicInteger goldRunning = new AtomicInteger(0);
    public AtomicInteger silverRunning = new AtomicInteger(0);
    public AtomicInteger copperRunning = new AtomicInteger(0);

    /**
     * While this is above zero, submit still queues the request and marks it as waiting but starts
     * nothing, and onFinish and onRequestFinish skip draining unless the finished request's
     * statistic b2 is set.
     */
    public AtomicInteger blockingCount = new AtomicInteger(0);
    /**
     * Requests parked by submit before a delayed task runs; it is a plain ArrayList, so every
     * access here takes its own lock.
     */
    public ArrayList holdQueue = new ArrayList();

    public static QosTaskQueue getInstance() {
        return INSTANCE;
    }

    /**
     * Used on finish when statistic b2 is set. It drains the priority queues, then starts at most
     * as many pending requests as were queued on entry, each on the executor; the loop stops early
     * if the queue empties, and requests added meanwhile do not extend it.
     */
    public final void logFinish(String source, String traceId) {
        drainGoldQueue(traceId, true);
        if (goldRunning.get() == 0) {
            drainSilverQueue(traceId, true);
            drainCopperQueue(traceId, true);
        }
        runningType3.get();
        pendingQueue.size();
        CopyOnWriteArrayList scheduleList = GlobalConfig.scheduleList;
        int canRunSize = pendingQueue.size();
        String logInfo = source + " " + traceId + " run1 gold[" + traceId + "]";
        int i = 0;
        while (i < canRunSize && pendingQueue.size() != 0) {
            drainPendingQueue(logInfo, true);
            i++;
        }
        NetLogger.d("QosTaskQueue", source + 
                        ", running3: [" + runningType4.get() + "/" +
                        runningType3.get() + "] " + goldRunning.get() +
                        " /" + silverRunning.get() + "/" + copperRunning.get() +
                        ", queue: [" + pendingQueue.size() + "] " +
                        goldQueue.size() + " /" + silverQueue.size() + "/" +
                        copperQueue.size(), traceId);
    }

    /**
     * Drains with forceRun false, so the started requests run inline on the calling thread, which
     * under submit still holds this object's lock. It then logs the running and queued counts.
     */
    public final void logQueueState(NetworkRequestTask task) {
        drainGoldQueue(task.logTag, false);
        if (goldRunning.get() == 0) {
            drainSilverQueue(task.logTag, false);
            drainCopperQueue(task.logTag, false);
        }
        NetLogger.d("QosTaskQueue", "running1: " + goldRunning.get() + "/" +
                        silverRunning.get() + "/" + copperRunning.get() +
                        ", queue: " + goldQueue.size() + "/" +
                        silverQueue.size() + "/" + copperQueue.size(),
                task.logTag);
    }

    /**
     * Splits one request into a FragmentationTask per spec, all sharing a new aggregator that is
     * attached to the request, then starts them either over short links or through a session.
     */
    public static void runFragmentation(NetworkRequestTask request,
                                        ArrayList fragmentSpecs) {
        NetLogger.d("QosTaskQueue",
                "[fragmentation] start fragmentation concurrency tasks",
                request.logTag);
        FragmentationAggregator aggregator = new FragmentationAggregator();
        aggregator.taskStates = new ConcurrentHashMap();
        aggregator.tasks = new ArrayList();
        FragmentParentStatistic statistic = new FragmentParentStatistic();
        aggregator.statistic = statistic;
        aggregator.request = request;
        aggregator.optionEnabled = GlobalConfig.fragmentOptionEnabled;
        request.aggregator = aggregator;
        boolean networkAvailable = NetworkStateValues.available;

        // Path type 1 when the network manager reports the primary path, otherwise 2; every
        // fragment task gets the same value.
        int pathType;
        if (NetworkManager.instance.usePrimaryPath()) {
            pathType = 1;
        } else {
            pathType = 2;
        }
        // Fills the parent statistic with the host, the URL, the f-file-length header (0 when
        // absent or empty) and whether a Range header is present. Any exception here, such as a
        // non-numeric length, is stored in the request statistic's s and logged, and fragmentation
        // goes on with whatever fields were already set.
        try {
            String host = request.context.route.url.host;
            String url = request.context.urlString();
            String fileLengthStr = request.context.headers.get("f-file-length");
            long fileLength = 0;
            if (fileLengthStr != null && !fileLengthStr.isEmpty()) {
                fileLength = Long.parseLong(fileLengthStr);
            }
            boolean flag = false;
            if (request.context.headers != null &&
                    request.context.headers.get("Range") != null) {
                flag = true;
            }
            statistic.a = host;
            statistic.b = url;
            statistic.g = fileLength;
            statistic.f = flag;
            statistic.d = false;
            statistic.e = false;
        } catch (Exception e) {
            request.context.statistic.s =
                    "[fragmentation] init aggregator statistic error, exception:[" +
                            e + "]";
            NetLogger.d("QosTaskQueue", request.context.statistic.s,
                    request.logTag);
        }

        Iterator it = fragmentSpecs.iterator();
        while (it.hasNext()) {
            FragmentSpec fs = (FragmentSpec) it.next();
            FragmentationTask task = new FragmentationTask();
            task.parent = request;
            task.route = request.context.route;
            task.spec = fs;
            task.userPath = pathType;
            task.statistic = new FragmentStatistic();
            NetLogger.d("anet.FragmentationTask",
                    "[fragmentation] create task[" + fs.id + "], path[" +
                            fs.path + "], userPath[" + pathType + "], range[" +
                            fs.start + ", " + fs.end + "]", null);
            // Each task starts in state 0 in taskStates; taking the aggregator lock keeps
            // taskStates and tasks in step.
            synchronized (aggregator) {
                task.aggregator = aggregator;
                aggregator.taskStates.put(task, new Integer(0));
                aggregator.tasks.add(task);
            }
        }

        // The whole dispatch runs under the aggregator lock, so startTime is set before any task
        // is handed off.
        synchronized (aggregator) {
            aggregator.startTime = System.currentTimeMillis();
            NetLogger.d("anet.FragmentationAggregator",
                    "[fragmentation] the aggregator run all tasks ",
                    aggregator.request.logTag);
            ErrorInfo errorInfo = aggregator.request.context.route.url;
            boolean abnormal = errorInfo != null && errorInfo.isAbnormal();
            // All tasks fall back to short links when fragment sessions are disabled in Config or
            // the route's url reports itself abnormal.
            if (!Config.fragmentSessionEnabled || abnormal) {
                NetLogger.d("anet.FragmentationAggregator",
                        "[fragmentation] the aggregator run all tasks " +
                                "with SHORT_LINK with abnormal ",
                        aggregator.request.logTag);
                aggregator.runShortLink(0, aggregator.tasks, false);
            } else {
                SessionCenter session =
                        Request.getSessionCenter(aggregator.request.context);
                NetworkRequestTask parent = aggregator.request;
                ErrorInfo parentError = parent.context.route.url;
                if (session == null || parentError == null) {
                    NetLogger.d("anet.FragmentationAggregator",
                            "[fragmentation] the aggregator run all tasks " +
                                    "with SHORT_LINK with NULL session-center/url ",
                            parent.logTag);
                    aggregator.runShortLink(0, aggregator.tasks, false);
                } else {
                    // Splits the tasks by spec.vpnPath, and each non-empty group goes through
                    // runWithSession, with the boolean argument true only for the VPN group;
                    // statistic d records that VPN fragments were dispatched. Example: specs with
                    // vpnPath false, true, false give two tasks in the first call and one in the
                    // second.
                    ArrayList shortLinkTasks = new ArrayList();
                    ArrayList vpnTasks = new ArrayList();
                    ArrayList taskList = aggregator.tasks;
                    int taskCount = taskList.size();
                    for (int i = 0; i < taskCount; i++) {
                        FragmentationTask t = (FragmentationTask) taskList.get(i);
                        if (t.spec.vpnPath) {
                            vpnTasks.add(t);
                            aggregator.hasVpnTasks = true;
                        } else {
                            shortLinkTasks.add(t);
                        }
                    }
                    if (shortLinkTasks.size() > 0) {
                        aggregator.runWithSession(errorInfo, shortLinkTasks, false, session);
                    }
                    if (vpnTasks.size() > 0) {
                        aggregator.statistic.d = true;
                        vpnTasks.size();
                        aggregator.runWithSession(errorInfo, vpnTasks, true, session);
                    }
                }
            }
        }
    }

    /**
     * Starts one request taken from a priority queue, on the executor when forceAsync is true and
     * inline otherwise. It returns without starting anything when the request has no context.
     */
    public static void executeTask(String prefix,
                                   NetworkRequestTask request,
                                   boolean forceAsync) {
        if (request.context == null) {
            return;
        }
        long now = System.currentTimeMillis();
        RequestStatistic statistic = request.context.statistic;
        // When prepareTask marked the request as waiting (e2 is 1) and stamped p2, f2 becomes the
        // time it waited, and j2 records the start. Example: p2 at 1000 ms and now at 1250 ms give
        // an f2 of 250.
        if (statistic.e2 == 1 && statistic.p2 != -1L) {
            statistic.f2 = now - statistic.p2;
        }
        statistic.j2 = now;

        // Silver is rate-limited either when config forces it (QoS on, silverForceLimit equal to 1
        // and forceLimitEnabled) or when IndexProtoFile.isAllowed(0) returns false.
        if (request.context.priority == 1) {
            boolean forceLimit =
                    GlobalConfig.isQosEnabled() && GlobalConfig.silverForceLimit == 1 &&
                            GlobalConfig.forceLimitEnabled;
            if (forceLimit || !IndexProtoFile.isAllowed(0)) {
                request.context.limitRate(GlobalConfig.silverRateLimit, false);
                NetLogger.d("QosTaskQueue", "SLIVER rate limit=" +
                                GlobalConfig.silverRateLimit, request.logTag,
                        "force", forceLimit);
            }
        } else if (request.context.priority == 2) {
            // Copper is rate-limited when config forces it or when isAllowed returns false for
            // both 0 and 1; no other priority is limited here.
            boolean forceLimit =
                    GlobalConfig.isQosEnabled() && GlobalConfig.copperForceLimit == 1 &&
                            GlobalConfig.forceLimitEnabled;
            if (forceLimit ||
                    !(IndexProtoFile.isAllowed(0) || IndexProtoFile.isAllowed(1))) {
                request.context.limitRate(GlobalConfig.copperRateLimit, false);
                NetLogger.d("QosTaskQueue", "COPPER rate limit=" +
                                GlobalConfig.copperRateLimit, request.logTag,
                        "force", forceLimit);
            }
        }

        AttemptState attemptState = null;
        // A gold request whose f-range-boost header equals enable, ignoring case, is fragmented
        // when its context yields at least one range, and the fragments replace the single
        // attempt.
        if (request.context.priority == 0 &&
                "enable".equalsIgnoreCase(
                        request.context.headers.get("f-range-boost"))) {
            ArrayList ranges = request.context.fragmentRanges();
            if (ranges != null && ranges.size() > 0) {
                request.context.statistic.e0 = true;
                runFragmentation(request, ranges);
                return;
            }
            // this attempt is not kept as the request's timeout task
            attemptState = new AttemptState(request, null, null);
        }
        // Every request that is not fragmented and has no attempt yet gets one, which is also kept
        // as request.timeoutTask.
        if (attemptState == null) {
            attemptState = new AttemptState(request, null, null);
            request.timeoutTask = attemptState;
        }
        NetLogger.d("QosTaskQueue", prefix + " m=" +
                request.context.method, request.logTag);
        if (forceAsync) {
            TaskExecutor.submit(attemptState);
        } else {
            attemptState.run();
        }
    }

    /**
     * Starts a request taken from the pending queue. It stamps the wait time like executeTask,
     * reuses an existing timeoutTask or creates one, schedules the multi-path and VPN fast-degrade
     * checks, and then runs the attempt on the executor or inline; this path applies no rate limit
     * and no fragmentation.
     */
    public static void executeAsyncTask(String prefix,
                                        NetworkRequestTask request,
                                        boolean forceAsync) {
        if (request == null || request.context == null) {
            return;
        }
        long now = System.currentTimeMillis();
        RequestStatistic statistic = request.context.statistic;
        if (statistic.e2 == 1 && statistic.p2 != -1L) {
            statistic.f2 = now - statistic.p2;
        }
        statistic.j2 = now;
        NetLogger.d("QosTaskQueue", prefix, request.logTag,
                "isAsync", forceAsync);
        if (request.timeoutTask == null) {
            request.timeoutTask = new AttemptState(request, null, null);
        }
        request.submitMultiPathTask();
        request.submitVpnFastDegradeTask();
        if (forceAsync) {
            TaskExecutor.submit(request.timeoutTask);
        } else {
            request.timeoutTask.run();
        }
    }

    /**
     * Entry point for new requests; it is synchronized so that queueing and the wait statistics in
     * prepareTask see consistent counts.
     */
    public final synchronized void submit(NetworkRequestTask request) {
        if (request == null || request.context == null) {
            return;
        }
        // A requestType 1 request is held only once. Setting closed makes any later submit of the
        // same request skip this branch, and meanwhile the request is parked in holdQueue with a
        // task scheduled 500 ms later.
        if (request.context.requestType == 1 && !request.closed) {
            NetLogger.d("QosTaskQueue", "hold on MESSAGE", request.logTag);
            request.closed = true;
            synchronized (holdQueue) {
                holdQueue.add(request);
            }
            int delay = 500;
            TaskExecutor.schedule(new kotlinx.coroutines.android.d_2(4, this, request), delay,
                    TimeUnit.MILLISECONDS);
            return;
        }
        // Priority 0 goes to gold and 1 to silver; any other value, including 3 and 4, lands in
        // copper.
        if (request.context.priority == 0) {
            goldQueue.add(request);
            NetLogger.d("QosTaskQueue", "add GOLD:0", request.logTag);
        } else if (request.context.priority == 1) {
            silverQueue.add(request);
            NetLogger.d("QosTaskQueue", "add SLIVER:0",
                    request.logTag);
        } else {
            copperQueue.add(request);
            NetLogger.d("QosTaskQueue", "add COPPER:0",
                    request.logTag);
        }
        // The request is already queued at this point, so prepareTask counts it in the queue
        // sizes. While blocking is active it is forced to count as waiting and nothing is drained.
        if (blockingCount.get() == 0) {
            prepareTask(request, false);
            logQueueState(request);
        } else {
            prepareTask(request, true);
            NetLogger.d("QosTaskQueue", "block [c=" +
                    blockingCount.get() + "] running", request.logTag);
        }
    }

    /**
     * Records whether the request will have to wait. g2 holds a rank (3 for gold, 2 for silver, 1
     * for copper), m2 the queue length, i2 running plus queued at the request's own priority, and
     * e2 is 1 when forceIdle is set or the total reaches the cap of three. When e2 is 1, p2 stamps
     * the time so that executeTask can compute the wait.
     */
    public final synchronized void prepareTask(NetworkRequestTask request,
                                               boolean forceIdle) {
        if (request == null || request.context == null) {
            return;
        }
        RequestStatistic statistic = request.context.statistic;
        CopyOnWriteArrayList scheduleList = GlobalConfig.scheduleList;
        statistic.o2 = false;
        // Gold counts only its own level. Example: 1 gold running and 2 queued, this one included,
        // give 3, so e2 is 1.
        if (request.context.priority == 0) {
            statistic.g2 = 3;
            int running = goldRunning.get();
            int queueSize = goldQueue.size();
            statistic = request.context.statistic;
            statistic.m2 = queueSize;
            statistic.i2 = running + queueSize;
            statistic.e2 = forceIdle ||
                    (running + queueSize) >=
                            3 ? 1 : 0;
        } else if (request.context.priority == 1) {
            statistic.g2 = 2;
            int running = silverRunning.get();
            int queueSize = silverQueue.size();
            statistic = request.context.statistic;
            statistic.m2 = queueSize;
            statistic.i2 = running + queueSize;
            // Silver also waits whenever any gold request runs, and the total includes gold
            // running and queued. Example: no gold, 1 silver running and this one queued give 2,
            // so e2 is 0.
            statistic.e2 = forceIdle ||
                    goldRunning.get() != 0 ||
                    (goldRunning.get() + goldQueue.size() +
                            running + queueSize) >=
                            3 ? 1 : 0;
        } else {
            statistic.g2 = 1;
            int running = copperRunning.get();
            int queueSize = copperQueue.size();
            statistic = request.context.statistic;
            statistic.m2 = queueSize;
            statistic.i2 = running + queueSize;
            // Copper counts every level. Example: no gold, 1 silver running, 1 copper running and
            // this one queued give 3, so e2 is 1.
            statistic.e2 = forceIdle ||
                    goldRunning.get() != 0 ||
                    (goldRunning.get() + goldQueue.size() +
                            silverRunning.get() + silverQueue.size() +
                            running + queueSize) >=
                            3 ? 1 : 0;
        }
        statistic = request.context.statistic;
        if (statistic.e2 == 1) {
            statistic.p2 = System.currentTimeMillis();
        }
    }

    /**
     * Frees the running slot for the request's priority at most once, guarded by released, and no
     * counter ever drops below zero. A priority outside 0 to 4 changes no counter but still marks
     * the request released.
     */
    public final synchronized void releaseRunning(Request request) {
        if (request.released) {
            return;
        }
        request.released = true;
        if (request.priority == 4) {
            if (runningType4.get() > 0) {
                runningType4.decrementAndGet();
            }
        } else if (request.priority == 3) {
            if (runningType3.get() > 0) {
                runningType3.decrementAndGet();
            }
        } else if (request.priority == 0) {
            if (goldRunning.get() > 0) {
                goldRunning.decrementAndGet();
            }
        } else if (request.priority == 1) {
            if (silverRunning.get() > 0) {
                silverRunning.decrementAndGet();
            }
        } else if (request.priority == 2) {
            if (copperRunning.get() > 0) {
                copperRunning.decrementAndGet();
            }
        }
    }

    /**
     * Drains the priority queues, then starts pending requests: count - 1 of them on the executor,
     * or all but one when count is -2, and finally one more inline when count is at least 1 or is
     * -2. Example: count 3 starts two asynchronously and one inline; count -2 with four pending
     * starts three asynchronously and one inline; count 0 or -1 starts none.
     */
    public final void runGoldRequests(int count, String source) {
        drainGoldQueue(source, true);
        if (goldRunning.get() == 0) {
            drainSilverQueue(source, true);
            drainCopperQueue(source, true);
        }
        int canRunSize = pendingQueue.size();
        if (count == -2) {
            canRunSize--;
        } else {
            canRunSize = count - 1;
        }
        int drainCount = Math.max(canRunSize, 0);
        String logInfo = "[QoS]run1 gold[" + source + "], sc=" + drainCount;
        int i = 0;
        while (i < drainCount && pendingQueue.size() != 0) {
            drainPendingQueue(logInfo, true);
            i++;
        }
        if (count >= 1 || count == -2) {
            drainPendingQueue("[QoS]" + source + " run a gold[" + source +
                            "], asc=" + count,
                    false);
        }
        NetLogger.d("QosTaskQueue", "[QoS]gold put,running2: [" +
                        runningType4.get() + "/" + runningType3.get() + "] " +
                        goldRunning.get() + " /" + silverRunning.get() +
                        "/" + copperRunning.get() + ", queue: [" +
                        pendingQueue.size() + "] " + goldQueue.size() +
                        " /" + silverQueue.size() + "/" + copperQueue.size(),
                source, "sc", drainCount, "asc", count);
    }

    /**
     * Completion path for a task: sets b on the context's a_2 object and releases the slot. It
     * then hands off to logFinish when statistic b2 is set, stops while blockingCount is positive,
     * or otherwise drains the priority queues on the executor.
     */
    public final void onFinish(NetworkRequestTask request) {
        if (request == null || request.context == null) {
            return;
        }
        Request requestContext = request.context;
        a_2 watchDog = requestContext.watchDog;
        if (watchDog != null) {
            watchDog.b = true;
        }
        releaseRunning(requestContext);
        String traceId = request.logTag;
        if (request.context.statistic.b2) {
            logFinish("[Qos]finish ", traceId);
            return;
        }
        if (blockingCount.get() > 0) {
            NetLogger.d("QosTaskQueue", "[Qos]blocking running: count=" +
                            blockingCount.get() + ", scene=0", traceId);
            return;
        }
        drainGoldQueue(traceId, true);
        if (goldRunning.get() == 0) {
            drainSilverQueue(traceId, true);
            drainCopperQueue(traceId, true);
        }
        NetLogger.d("QosTaskQueue", "[Qos]old finish running: " +
                        runningType4.get() + "/" + goldRunning.get() + "/" +
                        silverRunning.get() + "/" + copperRunning.get() +
                        ", queue: " + goldQueue.size() + "/" +
                        silverQueue.size() + "/" + copperQueue.size(),
                traceId);
    }

    /**
     * Starts at most one pending request, counting it in runningType3 before handing it to
     * executeAsyncTask.
     */
    public final void drainPendingQueue(String source, boolean force) {
        if (pendingQueue.size() > 0) {
            NetworkRequestTask request =
                    (NetworkRequestTask) pendingQueue.poll();
            if (request != null) {
                runningType3.incrementAndGet();
                executeAsyncTask(source, request, force);
            }
        }
    }

    /**
     * Gold has a cap of its own, so it can fill all three slots no matter how many silver or
     * copper requests are already running.
     */
    public final void drainGoldQueue(String logId, boolean forceRun) {
        while (goldQueue.size() > 0 &&
                goldRunning.get() < 3) {
            NetworkRequestTask request =
                    (NetworkRequestTask) goldQueue.poll();
            if (request != null) {
                goldRunning.incrementAndGet();
                executeTask(logId + " send GOLD[" + request.logTag + "]",
                        request, forceRun);
            }
        }
    }

    /**
     * Silver fills the slots that gold leaves. Example: with no gold and 2 silver running, one
     * more silver starts, and then the sum reaches 3.
     */
    public final void drainSilverQueue(String logId, boolean forceRun) {
        while (silverQueue.size() > 0 &&
                (goldRunning.get() + silverRunning.get()) < 3) {
            NetworkRequestTask request =
                    (NetworkRequestTask) silverQueue.poll();
            if (request != null) {
                silverRunning.incrementAndGet();
                executeTask(logId + " send SLIVER[" + request.logTag +
                                "]", request, forceRun);
            }
        }
    }

    /**
     * Copper starts only while gold, silver and copper running together stay under three; each
     * start is counted before executeTask, so the next loop check sees it.
     */
    public final void drainCopperQueue(String logId, boolean forceRun) {
        while (copperQueue.size() > 0 &&
                (goldRunning.get() + silverRunning.get() +
                        copperRunning.get()) < 3) {
            NetworkRequestTask request =
                    (NetworkRequestTask) copperQueue.poll();
            if (request != null) {
                copperRunning.incrementAndGet();
                executeTask(logId + " send COPPER[" + request.logTag +
                                "]", request, forceRun);
            }
        }
    }

    /**
     * Same completion flow as onFinish, but for a bare Request and skipped entirely when QoS is
     * disabled; any Throwable is logged rather than passed to the caller.
     */
    public final void onRequestFinish(Request request) {
        String traceId = request.traceId;
        try {
            if (!GlobalConfig.isQosEnabled()) {
                return;
            }
            a_2 watchDog = request.watchDog;
            if (watchDog != null) {
                watchDog.b = true;
            }
            releaseRunning(request);
            if (request.statistic.b2) {
                logFinish("[Qos] req finish ", traceId);
                return;
            }
            if (blockingCount.get() > 0) {
                NetLogger.d("QosTaskQueue",
                        "[Qos] 1 there is still blocking task running: count=" +
                                blockingCount.get() + ", scene=0",
                        traceId);
                return;
            }
            drainGoldQueue(traceId, true);
            if (goldRunning.get() == 0) {
                drainSilverQueue(traceId, true);
                drainCopperQueue(traceId, true);
            }
            NetLogger.d("QosTaskQueue",
                    "[Qos]1 old finish, running: " + runningType4.get() + "/" +
                            goldRunning.get() + "/" + silverRunning.get() + "/" +
                            copperRunning.get() + ", queue-task: " +
                            goldQueue.size() + "/" + silverQueue.size() + "/" +
                            copperQueue.size(), traceId);
        } catch (Throwable t) {
            NetLogger.d("QosTaskQueue",
                    "[Qos]pollQueuingTaskFinish " + t, traceId);
        }
    }
}
