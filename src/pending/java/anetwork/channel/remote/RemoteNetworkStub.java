/*
 * Serves a binder interface for network requests: onTransact decodes three call codes from Parcels
 * (send and wait, send with a listener, open a connection), and each of them ends in sendRequest.
 * sendRequest wires a Request into a RequestContext, a NetworkRequestTask and a ResponseTask,
 * stamps its statistics, optionally attaches an analysis record, and hands the task to
 * TaskExecutor. openConnection wraps sendRequest in a RemoteConnection whose two latches the
 * blocking path waits on in order, first before reading the body, then before reading status and
 * headers.
 */
package anetwork.channel.remote;

import requestlog.RequestLogFactory;

import executor.TaskExecutor;

import util.ErrorInfo;
import util.ErrorMessages;
import util.NetLogger;
import util.StringUtil;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import anet.channel.statist.RequestStatistic;

import anetwork.channel.http.NetworkSdkSetting;
import anetwork.channel.statist.StatisticData;

import aidl.IRemoteFuture;
import aidl.RemoteListenerProxy;
import aidl.IRemoteListener;
import aidl.Headers;
import aidl.IRemoteNetwork;

import connection.RemoteFutureStub;
import connection.RemoteConnection;
import connection.ResponseReader;
import connection.ConnectionListener;

import request.RequestContext;
import request.Request;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import app.request.RequestFuture;
import app.request.NetworkRequestTask;
import app.request.ResponseTask;
import app.request.RequestState;
import app.request.RequestTaskRunnable;

import app.ime.bridge.BridgeRequest;
import future.FutureWrapper;
import analysis.AnalysisManager;
import app.brabetix.GlobalConfig;
import app.brabetix.StringFormatter;
import buffer.DataChunk;
import buffer.BufferPool;
import app.compat2.HeightChangeListener;
import config.Config;
import requestlog.AnalysisRecord;

/**
 * Binder stub that is also its own IRemoteNetwork implementation, so asBinder returns this and
 * remote calls arrive through onTransact.
 */
public final class RemoteNetworkStub extends Binder implements IRemoteNetwork {
    public static final int DEFAULT_FLAGS = 0x0;
    /**
     * Passed as the second argument of every Request built here; it is 1 after the two-argument
     * constructor and 0 after the one-argument one.
     */
    public int mode;

    /**
     * Delegates first and only then sets mode, overwriting the 1 written by the delegate; swapping
     * these steps would leave mode at 1.
     */
    public RemoteNetworkStub(Context context) {
        this(context, false);
        this.mode = 0;
    }

    public RemoteNetworkStub(Context context, boolean z) {
        // Registering the descriptor lets queryLocalInterface in the same process return this
        // object instead of a proxy.
        attachInterface(this, "anetwork.channel.aidl.RemoteNetwork");
        this.mode = 1;
        NetworkSdkSetting.b(context);
    }

