/*
 * One class stands in for many roles. kind picks the role, and the untyped slots first to fourth
 * hold its state, so each method casts the slots to what its role's constructor stored and fails
 * on an instance of another role. For one request, onResponse, onDataReceived and onFinished run
 * in that order and share the RequestTask's finished flag, pending buffer, cache buffer and
 * timeout, so each result reaches the callback once across redirects and retries. Markdown
 * rendering chains instances: a kind 20 builder feeds a kind 21 parser configuration, and
 * applyMarkdownSpans maps the rendered spans back onto the source.
 */
package app.brabetix

import accessibility.AccessibilityAction
import actionmode.ActionModeCallback
import actionmode.ActionModeToken
import actionmode.ActionModeWrapper
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Typeface
import android.net.Uri
import android.provider.Settings
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.util.SparseArray
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.core.content.ContextCompat
import androidx.core.view.Q_2
import androidx.viewpager2.widget.ViewPager2
import anet.channel.GlobalAppRuntimeInfo.NetworkChangeRequestStatus
import anet.channel.entity.ENV
import anet.channel.statist.ExceptionStatistic
import anet.channel.statist.RequestStatistic
import anet.channel.statist.WifiFgDetectStatic
import anet.channel.status.NetworkStatusHelper.NetworkStatus
import anet.channel.util.HttpHelper.UseKeyType
import buffer.DataChunk
import cache.CacheHelper
import check.Preconditions
import com.ali.user.mobile.app.dataprovider.DataProviderFactory
import com.ali.user.mobile.callback.RpcRequestCallback
import com.ali.user.mobile.model.CommonCallback
import com.ali.user.mobile.model.SSOMasterParam
import com.ali.user.mobile.rpc.RpcResponse
import com.ali.user.mobile.security.SSOSecurityService
import com.taobao.android.sso.v2.model.ApplySsoTokenRequest
import com.taobao.android.sso.v2.model.SSOV2ApplySsoTokenResponseData
import com.taobao.login4android.Login
import com.taobao.login4android.config.LoginSwitch
import app.dispatch.ActionDispatcher
import config.NetworkConfig
import context.RequestContext
import app.config2.IncludedLayoutBinding
import diff.DiffSegment
import diff.MarkdownSpanHandler
import diff.TextDiff
import event.EventBus
import event.StatisticEvent
import executor.TaskExecutor
import failure.FailureDetector
import failure.FailureReportTask
import functions.FunctionHandler
import app.delegate.ActivityListener
import app.webutil.SharedState
import app.ui.HistoryDetailBinding
import markdown.MarkdownSpannableBuilder
import markdown.SpanEntry
import markdown.SpannableBuilder
import app.attach.MenuBuilder
import menu.MenuItemWrapper
import menu.MenuWrapper
import monitor.ZstdHandler
import netstate.NetworkManager
import netstate.NetworkStateValues
import node.DocumentNode
import org.json.JSONException
import org.json.JSONObject
import parser.InlinePostProcessor
import permission.PermissionActivity
import pipeline.Stage
import app.pool.ObjectPool
import app.core.BridgeRegistry
import render.MarkdownVisitor
import reporting.ErrorReporter
import response.ResponseBuilder
import status.ConnectEvent
import storage.DiskCache
import style.StyleTheme
import support.SupportMenuItem
import task.ConnectionCounter
import app.request.QosTaskQueue
import app.request.RequestTask
import timer.DelayedTimeout
import app.ime.bridge.TrafficStats
import util.ErrorInfo
import util.ErrorMessages
import util.HeaderNode
import util.NetLogger
import util.StringUtils
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.util.ArrayDeque
import java.util.Arrays
import java.util.Collections
import java.util.Objects
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Multi-purpose holder: [kind] selects which behaviour an instance provides,
 * and [first] to [fourth] hold the state that behaviour works on.
 */
class TaskDispatcher : ActionModeCallback, RpcRequestCallback, ResponseCallback {
    /**
     * Fixed at construction. onResponse, onDataReceived and onFinished treat 5 as a forwarding
     * wrapper and any other value as the task listener; the other methods do not read it.
     */
    @JvmField
    val kind: Int

    /**
     * Depends on the role: the RequestTask or ZstdHandler for request listeners, the menu wrapper
     * map for action modes, the FileLock after lockFile, the ENV for buildConfig, the ViewPager2
     * for kind 22, or the CommonCallback for sign-on.
     */
    @JvmField
    var first: Any? = null

    /**
     * RequestContext for listeners, ActionMode.Callback for action modes, the File for locking,
     * the tag for buildConfig, the Context for requestPermissions, or the nested dispatcher used
     * for markdown rendering.
     */
    @JvmField
    var second: Any? = null

    /**
     * RequestStatistic for listeners, Context for action modes, the RandomAccessFile once lockFile
     * opens it, the appkey for buildConfig, the permission array, or the dependency map read by
     * visitDependency.
     */
    @JvmField
    var third: Any? = null

    /**
     * Downstream ResponseCallback or ConnectionEvent for listeners, the ActionModeWrapper list,
     * the FileChannel, the secret for buildConfig, the Runnable run when permissions are already
     * granted, or the span class used for markup in applyMarkdownSpans.
     */
    @JvmField
    var fourth: Any? = null

