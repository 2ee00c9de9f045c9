/*
 * Holds five untyped slots, first through fifth, which each constructor fills for one use, and the
 * methods for that use read them back. One use binds a history-detail view through bind. Another
 * drives a floating recording bar: syncState shows, places or hides it from MemoStateHolder's
 * state, and hide saves its position. value creates a ViewModel lazily, and insertSpan,
 * processNode and visitChildren render markdown spans. As a multi-path network callback,
 * onResponseCode, onDataReceived and onFinished coordinate a main and a vice path through one
 * shared owner. onResponseCode must accept a path before the other two act on it.
 */
package app.ui

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.r1_2
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import anet.channel.GlobalAppRuntimeInfo.NetworkChangeRequestStatus
import anet.channel.statist.RequestStatistic
import anet.channel.util.HttpHelper.UseKeyType
import binding.ViewFinder
import buffer.DataChunk
import com.alibaba.fastjson.JSON
import com.velriria.funaudio.cosyvoice.VolumeMonitor
import com.velriria.funaudio.cosyvoice.selretra.SelreTraService.RecordingState
import com.velriria.funaudio.cosyvoice.selretra.FloatingBarState
import com.velriria.funaudio.cosyvoice.selretra.InitialPlacementListener
import com.velriria.funaudio.cosyvoice.selretra.MemoStateHolder
import com.velriria.funaudio.cosyvoice.selretra.StateObserver
import com.velriria.funaudio.cosyvoice.selretra.TapHandler
import com.velriria.funaudio.cosyvoice.selretra.VolumeListener
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.MainActivity
import common.AppLogger
import common.TaskExecutor
import com.velriria.funaudio.cosyvoice.AppLauncher
import cookie.CookieHelper
import detect.NetworkDetector
import markdown.NodeVisitor
import markdown.RenderProps
import markdown.SpanFactory
import markdown.SpannableBuilder
import measure.ExtraSet
import measure.Measure
import metric.StatEvent
import multipath.MultiPathManager
import multipath.PathTask
import multipath.RetryTask
import netutil.HeaderUtil
import netutil.NetLog
import app.brabetix.ConnectionEvent
import app.brabetix.Constants
import app.brabetix.ResponseCallback
import node.Node
import pool.BalancedPool
import app.ime.bridge.BridgeRequest
import request.RequestContext
import result.FinishEvent
import runtime.MonitorContext
import spans.SpanFactoryRegistry
import app.network.util.ReceiverContextHolder
import viewmodel.ViewModelExtras
import views.ExtraView
import widget.FloatingBarView
import kotlin.NoWhenBranchMatchedException
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Collections
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class HistoryDetailBinding : Lazy<Any?>, ResponseCallback {

    companion object {

        /**
         * Built only by getInstance through the no-argument constructor, so it holds the
         * retry-counter and transaction-map variant.
         */
        @JvmField
        var instance: HistoryDetailBinding? = null

        /**
         * Overwritten by every floating-bar construction, so it refers to the most recently built
         * bar controller.
         */
        @JvmField
        var lastInstance: HistoryDetailBinding? = null

        // Each view is looked up in order; the id of the first missing one is reported.
        @JvmStatic
        fun bind(view: View): HistoryDetailBinding {
            // missingId is advanced just before each lookup. If the image is found but the next
            // lookup returns null, the chain falls through with missingId still naming that second
            // view.
            var missingId = 2131296909
            val image = ViewFinder.findChildViewById(view, 2131296909) as ImageView?
            if (image != null) {
                missingId = 2131297504
                val firstText = ViewFinder.findChildViewById(view, 2131297504) as TextView?
                if (firstText != null) {
                    missingId = 2131297505
                    val secondText = ViewFinder.findChildViewById(view, 2131297505) as TextView?
                    if (secondText != null) {
                        missingId = 2131297506
                        val thirdText = ViewFinder.findChildViewById(view, 2131297506) as TextView?
                        if (thirdText != null) {
                            // The root is cast to FrameLayout, so a layout with a different root
                            // type fails here even when all four children exist.
                            return HistoryDetailBinding(view as FrameLayout, image, firstText, secondText, thirdText)
                        }
                    }
                }
            }
            // getResourceName turns the id into its resource name for the message. An id the
            // resources do not know would throw Resources.NotFoundException here instead.
            val resourceName = view.resources.getResourceName(missingId)
            throw NullPointerException("Missing required view with ID: " + resourceName)
        }

        @JvmStatic
        @Synchronized
        fun getInstance(): HistoryDetailBinding {
            // The companion-level lock makes concurrent first calls build a single instance.
            if (instance == null) instance = HistoryDetailBinding()
            return instance!!
        }

        @JvmStatic
        fun createUuidKey(dimension: String?, module: String?): String? {
            // A null metric for this dimension and module ends the call with null, and no id is
            // made.
            val keySet = BridgeRequest.getInstance().getMetric(dimension, module)
            if (keySet == null) return null

            // Locks on keySet so concurrent callers agree on one id. It is built only while
            // transactionId is null as "<uuid>$<module>$<point>", and later calls return the same
            // value.
            synchronized(keySet) {
                if (keySet.transactionId == null) {
                    keySet.transactionId = "${UUID.randomUUID()}$${keySet.module}$${keySet.point}"
                }
                return keySet.transactionId
            }
        }

        @JvmStatic
        fun commitStat(module: String?, point: String?) {
            val keySet = BridgeRequest.getInstance().getMetric(module, point)
            if (keySet == null) {
                AppLogger.warn(
                    "metric is null,stat commit failed,please call AppMonitor.register() once before AppMonitor.STAT.commit()"
                )
                return
            }

            // extraSet is parsed lazily from extraJson, only when it is not yet set and the JSON
            // is non-empty.
            if (keySet.extraSet == null && !TextUtils.isEmpty(keySet.extraJson)) {
                keySet.extraSet = JSON.parseObject(keySet.extraJson, ExtraSet::class.java)
            }
            if (keySet.extraSet != null) {
                if (keySet.extraSet == null && !TextUtils.isEmpty(keySet.extraJson)) {
                    keySet.extraSet = JSON.parseObject(keySet.extraJson, ExtraSet::class.java)
                }
                keySet.extraSet!!.javaClass
            }

            if (keySet.measureSet() != null) {
                keySet.measureSet()!!.javaClass
            }

            checkRegistration(null, null)
            throw NullPointerException()
        }

        @JvmStatic
        fun checkRegistration(module: String?, point: String?) {
            if (BalancedPool.instance.poll(StatEvent::class.java) != null) {
                throw ClassCastException()
            }

            if (!TextUtils.isEmpty(module) && !TextUtils.isEmpty(point)) {
                throw NullPointerException()
            }

            ReceiverContextHolder.register(MonitorContext.instance.config)
            throw NullPointerException()
        }
    }

    /**
     * What first through fifth hold depends on the constructor used. Every method below casts them
     * to the types its own constructor stored, so calling it on an instance built another way
     * throws ClassCastException.
     */
    @JvmField
    val first: Any?

    @JvmField
    val second: Any?

    @JvmField
    val third: Any?

    @JvmField
    val fourth: Any?

    @JvmField
    var fifth: Any? = null

    /**
     * The ViewGroup argument is not kept. Only the five values are stored.
     */
    constructor(
        group: ViewGroup,
        firstValue: Any?,
        secondValue: Any?,
        thirdValue: Any?,
        fourthValue: Any?,
        fifthValue: Any?
    ) {
        first = firstValue
        second = secondValue
        third = thirdValue
        fourth = fourthValue
        fifth = fifthValue
    }

    /**
     * Stores the five values as given, in order, with no casting or checks.
     */
    constructor(firstValue: Any?, secondValue: Any?, thirdValue: Any?, fourthValue: Any?, fifthValue: Any?) {
        first = firstValue
        second = secondValue
        third = thirdValue
        fourth = fourthValue
        fifth = fifthValue
    }

    /**
     * Floating-bar variant. fourth is registered through observe and fifth is added to
     * stateListeners, and the last one built is kept in lastInstance.
     */
    constructor(activity: MainActivity) {
        // first keeps the activity, which syncState uses to find the content view. second is the
        // bar view, and third is the volume listener that syncState adds and hide removes.
        first = activity
        second = FloatingBarView(activity)
        third = VolumeListener(this)
        fourth = StateObserver(this, 0)
        val observer = StateObserver(this, 1)
        fifth = observer
        // lastInstance is assigned before the bar view is configured, while the constructor is
        // still running.
        lastInstance = this
        (second as View).id = View.generateViewId()
        (second as FloatingBarView).setContainerView(
            activity.window.decorView.findViewById<View>(android.R.id.content)
        )
        (second as FloatingBarView).setOnTapRestore(TapHandler(this, 0))
        (second as FloatingBarView).setOnTapExpandPip(TapHandler(this, 1))
        // Registration comes last, after the bar view has its id, container and tap handlers, so
        // state callbacks see a configured bar.
        MemoStateHolder.observe(fourth as StateObserver)
        MemoStateHolder.stateListeners.add(observer)
    }

    /**
     * Copies five of the builder's fields into the slots. Its b and f fields are not carried over.
     */
    constructor(builder: r1_2) {
        first = builder.a
        second = builder.c
        third = builder.d
        fourth = builder.e
        fifth = builder.g
    }

    /**
     * Lazy ViewModel variant. fifth stays null until value is first read.
     */
    constructor(
        modelClass: ClassBasedDeclarationContainer,
        storeProducer: () -> Any?,
        factoryProducer: () -> Any?,
        extrasProducer: () -> Any?
    ) {
        // The producers are stored, not called, and value calls them on its first read.
        first = modelClass
        second = storeProducer
        third = factoryProducer
        fourth = extrasProducer
    }

    constructor(
        root: LinearLayout,
        firstRow: LinearLayout,
        firstIcon: ImageView,
        secondIcon: ImageView,
        secondRow: LinearLayout,
        thirdRow: LinearLayout,
        fourthRow: LinearLayout,
        fifthRow: LinearLayout,
        extra: ExtraView
    ) {
        // root, secondRow, thirdRow and extra are not stored. The slots hold the first row, both
        // icons, and the fourth and fifth rows.
        first = firstRow
        second = firstIcon
        third = secondIcon
        fourth = fourthRow
        fifth = fifthRow
    }

    /**
     * The three retry counters start at zero. first and second are concurrent maps.
     */
    constructor() {
        // resetRetryCounter selects these counters by code: third for 65501, fourth for 65502 and
        // fifth for 65503.
        third = AtomicInteger(0)
        fourth = AtomicInteger(0)
        fifth = AtomicInteger(0)
        SimpleDateFormat("yyyy-MM-dd")
        // second is the map resetRetryCounter locks and scans. first is the map beginTransaction
        // checks, keyed by module name.
        second = ConcurrentHashMap<Any?, Any?>()
        first = ConcurrentHashMap<Any?, Any?>()
    }

    /**
     * Multi-path callback variant. fifth is the PathTask whose owner coordinates the main and vice
     * paths.
     */
    constructor(
        task: PathTask,
        origin: RequestContext,
        statistic: RequestStatistic,
        responseEvent: ConnectionEvent,
        finishEvent: ConnectionEvent
    ) {
        // The callbacks below reach the PathTask's owner, which both paths share, for the
        // responded flags, the winner, the pending retry, the request and the finished flag.
        fifth = task
        first = origin
        second = statistic
        third = responseEvent
        fourth = finishEvent
    }

    fun beginTransaction(
        moduleName: String?,
        pageName: Int?,
        dimension: String?,
        module: String?,
        point: String?
    ) {
        // The metric is found by dimension and module. The point argument is used only to pick the
        // measure below.
        val keySet = BridgeRequest.getInstance().getMetric(dimension, module)
        if (keySet == null || keySet.measureSet() == null) {
            AppLogger.warn(
                "log discard!,metric is null,please call AppMonitor.register() once before Transaction.begin(measure)"
            )
            return
        }

        // The point must match a measure name exactly. A null point matches nothing, and a miss
        // returns without side effects.
        var found: Measure? = null
        for (measure in keySet.measureSet()!!.measures) {
            val m = measure as Measure
            if (m.name.equals(point)) {
                found = m
                break
            }
        }
        if (found == null) return

        // Locking on the Transaction class makes all instances serialize this check on the pending
        // map.
        synchronized(Transaction::class.java) {
            val pending = first as ConcurrentHashMap<Any?, Any?>
            if (pending[moduleName] == null) {
                if (BalancedPool.instance.poll(
                        Transaction::class.java, pageName, dimension, module
                    ) == null
                ) {
                    pending[moduleName] = null
                } else {
                    throw ClassCastException()
                }
            } else {
                throw ClassCastException()
            }
        }
        throw NullPointerException()
    }

    /**
     * fifth must hold the c_2 type here. This binding and the node are passed to it.
     */
    fun forwardEvent(event: Node) {
        (fifth as android.taobao.windvane.extra.uc.c_2).a(this, event)
    }

    override fun onResponseCode(code: Int, headers: MutableMap<String?, MutableList<String?>?>?) {
        // first, second and third are the origin context, statistic and response event given to
        // the multi-path constructor.
        val context = (fifth as PathTask)
        val origin = first as RequestContext
        val stat = second as RequestStatistic
        val data = third as ConnectionEvent

        // Each path drops its response if the other path already responded or the pending retry is
        // done. It also drops it if the owner has finished or this task was cancelled.
        val mainState = context.owner.pendingTask as RetryTask?

        if (context.isVice.get()) {
            if ((context.owner.mainTask != null && context.owner.mainTask!!.responded.get()) || (mainState != null && mainState.done.get())) {
                NetLog.info("anet.MultiPathTask", "(V)ResponseCode(already return)", origin.seq)
                return
            }

            if (context.owner.finished.get() || context.cancelled) return

            // Request headers are logged only for code 431, or when X1 is nonzero and equals W1.
            if (code == 431 || (stat.X1 != 0L && stat.W1 == stat.X1)) {
                NetLog.info("anet.MultiPathTask", "(V)ResponseCode", origin.seq, "header", Collections.unmodifiableMap(origin.headers))
            } else {
                NetLog.info("anet.MultiPathTask", "(V)ResponseCode", origin.seq)
            }

            // The vice path calls onViceResponded and sets q0 to 1. The main path does the same
            // with onMainResponded and f0.
            context.owner.onViceResponded()
            // The vice path always records 2 in winner. The main path records 1 only when C0 is
            // set.
            context.owner.winner.set(2)
            stat.q0 = 1
        } else {
            if ((context.owner.viceTask != null && context.owner.viceTask!!.responded.get()) || (mainState != null && mainState.done.get())) {
                NetLog.info("anet.MultiPathTask", "(M)ResponseCode(already return)", origin.seq)
                return
            }

            if (context.owner.finished.get() || context.cancelled) return

            if (code == 431 || (stat.X1 != 0L && stat.W1 == stat.X1)) {
                NetLog.info("anet.MultiPathTask", "(M)ResponseCode", origin.seq, "header", Collections.unmodifiableMap(origin.headers))
            } else {
                NetLog.info("anet.MultiPathTask", "(M)ResponseCode", origin.seq)
            }

            context.owner.onMainResponded()
            stat.f0 = 1
            if (stat.C0) {
                context.owner.winner.set(1)
            }
        }

        // Once either path responds, the pending retry is cancelled and cleared so it is not left
        // outstanding.
        if (context.owner.pendingTask != null) {
            context.owner.pendingTask!!.cancel()
            context.owner.pendingTask = null
        }

        // onDataReceived and onFinished ignore all calls until responded is true, so it is set
        // before any delivery.
        context.responded.set(true)
        // The owner is released here, and onFinished releases it again when the request ends.
        context.owner.release()

        // With C0 clear, the response goes to the owner's request, cookies are stored, and the
        // content length is kept in y2. y2 is later reported as the total with each chunk.
        if (!stat.C0) {
            // With C0 set, the request is not given the response, cookies are not stored and y2
            // keeps its old value. The callback below still runs.
            context.owner.request.onResponse(code, headers, data)
            CookieHelper.store(
                context.owner.request.getUrl(),
                context.owner.request.getKey(),
                headers
            )
            // The header name is matched ignoring case. For example, a Content-Length of 2048
            // stores 2048.
            stat.y2 = HeaderUtil.contentLength(headers, UseKeyType.IGNORE_CASE)
            // headers must be non-null here, or the !! throws.
            if (stat.H0 == 1) {
                headers!!.put("x-uplink-encode", Arrays.asList(stat.I0))
            }
        }

        // The callback gets the code and headers on either path, after the x-uplink-encode entry
        // may have been added to headers.
        val cb = context.owner.callback
        if (cb != null) {
            cb.onResponseCode(code, headers)
        }
    }

    override fun onDataReceived(buffer: DataChunk, isFinished: Boolean) {
        val context = (fifth as PathTask)
        val statistic = second as RequestStatistic

        // Chunks are dropped if this path's response code was never accepted, if it was cancelled,
        // or once any path has finished.
        if (!context.responded.get() || context.cancelled || context.owner.finished.get()) return

        // Incremented before use, so a dataIndex starting at 0 numbers the first chunk 1.
        context.dataIndex++
        val index = context.dataIndex

        // With C0 set, the request's path state records whether this chunk is the final one.
        if (statistic.C0) {
            val state = context.owner.request.pathState
            if (state != null) {
                state.lastChunk = isFinished
            }
        }

        // Each chunk reports its 1-based index with y2 as the total. For example, the third chunk
        // of a 2048-byte response reports 3 and 2048.
        val cb = context.owner.callback
        if (cb != null) {
            // y2 is narrowed to Int, so lengths above Int.MAX_VALUE do not survive the conversion.
            cb.onDataChunk(index, statistic.y2.toInt(), buffer)
        }

        // The success time is recorded only on the final chunk, and only when C0 is clear.
        if (!statistic.C0 && isFinished) {
            statistic.f(
                statistic.s2,
                System.currentTimeMillis(),
                NetworkChangeRequestStatus.YES_SUCCESS
            )
        }
    }

    override fun onFinished(code: Int, message: String?, statistic: RequestStatistic) {
        val context = (fifth as PathTask)
        val event = fourth as ConnectionEvent
        val origin = first as RequestContext
        // The time is taken once on entry and later passed with the fail status.
        val now = System.currentTimeMillis()

        // A path whose response code lost the race never set responded, so its finish is ignored
        // here and cannot end the request.
        if (!context.responded.get() || context.cancelled) return

        if (!context.isVice.get() && (code == -406 || code == -405)) {
            NetworkDetector.getInstance().javaClass
        }

        // Removal from the manager runs before the finished check, so both paths may call remove.
        if (context.owner.request.isMultiPathEnabled() || context.owner.request.config.forceRelease) {
            MultiPathManager.instance.remove(context.owner)
        }

        // getAndSet lets only the first finishing path continue. A second finish returns here
        // without calling back.
        if (context.owner.finished.getAndSet(true)) return

        val lead = if (context.isVice.get()) "(V)" else "(M)"
        NetLog.info("anet.MultiPathTask", lead + "Finish：$code", context.owner.seq)

        // As in onResponseCode, the main path sets f0 and the vice path sets q0.
        if (!context.isVice.get()) {
            statistic.f0 = 1
        } else {
            statistic.q0 = 1
        }

        // fourth holds the finish event, and the statistic's host and scheme come from its url.
        val address = event.url
        statistic.d = address.getHost()
        statistic.l = address.scheme

        if (!statistic.C0) {
            val key = Constants.mode
            val env = AppLauncher.enabled
            // C receives the origin's Content-Encoding header, or null when that header is absent.
            statistic.C = if (Collections.unmodifiableMap(origin.headers) != null)
                Collections.unmodifiableMap(origin.headers)["Content-Encoding"] as String?
            else ""

            // The status passed is YES_FAIL, with the time read on entry, whenever C0 is clear.
            statistic.f(statistic.s2, now, NetworkChangeRequestStatus.YES_FAIL)
        }

        context.owner.release()
        // q2 is set after the owner is released and before the callback hears of the finish.
        statistic.q2.set(true)

        val cb = context.owner.callback
        if (cb != null) {
            cb.onFinish(FinishEvent(code, message, origin))
        }
    }

    override val value: Any?
        get() {
            // The model is created on first read and cached in fifth, which is also what
            // isInitialized reports. The producers are invoked in the order factory, store, then
            // extras.
            var model = fifth as ViewModel?
            if (model == null) {
                val factory = (third as () -> Any?)() as ViewModelProvider.Factory
                val store = (second as () -> Any?)() as ViewModelStore
                val provider = com.ut.mini.exposure.c_2(
                    store,
                    factory,
                    (fourth as () -> Any?)() as ViewModelExtras
                )
                // The Kotlin class reference is turned into its Java class before the provider is
                // asked for the model.
                val modelClass = (first as ClassBasedDeclarationContainer).jClass
                model = provider.a(modelClass)
                // Only a non-null result is cached. If the provider returned null, the next read
                // would call all three producers again.
                fifth = model
            }
            return model
        }

    override fun isInitialized(): Boolean = fifth != null

    fun ensureTrailingNewline() {
        // third must hold the SpannableBuilder of the span-rendering variant. Text ending in "abc"
        // gains one newline, and text already ending in a newline is unchanged.
        val core = third as SpannableBuilder
        // An empty builder is left untouched. A newline is appended only when the last character
        // is not one, so repeated calls add at most one.
        if (core.builder.isNotEmpty()) {
            val last = core.builder[core.builder.length - 1]
            if (last != '\u000A') {
                core.append('\u000A')
            }
        }
    }

    fun hide() {
        // second must be the FloatingBarView built by the floating-bar constructor.
        val view = second as FloatingBarView
        // Not attached means already hidden, so this is a no-op.
        if (view.parent == null) return

        // The position and snap state are saved before removal so that syncState can restore the
        // bar in the same place.
        FloatingBarState.lastX = view.x
        FloatingBarState.lastY = view.y
        FloatingBarState.lastSnapped = view.snapped
        FloatingBarState.lastSnapEdge = view.snapEdge

        (view.parent as? ViewGroup)?.removeView(view)

        // Pairs with the addVolumeCallback made in syncState when the bar is attached.
        VolumeMonitor.getInstance()
            .removeVolumeCallback(third as VolumeListener)

        Logger.i("FloatingBarCtrl", "hide")
    }

    /**
     * Returns the builder's current end, the same end that insertSpan uses for its range.
     */
    fun length(): Int = (third as SpannableBuilder).builder.length

    fun insertSpan(span: Node, start: Int) {
        // first is another HistoryDetailBinding whose fifth holds the span factory registry.
        // second here holds the render props passed to each factory.
        val configuration = first as HistoryDetailBinding
        val registry = configuration.fifth as SpanFactoryRegistry
        val factory = (registry.factories as Map<*, *>)[span.javaClass] as SpanFactory?
        val core = third as SpannableBuilder

        // Nodes whose exact class has no registered factory get no spans.
        if (factory == null) return

        // Factories receive the configuration binding from first, not this one, along with the
        // render props.
        val inserted = factory.getSpans(configuration, second as RenderProps)

        val length = core.builder.length
        // Spans cover start up to the current end. For example, length 10 and start 4 gives 4..10.
        // Nothing is set when start is outside [0, length) or no spans are returned.
        if (inserted != null && length > start && start >= 0 && length <= core.builder.length) {
            SpannableBuilder.setSpans(
                core,
                inserted,
                start,
                length
            )
        }
    }

    fun syncState() {
        val tag = "FloatingBarCtrl"

        Logger.i(
            tag,
            "syncState: state=${MemoStateHolder.getState()} controller=${hashCode()}"
        )

        // The state is read again after logging, and this second read decides the branch.
        val state = MemoStateHolder.getState()
        // The branches use enum ordinals, so reordering the state enum changes which states show
        // or hide the bar.
        when (state.ordinal) {
            // Ordinals 0, 5 and 6 hide the bar and save its position. Ordinals 1 to 4 show it.
            0, 5, 6 -> hide()

            1, 2, 3, 4 -> {
                val session = MemoStateHolder.currentSession
                // With no current session the start time is 0.
                val startedAt = session?.startedAt ?: 0L
                val bar = second as FloatingBarView
                bar.setStartTime(startedAt)

                // While picture-in-picture is active the bar is hidden instead of shown.
                if (FloatingBarState.pipActive) {
                    tag.let {
                        Logger.i(it, "show skipped: cause=pip_active")
                    }
                    hide()
                } else {
                    val activity = first as MainActivity
                    val content = activity.window.decorView
                        .findViewById<ViewGroup>(android.R.id.content)

                    // Visibility is set on every show pass, including when the bar is already
                    // attached.
                    bar.visibility = View.VISIBLE

                    // Adding the bar and registering the volume callback happen only when it is
                    // not attached, keeping both balanced with hide.
                    if (bar.parent == null) {
                        content.addView(bar)
                        bar.bringToFront()

                        VolumeMonitor.getInstance()
                            .addVolumeCallback(third as VolumeListener)

                        val contentWidth = content.width
                        val density = activity.resources.displayMetrics.density
                        val barWidth = bar.width

                        tag.let {
                            Logger.i(
                                it,
                                "show: content.width=$contentWidth density=$density bar.width=$barWidth"
                            )
                        }

                        // After the first show, positioned stays true, so later shows restore the
                        // x and y saved by hide and snap again to the saved edge when the bar was
                        // snapped.
                        if (FloatingBarState.positioned) {
                            bar.alpha = 1f
                            bar.x = FloatingBarState.lastX
                            bar.y = FloatingBarState.lastY
                            if (FloatingBarState.lastSnapped) {
                                bar.snapTo(
                                    FloatingBarState.lastSnapEdge,
                                    false
                                )
                            }
                        } else {
                            // First show: a 12dp right margin and a y of 164dp. alpha stays 0
                            // until x is known, so the bar never appears in the wrong spot.
                            val margin = 12f * density
                            bar.y = 164f * density
                            // positioned is set now, so the next show takes the saved-position
                            // branch.
                            FloatingBarState.positioned = true
                            bar.alpha = 0f

                            // Before layout the bar width is unknown, so horizontal placement is
                            // deferred to a layout listener.
                            if (!bar.isLaidOut || bar.isLayoutRequested) {
                                // The listener gets this controller, the content view and the
                                // margin, which are the inputs the right-aligned formula below
                                // needs.
                                bar.addOnLayoutChangeListener(
                                    InitialPlacementListener(
                                        this,
                                        content,
                                        margin
                                    )
                                )
                            } else {
                                // Right-aligned. With content 1080, density 3 and bar 300: margin
                                // 36, so x = 744. It is clamped to 0 when the bar is wider than
                                // the space.
                                var targetX = content.width - margin - bar.width
                                if (targetX < 0f) targetX = 0f
                                bar.x = targetX
                                bar.alpha = 1f
                            }
                        }
                    }
                }

                // The wave animates only while recording or connecting.
                bar.setWaveActive(
                    state == RecordingState.RECORDING ||
                            state == RecordingState.CONNECTING
                )
            }

            else -> throw NoWhenBranchMatchedException()
        }
    }

    fun resetRetryCounter(code: Int) {

        val snapshot = HashMap<String, String>()

        synchronized(second as ConcurrentHashMap<*, *>) {
            val iterator = (second as ConcurrentHashMap<*, *>).entries.iterator()
            if (iterator.hasNext()) {
                val entry = iterator.next()
                if (entry.key != null) throw ClassCastException()
                if (entry.value == null) throw NullPointerException()
                throw ClassCastException()
            }
        }

        // Each of the three codes selects one counter. Any other code gives null, and the !! below
        // then throws.
        val counter = when (code) {
            65501 -> third as AtomicInteger
            65502 -> fourth as AtomicInteger
            65503 -> fifth as AtomicInteger
            else -> null
        }

        // The counter for the given code is set to 0, which leaves the other two counters
        // unchanged.
        counter!!.set(0)

        TaskExecutor.submit(
            StatTask(0, snapshot)
        )
    }

    fun processNode(node: Node) {
        val map = fourth as Map<*, *>
        // The handler is looked up by exact node class. Nodes without a handler only have their
        // children visited.
        val handler = map[node.javaClass] as NodeVisitor?

        if (handler != null) {
            // The handler gets this binding, so it can call visitChildren itself to descend into
            // the node.
            handler.visit(this, node)
        } else {
            visitChildren(node)
        }
    }

    fun visitChildren(node: Node) {
        var current = node.firstChild
        while (current != null) {
            // The next sibling is read before accept, so a visitor that unlinks or moves current
            // does not cut the walk short.
            val following = current.next
            // accept is given this binding, so each child is routed back through processNode-style
            // dispatch on it.
            current.accept(this)
            current = following
        }
    }
}