    /**
     * Static core shared by both send paths; listener may be null, and the returned stub's future
     * is a RequestFuture over the same BridgeRequest that was scheduled.
     */
    public static RemoteFutureStub sendRequest(Request request, IRemoteListener listener) {
        RequestContext requestContext = new RequestContext();
        requestContext.response = null;
        requestContext.keepCallback = false;
        requestContext.byteCount = 0L;
        requestContext.startTime = -1L;
        requestContext.endTime = -1L;
        requestContext.duration = 0L;
        requestContext.listener = listener;
        requestContext.request = request;
        boolean callback = false;
        try {
            // flag 8 of the listener asks for every callback
            if (listener != null && (listener.getFlags() & 8) != 0) {
                callback = true;
            }
        } catch (RemoteException e) {
        }
        // A null listener or a failing getFlags call leaves keepCallback false; for example flags
        // 0x9 give true, 0x1 give false.
        requestContext.keepCallback = callback;
        BridgeRequest mBridgeRequest = new BridgeRequest();
        requestContext.seqNo = request.seqNo;
        NetworkRequestTask task = new NetworkRequestTask(request, requestContext);
        mBridgeRequest.task = task;
        ResponseTask responseTask = new ResponseTask();
        responseTask.session = null;
        responseTask.response = null;
        responseTask.cacheEntry = null;
        responseTask.data = null;
        responseTask.error = null;
        responseTask.completed = false;
        responseTask.task = task;
        // Links request, ResponseTask and task both ways, with the ResponseTask starting empty and
        // not completed.
        request.responseTask = responseTask;
        // One timestamp is reused so U2, r2, l2 and s2 hold the same value.
        long currentTimeMillis = System.currentTimeMillis();
        task.request.statistic.U2 = currentTimeMillis;
        task.request.statistic.r2 = currentTimeMillis;
        RequestStatistic statistic = task.request.statistic;
        statistic.l2 = statistic.r2;
        task.request.statistic.s2 = currentTimeMillis;
        Request taskRequest = task.request;
        statistic = taskRequest.statistic;
        statistic.Y2 = taskRequest.isSync;
        // True only when the calling thread's looper is the main looper; a thread without a looper
        // gets null and records false.
        statistic.Z2 = Looper.myLooper() == Looper.getMainLooper();
        // Stored as 1 or 0 rather than a boolean.
        task.request.statistic.h0 = Config.featureEnabled ? 1 : 0;
        // If the extra is absent or not a number, the parse throws, the exception is swallowed and
        // T2 stays as it was.
        try {
            taskRequest = task.request;
            taskRequest.statistic.T2 = Long.valueOf(taskRequest.source.getExtra("f-netReqStart"));
        } catch (Exception e) {
        }
        HeightChangeListener analysisDelegate = AnalysisManager.delegate;
        HashMap extras = ((NetworkRequestTask) mBridgeRequest.task).request.source.extras;
        AnalysisRecord record;
        // A record is made only when analysis is enabled and a factory exists; any Throwable from
        // createRequest turns analysis off for all later requests and leaves this one without a
        // record.
        if (AnalysisManager.enabled) {
            RequestLogFactory factory = (RequestLogFactory) analysisDelegate.factory;
            if (factory != null) {
                try {
                    record = factory.createRequest(extras);
                } catch (Throwable e) {
                    AnalysisManager.enabled = false;
                    NetLogger.log("anet.AnalysisFactory", "createRequest log fail.", null);
                    record = null;
                }
            } else {
                record = null;
            }
        } else {
            record = null;
        }
        // The record is kept in the statistics, and the start event with the URL is logged only
        // when analysis logging is also on.
        if (record != null) {
            ((NetworkRequestTask) mBridgeRequest.task).request.statistic.R2 = record;
            if (GlobalConfig.analysisLogEnabled) {
                AnalysisManager.delegate.log(record, "netReqStart", "url=" + ((NetworkRequestTask) mBridgeRequest.task).request.getUrlString());
            }
        }
        // The trace id goes into the statistics only when non-empty, but is still placed in the
        // start message even if null or empty.
        String traceId = ((NetworkRequestTask) mBridgeRequest.task).request.source.getExtra("f-traceId");
        if (!TextUtils.isEmpty(traceId)) {
            ((NetworkRequestTask) mBridgeRequest.task).request.statistic.R0 = traceId;
        }
        // Arguments are key/value pairs: bizId, processFrom and url, filled in over the next
        // lines.
        Object[] logArgs = new Object[6];
        logArgs[0] = "bizId";
        String processFrom = ((NetworkRequestTask) mBridgeRequest.task).request.source.getExtra("f-reqProcess");
        taskRequest = ((NetworkRequestTask) mBridgeRequest.task).request;
        taskRequest.statistic.S2 = taskRequest.source.getExtra("f-pTraceId");
        String startMessage = StringFormatter.concat("[falcoId:", traceId, "]start");
        NetworkRequestTask bridgeTask = (NetworkRequestTask) mBridgeRequest.task;
        String seq = bridgeTask.seq;
        taskRequest = bridgeTask.request;
        logArgs[1] = taskRequest.innerRequest.bizId;
        logArgs[2] = "processFrom";
        logArgs[3] = processFrom;
        logArgs[4] = "url";
        logArgs[5] = taskRequest.getUrlString();
        NetLogger.log("anet.UnifiedRequestTask", startMessage, seq, logArgs);
        taskRequest = ((NetworkRequestTask) mBridgeRequest.task).request;
        taskRequest.statistic.Q1 = taskRequest.source.getExtra("biz-topic");
        // Global count of requests started through this path, incremented once per call.
        RequestContext.requestCount.incrementAndGet();
        // A request matches only when it has a url and host rules exist; the rules listed for the
        // url's host are checked against its path.
        ErrorInfo url = ((NetworkRequestTask) mBridgeRequest.task).request.innerRequest.url;
        boolean matched;
        ConcurrentHashMap hostRules;
        if (url != null && (hostRules = Config.hostRules) != null) {
            matched = Config.matches((List) hostRules.get(url.host), url.path);
        } else {
            matched = false;
        }
        RequestFuture mRequestFuture;
        if (matched) {
            // matching requests get a tracked future and a timeout
            NetworkRequestTask matchedTask = (NetworkRequestTask) mBridgeRequest.task;
            // The state starts with zero attempts and redirects, and is attached to the task
            // before submission; its future stays null until submit returns below.
            RequestState state = new RequestState();
            state.cancelled = false;
            state.future = null;
            state.attempts = 0;
            state.redirects = 0;
            state.task = matchedTask;
            state.innerRequest = matchedTask.request.innerRequest;
            ((NetworkRequestTask) mBridgeRequest.task).state = state;
            // Matched requests are submitted so a Future is kept, wrapped with the inner request's
            // seq, and a timeout is scheduled only after that wrapper is set.
            Future future = TaskExecutor.submit(new RequestTaskRunnable(mBridgeRequest, 0));
            String innerSeq = ((NetworkRequestTask) mBridgeRequest.task).request.innerRequest.seq;
            state.future = new FutureWrapper(future, innerSeq);
            mBridgeRequest.scheduleTimeout();
            mRequestFuture = new RequestFuture(mBridgeRequest);
        } else {
            // Unmatched requests are executed with a different runnable argument, no FutureWrapper
            // and no timeout; both branches return a RequestFuture over the BridgeRequest.
            RequestTaskRunnable runnable = new RequestTaskRunnable(mBridgeRequest, 1);
            TaskExecutor.execute(0, runnable);
            mRequestFuture = new RequestFuture(mBridgeRequest);
        }
        // The future is exposed as its own binder stub so a remote caller can hold and query it.
        RemoteFutureStub proxy = new RemoteFutureStub();
        proxy.attachInterface(proxy, "anetwork.channel.aidl.ParcelableFuture");
        proxy.future = mRequestFuture;
        return proxy;
    }