    /**
     * Leaves all four slots null; flag is not stored.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    /**
     * Delivers the status code and headers. Kind 5 only stamps and forwards them, then parses
     * statistics headers and notifies the ZstdHandler in first. Any other kind runs the task
     * listener path, which may follow a redirect, answer a 304 from cache, or hold back a small
     * response until its body arrives.
     */
    override fun onResponse(code: Int, headers: MutableMap<String, List<String>>) {
        when (kind) {
            5 -> {
                // Kind 5 wraps the downstream ResponseCallback kept in fourth, and f3 gets the
                // current time before the headers are forwarded.
                NetLogger.info("awcn.HttpSession", "", (second as RequestContext).seq, "httpStatusCode", code)
                NetLogger.info("awcn.HttpSession", "", (second as RequestContext).seq, "response headers", headers)
                (third as RequestStatistic).f3 = System.currentTimeMillis()
                (fourth as ResponseCallback).onResponse(code, headers)
                // Parsing happens after forwarding, so the callback in fourth cannot yet read w1,
                // x1 or n0 from the statistic during its own onResponse.
                val statistic = third as RequestStatistic
                val type = UseKeyType.IGNORE_CASE
                statistic.w1 = HeaderNode.parseHeaderIndex(headers, 1, type)
                (third as RequestStatistic).x1 = HeaderNode.parseHeaderIndex(headers, 2, type)
                (third as RequestStatistic).n0 = HeaderNode.parseServerTime(headers, type)
                HeaderNode.checkTraceHeader(headers, type)
                HeaderNode.checkRouteHeader(headers, type)
                HeaderNode.checkCacheHeader(headers, type)
                HeaderNode.checkServerHeader(headers, type)
                (first as ZstdHandler).onStatus(second as RequestContext, code)
                (first as ZstdHandler).onHeaders(second as RequestContext, headers)
                // Returns before the listener path; kind 5 never touches a RequestTask.
                return
            }
            else -> {
                // Once finished is set by a redirect or a completed finish, headers that arrive
                // later are dropped without a log entry.
                if (!(first as RequestTask).finished.get()) {
                    // If the cancel or watchdog task has already run, the caller was answered by
                    // that task, so these headers are only logged.
                    if ((first as RequestTask).task.cancelTask != null && (first as RequestTask).task.cancelTask.isDone.get()
                        || (first as RequestTask).task.watchdogTask != null && (first as RequestTask).task.watchdogTask.isDone.get()
                    ) {
                        NetLogger.debug("anet.NetworkTask", "Response(already return)", (second as RequestContext).seq)
                    } else {
                        // The full context headers are logged for status 400 or 431, or when X1 is
                        // non-zero and equal to W1. Every other response logs only the status and
                        // B0_3.
                        run logResponse@{
                            if (code != 400 && code != 431) {
                                val statistic = third as RequestStatistic
                                val lastTime = statistic.X1
                                if (lastTime == 0L || statistic.W1 != lastTime) {
                                    NetLogger.debug(
                                        "anet.NetworkTask",
                                        StringHelper.appendCode(code, "Response(network):"),
                                        (second as RequestContext).seq,
                                        "s",
                                        (third as RequestStatistic).B0_3
                                    )
                                    return@logResponse
                                }
                            }
                            val context = second as RequestContext
                            val seq = context.seq
                            NetLogger.debug(
                                "anet.NetworkTask",
                                "Response(network)",
                                seq,
                                "header",
                                Collections.unmodifiableMap(context.headers)
                            )
                        }
                        (first as RequestTask).task.stopTimeout()
                        (first as RequestTask).task.stopWatchdog()
                        // When C0 is set, the headers skip response recording, redirect handling
                        // and caching, and go straight to the callback with receivedCount reset to
                        // 0.
                        val isCallbackOnly = (third as RequestStatistic).C0
                        val emptyChunk: DataChunk? = null
                        if (!isCallbackOnly) {
                            (first as RequestTask).task.request.recordResponse(code, headers, fourth as ConnectionEvent)
                            val statistic = third as RequestStatistic
                            if (statistic.H0 == 1) {
                                headers["x-uplink-encode"] = Arrays.asList(statistic.I0)
                            }
                            // A redirect status with a parsable Location restarts the task on the
                            // new URL and returns without telling the callback. An unparsable
                            // Location is logged, and the response is delivered as it is.
                            if (HeaderNode.isRedirect(second as RequestContext, code)) {
                                val location = HeaderNode.singleHeader(headers, "Location")
                                if (location != null) {
                                    val url = ErrorInfo.parse(location)
                                    if (url != null) {
                                        // compareAndSet lets only one redirect restart the task,
                                        // and a task already finished returns without restarting.
                                        // The new RequestTask is built with no cache or cache
                                        // entry, so the redirected request starts without cached
                                        // data.
                                        if ((first as RequestTask).finished.compareAndSet(false, true)) {
                                            url.redirected = true
                                            (first as RequestTask).task.request.redirectTo(url)
                                            (first as RequestTask).task.cancelled = AtomicBoolean()
                                            val holder = (first as RequestTask).task
                                            holder.runningTask = RequestTask(holder, null, null)
                                            (third as RequestStatistic).e(code, url.urlString)
                                            TaskExecutor.submitPriority(0, (first as RequestTask).task.runningTask)
                                        }
                                        return
                                    }
                                    NetLogger.debug(
                                        "anet.NetworkTask",
                                        "redirect url invalid!",
                                        (second as RequestContext).seq,
                                        "redirect url",
                                        location
                                    )
                                }
                            }
                        }
                        // Any exception thrown below, including one thrown by the callback, is
                        // only logged with the task sequence.
                        try {
                            (first as RequestTask).task.markResponded()
                            (first as RequestTask).headersReceived.set(true)
                            if ((third as RequestStatistic).C0) {
                                (first as RequestTask).task.receivedCount.set(0)
                                val callback = (first as RequestTask).task.callback
                                if (callback != null) {
                                    callback.onResponseCode(code, headers)
                                }
                            } else {
                                HeaderReporter.report(
                                    (first as RequestTask).task.request.hostName(),
                                    (first as RequestTask).task.request.urlString(),
                                    headers
                                )
                                (first as RequestTask).contentLength = HeaderNode.contentLength(headers, UseKeyType.IGNORE_CASE)
                                // The URL string is the cache key for both reading and writing
                                // entries.
                                val cacheKey = (first as RequestTask).task.request.urlString()
                                val task = first as RequestTask
                                val cached = task.cacheEntry
                                // A 304 with a cached entry is answered from cache. The fresh
                                // headers are merged into the entry, the callback sees status 200
                                // and the whole cached body as one chunk, and the updated entry is
                                // written back to the DiskCache.
                                if (cached != null && code == 304) {
                                    cached.e.putAll(headers)
                                    val entry = CacheHelper.parseEntry(headers)
                                    if (entry != null) {
                                        val ttl = entry.d
                                        val current = (first as RequestTask).cacheEntry
                                        // The entry's d only grows. For example, a cached d of 100
                                        // and a new d of 200 gives 200, while a new d of 50 keeps
                                        // 100.
                                        if (ttl > current.d) {
                                            current.d = ttl
                                        }
                                    }
                                    (third as RequestStatistic).l = "cache"
                                    val cachedHeaders = (first as RequestTask).cacheEntry.e
                                    if (cachedHeaders != null) {
                                        cachedHeaders["x-protocol"] = Arrays.asList((third as RequestStatistic).l)
                                    }
                                    val headerTask = first as RequestTask
                                    headerTask.task.callback.onResponseCode(200, headerTask.cacheEntry.e)
                                    val dataTask = first as RequestTask
                                    val callback = dataTask.task.callback
                                    val data = dataTask.cacheEntry.a
                                    val length = data.size
                                    val chunkLength = data.size
                                    // The cached body goes out as chunk index 1, with its full
                                    // size as the total length.
                                    callback.onDataChunk(
                                        1,
                                        length,
                                        if (chunkLength >= 0 && chunkLength <= data.size) DataChunk(chunkLength, data) else emptyChunk
                                    )
                                    val start = System.currentTimeMillis()
                                    val cacheTask = first as RequestTask
                                    (cacheTask.cache as DiskCache).put(cacheKey, cacheTask.cacheEntry)
                                    val seq = (first as RequestTask).task.seq
                                    NetLogger.info(
                                        "anet.NetworkTask",
                                        "update cache",
                                        seq,
                                        "cost",
                                        System.currentTimeMillis() - start,
                                        "key",
                                        cacheKey
                                    )
                                } else {
                                    // For any other status with a cache attached, Cache-Control
                                    // no-store deletes the cached copy. Otherwise a parsable entry
                                    // starts capturing the body in cacheBuffer, and the
                                    // Cache-Control header passed on is rewritten to no-store.
                                    if (task.cache != null) {
                                        if ("no-store" == HeaderNode.singleHeader(headers, "Cache-Control")) {
                                            ((first as RequestTask).cache as DiskCache).remove(cacheKey)
                                        } else {
                                            val entry = CacheHelper.parseEntry(headers)
                                            (first as RequestTask).cacheEntry = entry
                                            if (entry != null) {
                                                HeaderNode.removeHeader("Cache-Control", headers)
                                                headers["Cache-Control"] = Arrays.asList("no-store")
                                                // The buffer is sized to the declared length, or to
                                                // 5120 bytes when the length is 0. For example, a
                                                // Content-Length of 2048 allocates 2048 bytes.
                                                val length = (first as RequestTask).contentLength
                                                (first as RequestTask).cacheBuffer =
                                                    ByteArrayOutputStream(if (length == 0) 5120 else length)
                                            }
                                        }
                                    }
                                    headers["x-protocol"] = Arrays.asList((third as RequestStatistic).l)
                                    // Buffering is skipped when B0_3 is set, when the request
                                    // option or the response header streaming-parser equals open
                                    // in any case, or when bufferResponseEnabled is off.
                                    val streamingOpen =
                                        "open".equals(HeaderNode.singleHeader(headers, "streaming-parser"), ignoreCase = true)
                                    if (!(third as RequestStatistic).B0_3
                                        && !"open".equals(
                                            (first as RequestTask).task.request.options.getExtra("streaming-parser"),
                                            ignoreCase = true
                                        )
                                        && !streamingOpen && NetworkConfig.bufferResponseEnabled
                                    ) {
                                        val bufferTask = first as RequestTask
                                        // Bodies of at most 131072 bytes are held back. The code
                                        // and headers are parked in pendingResponse instead of
                                        // reaching the callback, and onDataReceived or onFinished
                                        // flushes them later. A Content-Length of 200000 is
                                        // delivered at once, while 0 is buffered.
                                        if (bufferTask.contentLength <= 131072) {
                                            // Small responses are buffered and delivered together with their data.
                                            val pending = ConnectionCounter()
                                            pending.chunks = ArrayList<Any?>()
                                            pending.code = code
                                            pending.headers = headers
                                            bufferTask.pendingResponse = pending
                                            // With the response timeout enabled and headers not
                                            // yet delivered, a DelayedTimeout built with 2 is
                                            // scheduled responseTimeoutMillis ahead.
                                            // onDataReceived pushes its deadline forward on every
                                            // chunk.
                                            if (NetworkConfig.responseTimeoutEnabled) {
                                                val timeoutTask = first as RequestTask
                                                if (!timeoutTask.headersDelivered) {
                                                    timeoutTask.timeoutTask = DelayedTimeout(2, timeoutTask)
                                                    val timeout = (first as RequestTask).timeoutTask
                                                    val delay = NetworkConfig.responseTimeoutMillis
                                                    timeout.deadline = System.currentTimeMillis() + delay
                                                    TaskExecutor.schedule(timeout, delay, TimeUnit.MILLISECONDS)
                                                    return
                                                }
                                            }
                                            // Both branches return here, so buffered headers are
                                            // never delivered from onResponse.
                                            return
                                        }
                                    }
                                    (first as RequestTask).task.callback.onResponseCode(code, headers)
                                    (first as RequestTask).headersDelivered = true
                                }
                            }
                        } catch (e: Exception) {
                            NetLogger.warn("anet.NetworkTask", "[Response] error.", (first as RequestTask).task.seq, e)
                        }
                    }
                }
                return
            }
        }
    }