    /**
     * Builds the Request with true as its third argument, where sendAsync passes false; any
     * Exception is logged and rethrown as a RemoteException that keeps only the message.
     */
    public RemoteConnection openConnection(Headers headers) throws RemoteException {
        try {
            Request parcelableRequest = new Request(headers, this.mode, true);
            RemoteConnection networkConnection = new RemoteConnection();
            networkConnection.attachInterface(networkConnection, "anetwork.channel.aidl.Connection");
            // Each latch has count 1, so one countDown releases every waiter: streamLatch guards
            // the reader, responseLatch guards status, headers and statistics.
            networkConnection.responseLatch = new CountDownLatch(1);
            networkConnection.streamLatch = new CountDownLatch(1);
            networkConnection.request = parcelableRequest;
            // The listener is bound to this connection, so response events feed its fields and
            // latches; the future field is set only after the request is already running.
            RemoteFutureStub future = sendRequest(parcelableRequest, new ConnectionListener(networkConnection, null));
            networkConnection.future = future;
            return networkConnection;
        } catch (Exception e) {
            NetLogger.error("anet.UnifiedNetworkDelegate", "asyncSend failed", headers.seqNo, e);
            throw new RemoteException(e.getMessage());
        }
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // INTERFACE_TRANSACTION skips the switch and just answers with the descriptor at the end.
        if (code != INTERFACE_TRANSACTION) {
            switch (code) {
                case 1: {
                    // syncSend: reads the whole body, then status and headers
                    data.enforceInterface("anetwork.channel.aidl.RemoteNetwork");
                    // Parcel convention: an int of 0 stands for null headers, otherwise the
                    // headers follow.
                    Headers requestHeaders = data.readInt() != 0 ? Headers.CREATOR.createFromParcel(data) : null;
                    Map<String, List<String>> map = null;
                    byte[] body = null;
                    StatisticData statisticData = null;
                    String errorMessage;
                    int errorCode;
                    int bodyLength;
                    try {
                        RemoteConnection openConnection = openConnection(requestHeaders);
                        // Body reading must wait for streamLatch; if no reader was set, body stays
                        // null and an empty body is sent.
                        openConnection.waitFor(openConnection.streamLatch);
                        ResponseReader reader = openConnection.reader;
                        if (reader != null) {
                            // Capacity comes from the reader's length when positive, else 1024;
                            // reads use a 2048-byte pooled buffer until read returns -1.
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(reader.length > 0 ? reader.length : 1024);
                            DataChunk chunk = BufferPool.instance.obtain(2048);
                            byte[] buffer = chunk.buffer;
                            while (true) {
                                int read = reader.read(buffer, 0, buffer.length);
                                if (read == -1) {
                                    break;
                                }
                                byteArrayOutputStream.write(buffer, 0, read);
                            }
                            body = byteArrayOutputStream.toByteArray();
                        }
                        // Status is read only after responseLatch; a negative code discards body
                        // and headers, e.g. -103 sends length 0 and a null map.
                        openConnection.waitFor(openConnection.responseLatch);
                        errorCode = openConnection.statusCode;
                        if (errorCode < 0) {
                            body = null;
                            map = null;
                        } else {
                            openConnection.waitFor(openConnection.responseLatch);
                            map = openConnection.responseHeaders;
                        }
                        errorMessage = ErrorMessages.get(errorCode);
                        statisticData = openConnection.statisticData;
                    } catch (RemoteException e) {
                        errorCode = -103;
                        errorMessage = ErrorMessages.get(-103);
                        String errDesc = e.getMessage();
                        if (!TextUtils.isEmpty(errDesc)) {
                            errorMessage = StringUtil.concat(errorMessage, "|", errDesc);
                        }
                    } catch (Exception e2) {
                        errorMessage = ErrorMessages.get(-201);
                        errorCode = -201;
                    }
                    // Reply layout: no exception, a 1 marker, code, message, body length, the
                    // bytes only when the length is above 0, the header map, then statistics only
                    // when non-null, with no marker for them.
                    reply.writeNoException();
                    reply.writeInt(1);
                    reply.writeInt(errorCode);
                    reply.writeString(errorMessage);
                    bodyLength = (body == null ? 0 : body.length);
                    reply.writeInt(bodyLength);
                    if (bodyLength > 0) {
                        reply.writeByteArray(body);
                    }
                    reply.writeMap(map);
                    if (statisticData != null) {
                        reply.writeSerializable(statisticData);
                    }
                    return true;
                }
                case 2: {
                    // asyncSend
                    data.enforceInterface("anetwork.channel.aidl.RemoteNetwork");
                    Headers headers3 = data.readInt() != 0 ? Headers.CREATOR.createFromParcel(data) : null;
                    // A null binder gives a null listener; a binder from this process is used
                    // directly, and any other binder is wrapped in a proxy.
                    IBinder readStrongBinder = data.readStrongBinder();
                    IRemoteListener listener = null;
                    if (readStrongBinder != null) {
                        IInterface queryLocalInterface = readStrongBinder.queryLocalInterface("anetwork.channel.aidl.ParcelableNetworkListener");
                        if (queryLocalInterface != null && queryLocalInterface instanceof IRemoteListener) {
                            listener = (IRemoteListener) queryLocalInterface;
                        } else {
                            RemoteListenerProxy listenerProxy = new RemoteListenerProxy();
                            listener = listenerProxy;
                            listenerProxy.remote = readStrongBinder;
                        }
                    }
                    IRemoteFuture sendAsyncWrapper = sendAsync(headers3, listener);
                    reply.writeNoException();
                    // The cast holds because sendAsync returns what sendRequest builds, a
                    // RemoteFutureStub.
                    reply.writeStrongBinder((RemoteFutureStub) sendAsyncWrapper);
                    return true;
                }
                case 3: {
                    // openConnection
                    data.enforceInterface("anetwork.channel.aidl.RemoteNetwork");
                    RemoteConnection openConnection2 = openConnection(data.readInt() != 0 ? Headers.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    reply.writeStrongBinder(openConnection2);
                    return true;
                }
                default:
                    // Unknown codes fall to the default Binder handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
        reply.writeString("anetwork.channel.aidl.RemoteNetwork");
        return true;
    }

    @Override
    public IRemoteFuture sendAsync(Headers headers, IRemoteListener listener) throws RemoteException {
        try {
            return sendRequest(new Request(headers, this.mode, false), listener);
        } catch (IllegalArgumentException e) {
            NetLogger.error("anet.UnifiedNetworkDelegate", "asyncSend failed1", headers.seqNo, e);
            Request.reportInvalidRequest(headers, e.getMessage());
            throw new RemoteException(e.getMessage());
        } catch (Throwable th) {
            NetLogger.error("anet.UnifiedNetworkDelegate", "asyncSend failed2", headers.seqNo, th);
            throw new RemoteException(th.getMessage());
        }
    }
}