    /**
     * Wraps the mode and menu for the platform ActionMode.Callback in second. Menu wrappers are
     * cached in first per MenuBuilder, so repeated prepare calls reuse the same Menu object.
     */
    override fun onPrepareActionMode(mode: ActionModeToken, menu: MenuBuilder): Boolean {
        val wrapper = getActionModeWrapper(mode)
        val menus = first as androidx.collection.k_2
        var wrappedMenu = menus.get(menu) as Menu?
        if (wrappedMenu == null) {
            wrappedMenu = MenuWrapper(third as Context, menu)
            menus.put(menu, wrappedMenu)
        }
        return (second as ActionMode.Callback).onPrepareActionMode(wrapper, wrappedMenu)
    }

    /**
     * Item wrappers are not cached, so each click builds a new MenuItemWrapper. The item must be a
     * SupportMenuItem, or the cast fails.
     */
    override fun onActionItemClicked(mode: ActionModeToken, item: MenuItem): Boolean {
        val wrapper = getActionModeWrapper(mode)
        val itemWrapper = MenuItemWrapper(third as Context, item as SupportMenuItem)
        return (second as ActionMode.Callback).onActionItemClicked(wrapper, itemWrapper)
    }

    /**
     * Uses the same wrapping as onPrepareActionMode. Whichever of the two runs first creates the
     * cached Menu wrapper, so create and prepare hand the callback the same object.
     */
    override fun onCreateActionMode(mode: ActionModeToken, menu: MenuBuilder): Boolean {
        val wrapper = getActionModeWrapper(mode)
        val menus = first as androidx.collection.k_2
        var wrappedMenu = menus.get(menu) as Menu?
        if (wrappedMenu == null) {
            wrappedMenu = MenuWrapper(third as Context, menu)
            menus.put(menu, wrappedMenu)
        }
        return (second as ActionMode.Callback).onCreateActionMode(wrapper, wrappedMenu)
    }

    /**
     * Handles body chunks. Kind 5 stamps g3 and forwards the chunk. The listener path counts
     * chunks, keeps the response timeout alive, delivers each chunk directly or through the
     * pending buffer, copies data into the cache buffer, and closes the statistics on the last
     * chunk.
     */
    override fun onDataReceived(chunk: DataChunk, finished: Boolean) {
        when (kind) {
            5 -> {
                (third as RequestStatistic).g3 = System.currentTimeMillis()
                (fourth as ResponseCallback).onDataReceived(chunk, finished)
                return
            }
            else -> {
                // Unlike in onResponse, the cancel and watchdog check comes before the finished
                // check here.
                if ((first as RequestTask).task.cancelTask != null && (first as RequestTask).task.cancelTask.isDone.get()
                    || (first as RequestTask).task.watchdogTask != null && (first as RequestTask).task.watchdogTask.isDone.get()
                ) {
                    NetLogger.debug("anet.NetworkTask", "DataReceive(already return)", (second as RequestContext).seq)
                } else if (!(first as RequestTask).finished.get()) {
                    // Each chunk moves the buffered-response deadline responseTimeoutMillis past
                    // the current time, so the timeout fires only after that long without data.
                    if (!(third as RequestStatistic).C0 && (first as RequestTask).timeoutTask != null) {
                        val timeout = (first as RequestTask).timeoutTask
                        timeout.deadline = System.currentTimeMillis() + NetworkConfig.responseTimeoutMillis
                    }
                    // A chunkIndex of 0 means this is the first chunk, and U1 gets the current
                    // time.
                    if ((first as RequestTask).chunkIndex == 0) {
                        (third as RequestStatistic).U1 = System.currentTimeMillis()
                        NetLogger.debug("anet.NetworkTask", "DataReceive first chunk", (first as RequestTask).task.seq)
                    }
                    val task = first as RequestTask
                    // Chunks are numbered from 1. The first call turns chunkIndex 0 into 1 and
                    // passes 1 to the callback.
                    val index = task.chunkIndex + 1
                    task.chunkIndex = index
                    try {
                        val statistic = third as RequestStatistic
                        // With C0 set, every chunk goes to the callback, even an empty one. It is
                        // passed with y2 as the total length, and the listener is told whether
                        // this is the last chunk.
                        if (statistic.C0) {
                            val holder = task.task
                            val listener = holder.request.listener
                            if (listener != null) {
                                listener.isFinished = finished
                            }
                            holder.callback.onDataChunk(index, statistic.y2.toInt(), chunk)
                            (first as RequestTask).dataDelivered = true
                        } else {
                            val pending = task.pendingResponse
                            if (pending != null) {
                                // Empty chunks are not stored, but the flush check still runs, so
                                // a final empty chunk still flushes the buffer.
                                if (chunk.dataLength != 0) {
                                    pending.chunks.add(chunk)
                                }
                                // The pending response flushes once D1 exceeds 131072 or the last
                                // chunk arrives. The value flush returns becomes chunkIndex, and
                                // dataDelivered is true only when that value exceeds 1.
                                if ((third as RequestStatistic).D1 > 131072L || finished) {
                                    val flushTask = first as RequestTask
                                    flushTask.chunkIndex = flushTask.pendingResponse.flush(flushTask.task.callback, flushTask.contentLength)
                                    val deliveredTask = first as RequestTask
                                    deliveredTask.headersDelivered = true
                                    deliveredTask.dataDelivered = deliveredTask.chunkIndex > 1
                                    deliveredTask.pendingResponse = null
                                }
                            } else {
                                // Unbuffered responses forward each non-empty chunk with the
                                // current index and contentLength. dataDelivered is set even for
                                // an empty chunk.
                                if (chunk.dataLength != 0) {
                                    task.task.callback.onDataChunk(index, task.contentLength, chunk)
                                }
                                (first as RequestTask).dataDelivered = true
                            }
                            // Every chunk, buffered or not, is also appended to cacheBuffer when
                            // onResponse started a cache capture. On the last chunk the bytes
                            // become the entry body, and the entry is stored under the URL.
                            val buffer = (first as RequestTask).cacheBuffer
                            if (buffer != null) {
                                val length = chunk.dataLength
                                if (length != 0) {
                                    buffer.write(chunk.buffer, 0, length)
                                }
                                if (finished) {
                                    val cacheKey = (first as RequestTask).task.request.urlString()
                                    val entryTask = first as RequestTask
                                    entryTask.cacheEntry.a = entryTask.cacheBuffer.toByteArray()
                                    val start = System.currentTimeMillis()
                                    val cacheTask = first as RequestTask
                                    (cacheTask.cache as DiskCache).put(cacheKey, cacheTask.cacheEntry)
                                    val seq = (first as RequestTask).task.seq
                                    NetLogger.info(
                                        "anet.NetworkTask",
                                        "write cache",
                                        seq,
                                        "cost",
                                        System.currentTimeMillis() - start,
                                        "size",
                                        (first as RequestTask).cacheEntry.a.size,
                                        "key",
                                        cacheKey
                                    )
                                }
                            }
                            // Only the last chunk calls f with YES_SUCCESS; the C0 branch never
                            // reaches this call.
                            if (finished) {
                                val requestStatistic = third as RequestStatistic
                                requestStatistic.f(
                                    requestStatistic.s2,
                                    System.currentTimeMillis(),
                                    NetworkChangeRequestStatus.YES_SUCCESS
                                )
                            }
                        }
                    } catch (e: Throwable) {
                        // Errors, including those thrown by the callback, are logged, and the task
                        // is left running.
                        NetLogger.error("anet.NetworkTask", "DataReceive error.", (first as RequestTask).task.seq, e)
                    }
                }
                return
            }
        }
    }

    /**
     * Uses the same wrapper lookup, so the callback gets the wrapper it already saw in create and
     * prepare.
     */
    override fun onDestroyActionMode(mode: ActionModeToken) {
        val wrapper = getActionModeWrapper(mode)
        (second as ActionMode.Callback).onDestroyActionMode(wrapper)
    }

    /**
     * Ends a request. Kind 5 reports connect failures and forwards. The listener path finishes the
     * task once: it either restarts the task when a network error hits before anything reached the
     * callback, or it flushes buffered data, checks the length and sends the final response.
     */
    override fun onFinished(code: Int, message: String?, statistic: RequestStatistic) {
        var resultMessage = message
        var retryStatType = 2
        when (kind) {
            5 -> {
                System.currentTimeMillis()
                // Codes at or below 0, other than -204, count as a connect failure. For example,
                // -202 is reported, while 200 and -204 are not.
                if (code <= 0 && code != -204) {
                    val event = ConnectEvent(0, "Http connect fail")
                    (first as ZstdHandler).onResult(2, event)
                }
                (fourth as ResponseCallback).onFinished(code, message, statistic)
                return
            }
            else -> {
                var resultCode = code
                System.currentTimeMillis()
                NetLogger.debug("anet.NetworkTask", "Finish(network):" + code, (first as RequestTask).task.seq)
                if ((first as RequestTask).task.cancelTask != null && (first as RequestTask).task.cancelTask.isDone.get()
                    || (first as RequestTask).task.watchdogTask != null && (first as RequestTask).task.watchdogTask.isDone.get()
                ) {
                    NetLogger.debug("anet.NetworkTask", "Finish(already return)", (second as RequestContext).seq)
                } else {
                    // The QoS queue hears of the finish before the finished flag is tested.
                    if ((first as RequestTask).task.request.needsQueueing() || (first as RequestTask).task.request.requestStatistic.c2) {
                        QosTaskQueue.instance.onFinish((first as RequestTask).task)
                    }
                    // getAndSet lets this block run at most once per RequestTask. A retry or
                    // redirect gets a new RequestTask with its own flag.
                    if (!(first as RequestTask).finished.getAndSet(true)) {
                        try {
                            if (!statistic.C0) {
                                if ((first as RequestTask).timeoutTask != null) {
                                    (first as RequestTask).timeoutTask.cancelled = true
                                }
                                val connection = fourth as ConnectionEvent
                                statistic.G0 = connection.connectionType
                                val requestCount = connection.requestCount
                                val mode = RuntimeState.mode
                                val initialized = NetworkConfig.initialized
                                // f is called with YES_FAIL here for any code. A body that
                                // completed has already called f with YES_SUCCESS in
                                // onDataReceived.
                                statistic.f(
                                    statistic.s2,
                                    System.currentTimeMillis(),
                                    NetworkChangeRequestStatus.YES_FAIL
                                )
                                statistic.C = if (Collections.unmodifiableMap((second as RequestContext).headers) != null)
                                    Collections.unmodifiableMap((second as RequestContext).headers).get("Content-Encoding") as String?
                                else ""
                                // A negative code is retried only while retryTimes is below
                                // maxRetryTimes and neither headers nor data have reached the
                                // callback. For example, retryTimes 0 with maxRetryTimes 1 retries
                                // once; after that, retryTimes 1 stops further retries.
                                if (code < 0) {
                                    val retryTask = first as RequestTask
                                    val request = retryTask.task.request
                                    if (request.retryTimes < request.maxRetryTimes) {
                                        if (!retryTask.headersDelivered && !retryTask.dataDelivered) {
                                            // A FailureReportTask is submitted only when failure
                                            // reporting is enabled and A0 is not set, and k is
                                            // then set to true.
                                            if (SessionConfig.isFailureReportEnabled() && !statistic.A0) {
                                                val protocol = statistic.a
                                                val isSsl = statistic.j
                                                val flag = statistic.F0
                                                val counter = FailureDetector.counter
                                                TaskExecutor.submit(FailureReportTask(isSsl, protocol, code, flag))
                                                statistic.k = true
                                            }
                                            NetLogger.debug("anet.NetworkTask", "clear response retry", (first as RequestTask).task.seq)
                                            // The failed attempt's buffered chunks are recycled
                                            // and the pending response is dropped, so none of them
                                            // carries over into the retry.
                                            val pending = (first as RequestTask).pendingResponse
                                            if (pending != null) {
                                                pending.chunks.isEmpty()
                                                val chunks = (first as RequestTask).pendingResponse.chunks
                                                val size = chunks.size
                                                var i = 0
                                                while (i < size) {
                                                    val item = chunks.get(i)
                                                    i++
                                                    (item as DataChunk).recycle()
                                                }
                                                (first as RequestTask).pendingResponse = null
                                            }
                                            // With retryStatOpen, X and Y are set on every retry
                                            // from the protocol. https or h2 gives 0 with Y 1; e
                                            // equal to 1 gives 1 with Y 2; a proxied connection
                                            // gives 2 with Y 3; anything else gives 3 with Y 0.
                                            val statOpen = SessionConfig.retryStatOpen
                                            if (statOpen) {
                                                val protocolType: Int
                                                if (!"https".equals(statistic.l, ignoreCase = true)
                                                    && !"h2".equals(statistic.l, ignoreCase = true)
                                                ) {
                                                    if (statistic.e == 1) {
                                                        protocolType = 1
                                                    } else if ((fourth as ConnectionEvent).useProxy) {
                                                        protocolType = 2
                                                    } else {
                                                        protocolType = 3
                                                    }
                                                } else {
                                                    protocolType = 0
                                                }
                                                statistic.X = protocolType
                                                statistic.Y = if (protocolType == 0) 1 else if (protocolType == 1) 2 else if (protocolType == 2) 3 else 0
                                            }
                                            // Only the first failure, when retryTimes is 0,
                                            // records the starting protocol in V and W and fills
                                            // Z, v and A. When retryStatOpen is off, Y is derived
                                            // here instead.
                                            if ((first as RequestTask).task.request.retryTimes == 0) {
                                                statistic.V = statistic.l
                                                val protocolType: Int
                                                if (!"https".equals(statistic.l, ignoreCase = true)
                                                    && !"h2".equals(statistic.l, ignoreCase = true)
                                                ) {
                                                    if (statistic.e == 1) {
                                                        protocolType = 1
                                                    } else if ((fourth as ConnectionEvent).useProxy) {
                                                        protocolType = 2
                                                    } else {
                                                        protocolType = 3
                                                    }
                                                } else {
                                                    protocolType = 0
                                                }
                                                statistic.W = protocolType
                                                // retryStatType starts at 2, so protocolType 1
                                                // leaves it at 2, while 0 gives 1, 2 gives 3 and 3
                                                // gives 0.
                                                if (!statOpen) {
                                                    if (protocolType == 0) {
                                                        retryStatType = 1
                                                    } else if (protocolType != 1) {
                                                        retryStatType = if (protocolType == 2) 3 else 0
                                                    }
                                                    statistic.Y = retryStatType
                                                }
                                                // Z takes z2 when z2 is non-zero, and the result
                                                // code otherwise.
                                                statistic.Z = if (statistic.z2 != 0) statistic.z2 else code
                                                statistic.v = statistic.u
                                                statistic.A = statistic.z
                                                // flowPriority is set to true when the context
                                                // statistic has a non-zero A or a v other than 4.
                                                val flowPriority = (first as RequestTask).task.request.flowPriority
                                                val contextStatistic = (second as RequestContext).statistic
                                                flowPriority.set(contextStatistic.A != 0 || contextStatistic.v != 4)
                                            }
                                            NetLogger.debug(
                                                "anet.NetworkTask", "request fail", (first as RequestTask).task.seq,
                                                "lS", statistic.X, "r", statistic.Y, "fBDR", statistic.A,
                                                "fBD", statistic.v, "fST", statistic.W, "open", statOpen
                                            )
                                            val countedRequest = (first as RequestTask).task.request
                                            // retryTimes is incremented and copied into m before
                                            // resubmitting, so the next failure compares the
                                            // raised count with maxRetryTimes.
                                            val retryTimes = ++countedRequest.retryTimes
                                            countedRequest.requestStatistic.m = retryTimes
                                            (first as RequestTask).task.cancelled = AtomicBoolean()
                                            val queuedRequest = (first as RequestTask).task.request
                                            // With b2 set on a request that is queued or has c2,
                                            // updatePriority is called with 0 and with whether the
                                            // priority was already 0.
                                            if (queuedRequest.requestStatistic.b2
                                                && (queuedRequest.needsQueueing() || (first as RequestTask).task.request.requestStatistic.c2)
                                            ) {
                                                val priorityRequest = (first as RequestTask).task.request
                                                priorityRequest.updatePriority(0, priorityRequest.priority == 0)
                                            }
                                            val nextTask = first as RequestTask
                                            val holder = nextTask.task
                                            // Unlike the redirect path, the retry reuses cache and
                                            // cacheEntry, so a 304 on the retry can still be
                                            // answered from cache.
                                            holder.runningTask = RequestTask(holder, nextTask.cache, nextTask.cacheEntry)
                                            val errorMessage: String
                                            // The message passed to b is code|l|z2 when z2 is
                                            // non-zero, for example -202|h2|7, after which z2 is
                                            // cleared. Otherwise the message is just the code.
                                            if (statistic.z2 != 0) {
                                                errorMessage = code.toString() + "|" + statistic.l + "|" + statistic.z2
                                                statistic.z2 = 0
                                            } else {
                                                errorMessage = code.toString()
                                            }
                                            statistic.b(errorMessage)
                                            // j1 grows by the time elapsed since r2, and r2 then
                                            // moves to the current time. For example, r2 of 1000,
                                            // a current time of 1300 and a j1 of 50 give a j1 of
                                            // 350 and an r2 of 1300.
                                            val now = System.currentTimeMillis()
                                            val previous = statistic.j1
                                            statistic.j1 = now - statistic.r2 + previous
                                            statistic.r2 = now
                                            // Returns without calling onFinish; the callback hears
                                            // only from the resubmitted task.
                                            TaskExecutor.submitPriority(0, (first as RequestTask).task.runningTask)
                                            return
                                        }
                                        // When a retry is blocked because headers or data already
                                        // went out, a fixed suffix is appended to s. The request
                                        // then falls through to a normal finish with its error
                                        // code.
                                        statistic.s = statistic.s + ":\u56de\u8c03\u540e\u89e6\u53d1\u91cd\u8bd5"
                                        val blockedTask = first as RequestTask
                                        val dataDelivered = blockedTask.dataDelivered
                                        NetLogger.debug(
                                            "anet.NetworkTask",
                                            "Cannot retry! after onHeader/onDataReceived callback!",
                                            blockedTask.task.seq
                                        )
                                    }
                                }
                                // Any still-buffered response is flushed first, so the headers and
                                // data held back by onResponse reach the callback before onFinish.
                                val flushTask = first as RequestTask
                                val pending = flushTask.pendingResponse
                                if (pending != null) {
                                    pending.flush(flushTask.task.callback, flushTask.contentLength)
                                }
                                (first as RequestTask).task.markResponded()
                                statistic.q2.set(true)
                                // With the CheckContentLength option set to true, a non-zero y2
                                // that differs from e1 turns the result into -206, for example y2
                                // 1000 against e1 900. The message then comes from ErrorMessages,
                                // and an exception statistic is committed.
                                if ("true" == (first as RequestTask).task.request.options.getExtra("CheckContentLength")
                                    && statistic.y2 != 0L && statistic.y2 != statistic.e1
                                ) {
                                    statistic.q = 0
                                    resultCode = -206
                                    statistic.r = -206
                                    resultMessage = ErrorMessages.messageFor(-206)
                                    statistic.s = resultMessage
                                    NetLogger.debug(
                                        "anet.NetworkTask",
                                        "receive length not match",
                                        (first as RequestTask).task.seq,
                                        "content-len",
                                        statistic.y2,
                                        "recDataLen",
                                        statistic.e1
                                    )
                                    val exceptionStatistic = ExceptionStatistic(0)
                                    (first as RequestTask).task.request.urlString()
                                    ErrorReporter.instance.commit(exceptionStatistic)
                                }
                                val response: ResponseBuilder
                                // A 304 answered from cacheEntry finishes as 200 with l set to
                                // cache, matching the 200 that onResponse sent.
                                if (resultCode == 304 && (first as RequestTask).cacheEntry != null) {
                                    statistic.l = "cache"
                                    response = ResponseBuilder(200, resultMessage, second as RequestContext)
                                } else {
                                    response = ResponseBuilder(resultCode, resultMessage, second as RequestContext)
                                }
                                (first as RequestTask).task.callback.onFinish(response)
                                // Non-negative results add their traffic to TrafficStats; negative
                                // ones record the current network status in i_2 instead.
                                if (resultCode >= 0) {
                                    TrafficStats.instance.record(statistic.u2, statistic.x2, statistic.e1 + statistic.d1)
                                } else {
                                    val managerInitialized = NetworkManager.isInitialized
                                    statistic.i_2 = NetworkStateValues.currentStatus
                                }
                                // Every finish on this path posts a StatisticEvent carrying the
                                // request info and the statistic.
                                EventBus.instance.post(StatisticEvent((first as RequestTask).requestInfo, statistic))
                            } else {
                                (first as RequestTask).task.markResponded()
                                // The C0 path skips retries, flushing and the length check, and
                                // finishes with the raw code and message.
                                statistic.q2.set(true)
                                val response = ResponseBuilder(code, message, second as RequestContext)
                                (first as RequestTask).task.callback.onFinish(response)
                            }
                        } catch (e: Exception) {
                            // Exceptions are logged with the sequence. The finished flag stays
                            // set, so later finish calls do nothing.
                            NetLogger.debug(
                                "anet.NetworkTask",
                                StringHelper.appendThrowable(e, StringBuilder("[Finish] exception ")),
                                (first as RequestTask).task.seq
                            )
                        }
                    }
                }
                return
            }
        }
    }

    /**
     * Returns the config for the appkey in third and the ENV in first. It reuses a config already
     * registered for that pair, and otherwise creates a new one and registers it under its tag.
     * Throws if the appkey is null or empty.
     */
    fun buildConfig(): ConfigHolder {
        if (TextUtils.isEmpty(third as String?)) {
            throw RuntimeException("appkey can not be null or empty!")
        }
        val configs = ConfigHolder.configs
        synchronized(configs) {
            // Matches on env and appkey rather than on tag. A duplicate pair returns the existing
            // config, and a non-empty tag in second is added as another key pointing to it.
            for (config in configs.values as Collection<ConfigHolder>) {
                if (config.env == first as ENV && config.appkey == third as String) {
                    NetLogger.notice(
                        "awcn.Config",
                        "duplicated config exist!",
                        null,
                        "appkey",
                        third as String,
                        "env",
                        first as ENV
                    )
                    if (!TextUtils.isEmpty(second as String?)) {
                        ConfigHolder.configs[second as String] = config
                    }
                    return config
                }
            }
        }
        val newConfig = ConfigHolder()
        newConfig.appkey = third as String
        newConfig.env = first as ENV
        if (TextUtils.isEmpty(second as String?)) {
            // Without a tag, the key becomes the appkey, a dollar sign and the env's string form.
            newConfig.tag = StringUtils.concat(third as String, "$", (first as ENV).toString())
        } else {
            newConfig.tag = second as String
        }
        // The secret comes from fourth and may be null, and security starts as null.
        newConfig.secret = fourth as String?
        newConfig.security = null
        val allConfigs = ConfigHolder.configs
        synchronized(allConfigs) {
            allConfigs[newConfig.tag] = newConfig
        }
        return newConfig
    }

    /**
     * Performs a depth-first topological sort, appending each node to sortedList only after all
     * its dependencies from the map in third. So A depending on B yields [B, A]. Nodes already
     * sorted are skipped, and reaching a node that is still in visiting, as in A to B to A,
     * throws.
     */
    fun visitDependency(node: Any?, sortedList: ArrayList<Any?>, visiting: HashSet<Any?>) {
        if (sortedList.contains(node)) {
            return
        }
        if (visiting.contains(node)) {
            throw RuntimeException("This graph contains cyclic dependencies")
        }
        visiting.add(node)
        val dependencies = (third as androidx.collection.k_2).get(node) as ArrayList<Any?>?
        if (dependencies != null) {
            val size = dependencies.size
            for (i in 0 until size) {
                visitDependency(dependencies[i], sortedList, visiting)
            }
        }
        // Removing the node before appending it lets a shared dependency be reached again through
        // another path, and the sortedList check then returns early.
        visiting.remove(node)
        sortedList.add(node)
    }

    /**
     * Runs the Runnable in fourth when every permission in third is already granted to the Context
     * in second. Otherwise it starts PermissionActivity, passing the full permission array.
     */
    fun requestPermissions() {
        val permissions = third as Array<String>
        // A lone SYSTEM_ALERT_WINDOW request is checked with Settings.canDrawOverlays instead of
        // checkSelfPermission, and no NEW_TASK flag is added on this path.
        if (permissions.size == 1 && permissions[0] == Manifest.permission.SYSTEM_ALERT_WINDOW) {
            if (!Settings.canDrawOverlays(second as Context)) {
                val intent = Intent()
                intent.setClass(second as Context, PermissionActivity::class.java)
                intent.putExtra("permissions", third as Array<String>)
                (second as Context).startActivity(intent)
                return
            }
            (fourth as Runnable).run()
            return
        }
        val permissionsToRequest = ArrayList<String>()
        for (permission in third as Array<String>) {
            try {
                // 0 is PackageManager.PERMISSION_GRANTED. If the check throws for any permission,
                // the Runnable runs at once and nothing is requested.
                if (ContextCompat.checkSelfPermission(second as Context, permission) != 0) {
                    permissionsToRequest.add(permission)
                }
            } catch (th: Throwable) {
                (fourth as Runnable).run()
                return
            }
        }
        if (permissionsToRequest.size == 0) {
            (fourth as Runnable).run()
            return
        }
        // The Runnable in fourth is not run when the activity is launched.
        val intent = Intent()
        intent.setClass(second as Context, PermissionActivity::class.java)
        // A Context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (second !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        intent.putExtra("permissions", third as Array<String>)
        intent.putExtra("explain", null as String?)
        (second as Context).startActivity(intent)
    }

    /**
     * Finds the wrapper for mode by identity in the list in fourth. On first sight it creates one
     * around the Context in third and adds it, so every callback for one mode receives the same
     * wrapper.
     */
    fun getActionModeWrapper(mode: ActionModeToken): ActionModeWrapper {
        val activeWrappers = fourth as ArrayList<ActionModeWrapper?>
        val count = activeWrappers.size
        for (i in 0 until count) {
            val wrapper = activeWrappers[i]
            if (wrapper != null && wrapper.actionMode === mode) {
                return wrapper
            }
        }
        val wrapper = ActionModeWrapper(third as Context, mode)
        activeWrappers.add(wrapper)
        return wrapper
    }

    /**
     * Opens the File in second for reading and writing and takes an exclusive lock on its channel.
     * The RandomAccessFile is left in third, the channel in fourth and the FileLock in first for
     * closeFile. If opening or locking fails, it returns with only the slots filled so far.
     */
    fun lockFile() {
        val file = second as File?
        val randomAccessFile: RandomAccessFile
        try {
            // Mode rw creates the file if it is missing. A path that cannot be opened throws
            // FileNotFoundException, and the method returns with third unset.
            randomAccessFile = RandomAccessFile(file, "rw")
            third = randomAccessFile
        } catch (e: FileNotFoundException) {
            SharedState.registry
            return
        }
        if (file == null) {
            Objects.toString(randomAccessFile)
            Objects.toString(file)
            SharedState.registry
            return
        }
        fourth = randomAccessFile.channel
        file.path
        SharedState.registry
        try {
            // lock() blocks until no other process holds the lock. On IOException, first stays
            // unset while third and fourth remain open for closeFile to close.
            first = (fourth as FileChannel).lock()
        } catch (e: IOException) {
            SharedState.registry
            return
        }
        file.path
    }

    /**
     * Marks up an Editable in place. It renders the text through the dispatcher in second and
     * diffs the source against the rendered text. A span of the class in fourth is put over each
     * run found only in the source, and handlers from first copy rendered spans onto the matching
     * source ranges through the writer.
     */
    fun applyMarkdownSpans(editable: Editable) {
        val source = editable.toString()
        val rendered = (second as TaskDispatcher).renderMarkdown(source)
        val renderedText = rendered.toString()
        val handlers = first as ActivityListener?
        val hasHandlers = handlers != null
        val factories = (third as HistoryDetailBinding).factories
        val writer = HybridInterceptor()
        writer.editable = editable
        writer.factories = factories
        val spanClasses = factories.keys
        // Existing spans whose class the factories know are grouped per class and handed to the
        // writer before any new span is set.
        val spans = editable.getSpans(0, editable.length, Any::class.java)
        val existingSpans = HashMap<Any?, Any?>(3)
        for (span in spans) {
            val spanClass = span.javaClass
            if (spanClasses.contains(spanClass)) {
                var list = existingSpans[spanClass] as MutableList<Any?>?
                if (list == null) {
                    list = ArrayList(3)
                    existingSpans[spanClass] = list
                }
                list.add(span)
            }
        }
        writer.existingSpans = existingSpans
        try {
            // Worked example: the source **hi** renders to hi. If the diff yields a source-only
            // **, a shared hi and a source-only **, markup spans cover 0 to 2 and 4 to 6. A
            // rendered span at 0 to 2 is applied at source 0 with length 2 while the first run is
            // handled.
            val iterator = TextDiff.diff(source, renderedText, true).iterator()
            var sourcePosition = 0
            var renderedPosition = 0
            while (iterator.hasNext()) {
                val segment = iterator.next() as DiffSegment
                // 0: text only in the source, 1: text only in the rendered output, 2: text in both
                val ordinal = segment.op.ordinal
                if (ordinal != 0) {
                    if (ordinal != 1) {
                        if (ordinal != 2) {
                            throw IllegalStateException()
                        }
                        // For text present in both, only rendered spans lying wholly inside the
                        // run are mapped, by shifting their start from the rendered to the source
                        // position. A span crossing the run's end is skipped, and later runs start
                        // past its beginning, so this branch never handles it.
                        val length = segment.text.length
                        val nextSource = sourcePosition + length
                        val nextRendered = length + renderedPosition
                        if (hasHandlers) {
                            for (span in rendered.getSpans(renderedPosition, nextRendered, Any::class.java)) {
                                val spanStart = rendered.getSpanStart(span)
                                if (spanStart >= renderedPosition) {
                                    val spanEnd = rendered.getSpanEnd(span)
                                    if (spanEnd > nextRendered) {
                                        continue
                                    }
                                    val start = spanStart - renderedPosition + sourcePosition
                                    val spanLength = spanEnd - spanStart
                                    val spanClass = span.javaClass
                                    val handler = (handlers!!.spanHandlers as HashMap<Any?, Any?>)[spanClass] as MarkdownSpanHandler?
                                    if (handler != null) {
                                        handler.apply(writer, editable, source, span, start, spanLength)
                                    }
                                    // Removing a handled span keeps later getSpans calls from
                                    // applying it twice.
                                    rendered.removeSpan(span)
                                }
                            }
                        }
                        sourcePosition = nextSource
                        renderedPosition = nextRendered
                        continue
                    }
                    // Text found only in the rendered output advances the rendered position alone,
                    // and no span is set for it.
                    renderedPosition += segment.text.length
                    continue
                }
                val nextSource = sourcePosition + segment.text.length
                // Source-only text is covered by a new span of the class in fourth. Rendered spans
                // starting exactly at this point are then applied at the source position with
                // their rendered length, so markup placed before styled text anchors the style.
                editable.setSpan(writer.createSpan(fourth as Class<*>), sourcePosition, nextSource, 33)
                if (hasHandlers) {
                    for (span in rendered.getSpans(renderedPosition, renderedPosition + 1, Any::class.java)) {
                        if (renderedPosition == rendered.getSpanStart(span)) {
                            val spanLength = rendered.getSpanEnd(span) - renderedPosition
                            val spanClass = span.javaClass
                            val handler = (handlers!!.spanHandlers as HashMap<Any?, Any?>)[spanClass] as MarkdownSpanHandler?
                            if (handler != null) {
                                handler.apply(writer, editable, source, span, sourcePosition, spanLength)
                            }
                            rendered.removeSpan(span)
                        }
                    }
                }
                sourcePosition = nextSource
            }
        } finally {
            // finish runs even when the diff or a handler throws.
            writer.finish()
        }
    }

    /**
     * Parses the input line by line with the configuration in second and runs the inline
     * post-processors. It then renders the document with the visitor and theme from third into a
     * SpannableStringBuilder. If rendering yields empty text for non-empty input, the plain input
     * is returned instead.
     */
    fun renderMarkdown(input: String?): SpannableStringBuilder {
        val parserConfig = second as TaskDispatcher
        if (input == null) {
            throw NullPointerException("input must not be null")
        }
        val defaultBlockTypes = org.commonmark.internal.h_2.p
        val blockFactories = parserConfig.second as ArrayList<Any?>
        val postProcessors = parserConfig.third as ArrayList<Any?>
        val inlineConfig = parserConfig.fourth as android.taobao.windvane.connect.a_2
        val parser = org.commonmark.internal.h_2(blockFactories, inlineConfig, postProcessors)
        // \n, \r and \r\n each end a line and are not passed on; each line goes to parser.i on its
        // own. For example, a\n passes only a.
        var lineStart = 0
        while (true) {
            val length = input.length
            var lineBreak = lineStart
            while (true) {
                if (lineBreak >= length) {
                    lineBreak = -1
                    break
                }
                val c = input[lineBreak]
                if (c == '\n' || c == '\r') {
                    break
                }
                lineBreak++
            }
            if (lineBreak == -1) {
                // The remainder after the last break is passed only when it is non-empty, so empty
                // input passes no line at all.
                if (input.length > 0 && (lineStart == 0 || lineStart < input.length)) {
                    parser.i(input.substring(lineStart))
                }
                parser.f(parser.n)
                val definitions = parser.m
                val references = parser.k
                val inlineContext = BridgeRegistry(26, references, definitions)
                val inlineParser = org.commonmark.internal.m_2(inlineContext)
                val iterator = parser.o.iterator()
                while (iterator.hasNext()) {
                    (iterator.next() as InlinePostProcessor).process(inlineParser)
                }
                val document = parser.l_3.b as DocumentNode
                // Any entry in the configuration's first list makes rendering throw through
                // unexpectedElement.
                val visitorIterator = (parserConfig.first as ArrayList<Any?>).iterator()
                if (visitorIterator.hasNext()) {
                    throw StringHelper.unexpectedElement(visitorIterator)
                }
                val rendererConfig = third as BridgeRegistry
                val spanRegistry = HistoryDetailBinding(0)
                val themeConfig = rendererConfig.primary as BridgeRegistry
                val theme: android.taobao.windvane.extra.uc.c_2? = themeConfig.secondary as StyleTheme?
                val resolvedTheme = theme ?: android.taobao.windvane.extra.uc.c_2()
                val builder = SpannableBuilder()
                val factories = Collections.unmodifiableMap(themeConfig.primary as HashMap<Any?, Any?>)
                val parentVisitor = rendererConfig.secondary as MarkdownVisitor
                val visitor = MarkdownVisitor(parentVisitor, spanRegistry, builder, factories, resolvedTheme)
                visitor.visit(document)
                val output = visitor.output as SpannableBuilder
                val text = output.text
                val result: SpannableStringBuilder = MarkdownSpannableBuilder(text)
                // Spans collected during the visit are copied onto the result with their recorded
                // start, end and flags.
                for (entry in output.spans as ArrayDeque<SpanEntry>) {
                    result.setSpan(entry.what, entry.start, entry.end, entry.flags)
                }
                if (TextUtils.isEmpty(result) && !TextUtils.isEmpty(input)) {
                    return SpannableStringBuilder(input)
                }
                return result
            }
            parser.i(input.substring(lineStart, lineBreak))
            lineStart = lineBreak + 1
            // For \r\n the \n is skipped too. With a\r\nb, a lineBreak of 1 gives a lineStart of
            // 2, which holds \n, so lineStart becomes 3 and the next line is b.
            if (lineStart < input.length && input[lineBreak] == '\r' && input[lineStart] == '\n') {
                lineBreak += 2
                lineStart = lineBreak
            }
        }
    }

    /**
     * Undoes lockFile in reverse order: it releases the lock, closes the channel, then closes the
     * RandomAccessFile. Each step catches its own failure, so a failed release still closes the
     * channel and the file, and any slot left null by a partial lockFile is skipped.
     */
    fun closeFile() {
        val fileLock = first as FileLock?
        val file = second as File?
        if (fileLock != null) {
            try {
                fileLock.release()
            } catch (e: IOException) {
                if (file != null) {
                    file.path
                }
                SharedState.registry
            }
        }
        val channel: Closeable? = fourth as FileChannel?
        if (channel != null) {
            try {
                channel.close()
            } catch (e: Exception) {
                SharedState.registry
            }
        }
        val randomAccessFile = third as RandomAccessFile?
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close()
            } catch (e: Exception) {
                SharedState.registry
            }
        }
        if (file != null) {
            file.path
            SharedState.registry
        }
    }

    /**
     * Reports the failure to the CommonCallback in first with the response code and message, or
     * with 1001 and unknown error when no response came. Nothing happens without a callback.
     */
    override fun onError(rpcResponse: RpcResponse?) {
        val callback = first as CommonCallback?
        if (callback != null) {
            val code: Int
            val msg: String?
            if (rpcResponse != null) {
                code = rpcResponse.code
                msg = rpcResponse.message
            } else {
                code = 1001
                msg = "unknown error"
            }
            callback.onFail(code, msg)
        }
    }

    /**
     * Turns a token response into a deep link. It signs the token parameters, appends them to the
     * target URL of the request in fourth, finds an activity that handles the link and starts it,
     * then reports success or failure to the callback in first. A null response does nothing, and
     * the callback hears nothing.
     */
    override fun onSuccess(rpcResponse: RpcResponse?) {
        if (rpcResponse != null) {
            // The response must be an SSOV2ApplySsoTokenResponseData, or the cast throws; its
            // returnValue is read as the token string.
            val tokenResponse: RpcResponse = rpcResponse as SSOV2ApplySsoTokenResponseData
            val intent = Intent()
            val targetUrl = (fourth as ApplySsoTokenRequest).targetUrl
            val param = SSOMasterParam()
            param.appKey = DataProviderFactory.getDataProvider().getAppkey()
            param.ssoToken = tokenResponse.returnValue as String
            param.t = System.currentTimeMillis()
            param.userId = Login.getUserId()
            param.ssoVersion = "quickapp_1"
            // A failed signature is only printed, and the link is still built without a value from
            // sign.
            try {
                param.sign = SSOSecurityService.getInstace(DataProviderFactory.getApplicationContext())
                    .sign(param.appKey, param.toMap())
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // targetPage from second is the only URL-encoded value; the token, app key and other
            // values are appended as they are.
            intent.setData(
                Uri.parse(
                    StringHelper.builderOf(
                        StringHelper.builderOf(StringHelper.concat(targetUrl, "&resultCode=500"), "&ssoToken=")
                            .append(tokenResponse.returnValue as String).toString(),
                        "&sourceAppKey="
                    ).append(param.appKey)
                        .append("&ssoVersion=").append(param.ssoVersion).append("&masterT=").append(param.t)
                        .append("&userId=").append(param.userId).append("&sign=").append(param.sign)
                        .append("&targetPage=").append(Uri.encode(second as String?)).toString()
                )
            )
            // A non-empty action in third replaces ACTION_VIEW.
            val action = third as String?
            if (!TextUtils.isEmpty(action)) {
                intent.setAction(action)
            } else {
                intent.setAction(Intent.ACTION_VIEW)
            }
            val list: List<ResolveInfo>? = DataProviderFactory.getApplicationContext().packageManager
                .queryIntentActivities(intent, 0)
            var targetAppInfo: ResolveInfo? = null
            // When the support_mini_program switch is empty, the first resolved activity wins.
            // Otherwise the winner is the first activity whose package name maps to true in that
            // JSON object, and invalid JSON is printed before the next candidate is tried.
            run search@{
                if (list != null) {
                    val iterator = list.iterator()
                    while (iterator.hasNext()) {
                        val resolveInfo = iterator.next()
                        val packageName = resolveInfo.activityInfo.packageName
                        val configuration = LoginSwitch.getConfig("support_mini_program", "")
                        if (TextUtils.isEmpty(configuration)) {
                            targetAppInfo = resolveInfo
                            return@search
                        }
                        try {
                            if (JSONObject(configuration).optBoolean(packageName)) {
                                targetAppInfo = resolveInfo
                                return@search
                            }
                        } catch (e2: JSONException) {
                            e2.printStackTrace()
                        }
                    }
                }
                targetAppInfo = null
            }
            val myCallback = first as CommonCallback?
            val resolved = targetAppInfo
            // Starting the activity successfully calls onSuccess, a start that throws gives 1001,
            // and no matching package gives 1002.
            if (resolved != null) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.setPackage(resolved.activityInfo.packageName)
                try {
                    DataProviderFactory.getApplicationContext().startActivity(intent)
                    myCallback?.onSuccess()
                } catch (t: Throwable) {
                    t.printStackTrace()
                    myCallback?.onFail(1001, "start activity failed")
                }
            } else {
                myCallback?.onFail(1002, "can't find packageName")
            }
        }
    }

    /**
     * Rebuilds the page-turn accessibility actions for the pager in first. Each of the four page
     * action ids goes through Q_2.i and Q_2.g(pager, 0), then Q_2.j adds forward and backward
     * actions only where another page exists.
     */
    fun updateAccessibilityActions() {
        val pager = first as ViewPager2
        var previousPageId = android.R.id.accessibilityActionPageLeft
        Q_2.i(pager, android.R.id.accessibilityActionPageLeft)
        var isRtl = false
        Q_2.g(pager, 0)
        Q_2.i(pager, android.R.id.accessibilityActionPageRight)
        Q_2.g(pager, 0)
        Q_2.i(pager, android.R.id.accessibilityActionPageUp)
        Q_2.g(pager, 0)
        Q_2.i(pager, android.R.id.accessibilityActionPageDown)
        Q_2.g(pager, 0)
        if (pager.adapter != null) {
            val itemCount = pager.adapter.a()
            // Nothing is added for an empty adapter or when pager.r is false.
            if (itemCount != 0 && pager.r) {
                val orientation = pager.orientation
                val backward = third as ActionDispatcher
                val forward = second as ActivityListener
                // Orientation 0 uses left and right: normally next is PageRight and previous is
                // PageLeft, and the two swap when g.G() returns 1.
                if (orientation == 0) {
                    if (pager.g.G() == 1) {
                        isRtl = true
                    }
                    val nextPageId =
                        if (isRtl) android.R.id.accessibilityActionPageLeft else android.R.id.accessibilityActionPageRight
                    if (isRtl) {
                        previousPageId = android.R.id.accessibilityActionPageRight
                    }
                    // With itemCount 3, a d of 0 gets only forward, 1 gets both and 2 gets only
                    // backward. Forward goes to the ActivityListener in second and backward to the
                    // ActionDispatcher in third.
                    if (pager.d < itemCount - 1) {
                        Q_2.j(pager, AccessibilityAction(nextPageId, null as String?), forward)
                    }
                    if (pager.d > 0) {
                        Q_2.j(pager, AccessibilityAction(previousPageId, null as String?), backward)
                        return
                    }
                } else {
                    // Other orientations use PageDown for forward and PageUp for backward, with
                    // the same bounds.
                    if (pager.d < itemCount - 1) {
                        Q_2.j(pager, AccessibilityAction(android.R.id.accessibilityActionPageDown, null as String?), forward)
                    }
                    if (pager.d > 0) {
                        Q_2.j(pager, AccessibilityAction(android.R.id.accessibilityActionPageUp, null as String?), backward)
                    }
                }
            }
        }
    }

    /**
     * Builds a view-binding holder with the included layout in first and scrollView in fourth,
     * storing second and third as given. root is not kept.
     */
    constructor(
        root: LinearLayout,
        second: Any?,
        third: Any?,
        scrollView: ScrollView,
        included: IncludedLayoutBinding,
        kind: Int
    ) {
        this.kind = kind
        this.second = second
        this.third = third
        this.fourth = scrollView
        this.first = included
    }

    /**
     * Request listener. When kind is 5, the three network callbacks read first as a ZstdHandler
     * and fourth as a ResponseCallback; otherwise they read first as a RequestTask and fourth as a
     * ConnectionEvent.
     */
    constructor(listener: Any?, context: RequestContext, statistic: RequestStatistic, callback: Any?, kind: Int) {
        this.kind = kind
        this.first = listener
        this.second = context
        this.third = statistic
        this.fourth = callback
    }

    /**
     * Takes the slots in the order second, third, fourth, first.
     */
    constructor(second: Any?, third: Any?, fourth: Any?, first: Any?, kind: Int) {
        this.kind = kind
        this.second = second
        this.third = third
        this.fourth = fourth
        this.first = first
    }

    /**
     * Kind 6 stores three strings, and keeps firstValue in first only when useFirst is true,
     * leaving it null otherwise.
     */
    constructor(useFirst: Boolean, firstValue: String?, secondValue: String?, thirdValue: String?, fourthValue: String?) {
        this.kind = 6
        this.first = null
        this.second = secondValue
        this.third = thirdValue
        this.fourth = fourthValue
        if (useFirst) {
            this.first = firstValue
        }
    }

    /**
     * Builds the kind 21 parser configuration from a kind 20 builder. second gets the builder's
     * factories plus one entry from h_2.q for each enabled type in set order. third shares the
     * builder's post-processor list, first takes the builder's fourth list, and fourth gets a
     * fresh a_2.
     */
    constructor(builder: TaskDispatcher) {
        this.kind = 21
        val factories = builder.second as ArrayList<Any?>
        val enabledTypes = builder.first as LinkedHashSet<Any?>
        val defaultTypes = org.commonmark.internal.h_2.p
        val result = ArrayList<Any?>()
        result.addAll(factories)
        for (type in enabledTypes) {
            result.add((org.commonmark.internal.h_2.q as Map<Any?, Any?>)[type])
        }
        this.second = result
        this.fourth = android.taobao.windvane.connect.a_2()
        this.first = builder.fourth as ArrayList<Any?>
        val postProcessors = builder.third as ArrayList<Any?>
        this.third = postProcessors
        val inlineContext = BridgeRegistry(26, postProcessors, Collections.EMPTY_MAP)
        org.commonmark.internal.m_2(inlineContext)
    }

    /**
     * Kind 8 indexes emoji metadata. third gets two chars per entry, holding each entry's
     * codepoint written with Character.toChars at index*2, and each entry is passed to the p_2 in
     * fourth. A codepoint above U+FFFF fills both chars, while a BMP one fills only the first.
     */
    constructor(typeface: Typeface, metadataList: androidx.emoji2.text.flatbuffer.b_2) {
        this.kind = 8
        this.first = typeface
        this.second = metadataList
        this.fourth = androidx.emoji2.text.p_2(1024)
        val listOffset = metadataList.a(6)
        val listLength: Int
        // A vector length is read by following the offset stored at the field position to the
        // vector start and reading the int there. An absent field, with offset 0, counts as length
        // 0.
        if (listOffset != 0) {
            val position = listOffset + metadataList.a
            val vectorStart = (metadataList.d as ByteBuffer).getInt(position) + position
            listLength = (metadataList.d as ByteBuffer).getInt(vectorStart)
        } else {
            listLength = 0
        }
        this.third = CharArray(listLength * 2)
        val countOffset = metadataList.a(6)
        val itemCount: Int
        if (countOffset != 0) {
            val position = countOffset + metadataList.a
            val vectorStart = (metadataList.d as ByteBuffer).getInt(position) + position
            itemCount = (metadataList.d as ByteBuffer).getInt(vectorStart)
        } else {
            itemCount = 0
        }
        for (index in 0 until itemCount) {
            val item = androidx.emoji2.text.s(this, index)
            val idTable = item.b()
            val idOffset = idTable.a(4)
            val codepoint = if (idOffset != 0) (idTable.d as ByteBuffer).getInt(idOffset + idTable.a) else 0
            Character.toChars(codepoint, this.third as CharArray, index * 2)
            val pointsTable = item.b()
            val pointsOffset = pointsTable.a(16)
            val pointsLength: Int
            if (pointsOffset != 0) {
                val position = pointsOffset + pointsTable.a
                val vectorStart = (pointsTable.d as ByteBuffer).getInt(position) + position
                pointsLength = (pointsTable.d as ByteBuffer).getInt(vectorStart)
            } else {
                pointsLength = 0
            }
            // An entry with no codepoints fails the precondition and aborts construction.
            Preconditions.checkArgument("invalid metadata codepoint length", pointsLength > 0)
            val lengthTable = item.b()
            val lengthOffset = lengthTable.a(16)
            val codepointsLength: Int
            if (lengthOffset != 0) {
                val position = lengthOffset + lengthTable.a
                val vectorStart = (lengthTable.d as ByteBuffer).getInt(position) + position
                codepointsLength = (lengthTable.d as ByteBuffer).getInt(vectorStart)
            } else {
                codepointsLength = 0
            }
            val end = codepointsLength - 1
            (this.fourth as androidx.emoji2.text.p_2).a(item, 0, end)
        }
    }

    /**
     * Kind 2 pairs a pipeline Stage with a parent dispatcher; first and fourth stay null.
     */
    constructor(stage: Stage, parent: TaskDispatcher) {
        this.kind = 2
        this.second = stage
        this.third = parent
    }

    /**
     * Fills the slots for kinds 3, 19 and 20. Any other kind only sets first to ENV.ONLINE, which
     * is the env buildConfig reads.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            // Kind 3 gives visitDependency the map in third. second holds an ObjectPool of 10,
            // fourth a list and first a set.
            3 -> {
                this.second = ObjectPool(10)
                this.third = androidx.collection.k_2(0)
                this.fourth = ArrayList<Any?>()
                this.first = HashSet<Any?>()
            }
            19 -> {
                this.second = androidx.collection.f_2(0)
                this.third = SparseArray<Any?>()
                this.fourth = androidx.collection.h_2()
                this.first = androidx.collection.f_2(0)
            }
            // Kind 20 is the markdown builder: empty factory, post-processor and fourth lists,
            // plus the default type set h_2.p in first, all read by the kind 21 constructor.
            20 -> {
                this.second = ArrayList<Any?>()
                this.third = ArrayList<Any?>()
                this.fourth = ArrayList<Any?>()
                this.first = org.commonmark.internal.h_2.p
            }
            else -> {
                this.first = ENV.ONLINE
            }
        }
    }

    /**
     * Kind 11 keeps a network status, its record list, the detect statistic and a message.
     */
    constructor(
        status: NetworkStatus,
        records: ArrayList<*>,
        detectStatic: WifiFgDetectStatic,
        time: Long,
        message: String?
    ) {
        this.kind = 11
        this.third = status
        this.fourth = records
        this.first = detectStatic
        this.second = message
    }

    /**
     * Kind 1 adapts a platform ActionMode.Callback: second holds the callback, third the Context,
     * fourth the wrapper list for getActionModeWrapper, and first the menu wrapper map.
     */
    constructor(context: Context, callback: ActionMode.Callback) {
        this.kind = 1
        this.third = context
        this.second = callback
        this.fourth = ArrayList<Any?>()
        this.first = androidx.collection.k_2(0)
    }

    /**
     * Kind 12 keeps a channel with send and receive function references and a close handler. The
     * casts require FunctionReferenceImpl instances.
     */
    constructor(
        channel: kotlinx.coroutines.channels.c_2,
        onSend: FunctionHandler,
        onReceive: FunctionHandler,
        onClose: FunctionHandler
    ) {
        this.kind = 12
        this.second = channel
        this.third = onSend as FunctionReferenceImpl
        this.fourth = onReceive as FunctionReferenceImpl
        this.first = onClose
    }

    /**
     * Kind 22 links the pager to forward and backward handlers that both receive this instance,
     * and updateAccessibilityActions uses them.
     */
    constructor(pager: ViewPager2) {
        this.kind = 22
        this.first = pager
        this.second = ActivityListener(this)
        this.third = ActionDispatcher(15, this)
    }

    /**
     * Kind 4 holds the sign-on request, target page, action and callback that onSuccess and
     * onError read.
     */
    constructor(request: ApplySsoTokenRequest, targetPage: String?, action: String?, callback: CommonCallback?) {
        this.kind = 4
        this.fourth = request
        this.second = targetPage
        this.third = action
        this.first = callback
    }
}
