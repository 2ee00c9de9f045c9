/*
 * A navigation and event interceptor built on three untyped slots, firstList, secondList and
 * thirdList, whose contents depend on how the instance was built; each method casts them to the
 * type it needs. The singleton from getInstance fills all three with PendingAction lists, which
 * addInterceptorAt, removeInterceptor and onEvent use as the whitelist, normal and appended
 * interceptor chains. The three-argument constructor instead lets the slots carry a route config
 * and callbacks for interceptNavigation, bind parameters for the RPC callbacks, span pools for
 * getPersisted and clearSpans, or layout objects for the measuring helpers. A caller may only use
 * the methods that match what it stored in the slots.
 */
package app.navigation

import bridge.AllowNavigation
import bridge.BlockNavigation
import app.bridge.core.NativeRouteTable
import app.bridge.core.OpenInNewContainer
import app.bridge.core.WebContainerConfig
import app.hybrid.HybridWebView
import measure.Measurer
import navigation.NavigationDecision
import app.result.InputContentHolder
import spans.ObjectProvider
import widgets.Widget
import widgets.WidgetContainer
import android.content.ClipDescription
import android.content.Context
import android.net.Uri
import android.text.Editable
import android.text.TextUtils
import androidx.constraintlayout.core.widgets.ConstraintWidget
import androidx.constraintlayout.core.widgets.analyzer.BasicMeasure
import com.ali.user.mobile.callback.RpcRequestCallback
import com.ali.user.mobile.rpc.RpcResponse
import com.ali.user.mobile.rpc.h5.MtopAccountCenterUrlResponseData
import com.taobao.login4android.membercenter.bind.BindAlipay
import com.taobao.login4android.membercenter.bind.BindParam
import com.taobao.login4android.membercenter.bind.OnBindCaller
import com.velriria.funaudio.cosyvoice.tools.Logger
import java.util.Locale
import kotlin.NoWhenBranchMatchedException

/**
 * Both the RPC callback and the input-content holder contracts read the same three slots, so which
 * interface gives usable answers depends on what the constructor received.
 */
class HybridInterceptor() : RpcRequestCallback, InputContentHolder {
    private var firstList: Any? = null
    private var thirdList: Any? = null
    private var secondList: Any? = null
    /**
     * Always null; no slot backs this property.
     */
    override val extra: Any?
        get() = null
    /**
     * Needs a Uri, or null, in firstList; clipDescription likewise reads secondList.
     */
    override val uri: Uri?
        get() = firstList as Uri?
    override val clipDescription: ClipDescription?
        get() = secondList as ClipDescription?

    override fun reset()  {

    }

    /**
     * Reads thirdList, so the holder's three values map to first, second and third in constructor
     * order.
     */
    override val fallbackUri: Uri?
        get() = thirdList as Uri?

    constructor(first: Any?, second: Any?, third: Any?) : this() {
        // The values are stored by position, not by declaration order: first goes to firstList,
        // second to secondList and third to thirdList.
        firstList = first
        secondList = second
        thirdList = third
    }

    /**
     * 获取单例
     */
    companion object {
        /**
         * Volatile, so a thread that sees a non-null instance also sees the lists that were
         * assigned before it was published.
         */
        @Volatile
        @JvmField
        var instance: HybridInterceptor? = null
        /**
         * 获取HybridInterceptor单例对象，如果存在直接返回，否则初始化后返回
         */
        @JvmStatic
        fun getInstance(): HybridInterceptor {
            // The outer check skips locking once the singleton exists. The inner check inside the
            // lock stops two racing threads from each building one.
            if (instance == null) {
                synchronized(HybridInterceptor::class.java) {
                    if (instance == null) {
                        val interceptor = HybridInterceptor()
                        // All three chains are filled before the assignment to instance, so no
                        // caller can get a singleton whose lists are still null.
                        interceptor.firstList = ArrayList<PendingAction>()
                        interceptor.secondList = ArrayList<PendingAction>()
                        interceptor.thirdList = ArrayList<PendingAction>()
                        instance = interceptor
                    }
                }
            }
            return instance as HybridInterceptor
        }
    }

    /**
     * add interceptor
     */
    @Synchronized
    fun addInterceptor(interceptor: PendingAction?) {
        // Index 0 picks the normal chain, secondList, and the interceptor goes to its end; 0 is a
        // chain selector, not a position.
        this.addInterceptorAt(interceptor, 0)
    }

    /**
     * 在指定列添加报文拦截器
     * @param interceptor 需要添加的interceptor
     * @param index       需要添加的index: 1是白名单拦截器添加处, 0是正常拦截器添加处, -1是追加事件处
     */
    @Synchronized
    fun addInterceptorAt(interceptor: PendingAction?, index: Int) {
        // A null interceptor is ignored, and so is any index other than 1, 0 or -1; for example,
        // index 2 adds nothing.
        if (null != interceptor) {
            // 1 selects the whitelist chain (firstList), 0 the normal chain (secondList) and -1
            // the appended chain (thirdList). The casts need the mutable lists that getInstance
            // stores.
            if (index == 1) {
                (this.firstList as MutableList<PendingAction>).add(interceptor)
            } else if (index == 0) {
                (this.secondList as MutableList<PendingAction>).add(interceptor)
            } else if (index == -1) {
                (this.thirdList as MutableList<PendingAction>).add(interceptor)
            }
        }
    }

    /**
     * Decides how the web container handles a navigation to the given url:
     * custom schemes are routed to native pages, off-domain http(s) urls follow the container's policy.
     */
    fun interceptNavigation(url: String, isMainFrame: Boolean): NavigationDecision {
        // A url that fails to parse, or has no scheme, gets the scheme "". Lowercasing makes the
        // scheme matching case-insensitive.
        val scheme = runCatching { Uri.parse(url).scheme?.lowercase(Locale.ROOT) }.getOrNull() ?: ""
        // Blocking is the default: every path that does not reassign decision or return early ends
        // with BlockNavigation.
        var decision: NavigationDecision = BlockNavigation
        if (NativeRouteTable.customSchemes.contains(scheme)) {
            // A page is taken only from urls of the form <custom scheme>://navigate?page=name; for
            // example, host "open" with page=home gives null and the load is blocked.
            val page = runCatching { Uri.parse(url) }.getOrNull()?.let { uri ->
                val uriScheme = uri.scheme?.lowercase(Locale.ROOT)
                if (uriScheme != null && NativeRouteTable.customSchemes.contains(uriScheme) &&
                    uri.host?.lowercase(Locale.ROOT) == "navigate"
                ) uri.getQueryParameter("page") else null
            }
            if (page == null) {
                Logger.e("WebNavInterceptor", "custom scheme without page: $scheme")
                return decision
            }
            // A page name that is not in NativeRouteTable is blocked without calling the executor.
            if (NativeRouteTable.find(page) == null) {
                Logger.e("WebNavInterceptor", "page not in route table: $page")
                return decision
            }
            val params = emptyMap<String, String>()
            // Here thirdList must hold a (page, params) -> Boolean callback, or null. It is called
            // with empty params, and its result is only logged, because this branch returns
            // BlockNavigation in every case.
            val routeExecutor = this.thirdList as ((String, Map<String, String>) -> Boolean)?
            if (!(routeExecutor?.invoke(page, params) ?: false)) {
                Logger.e("WebNavInterceptor", "native route not executed page=$page")
            }
        } else {
            // secondList may hold a (url) -> Boolean host handler. A null handler counts as not
            // consumed, and a consumed navigation is blocked so the web view does not also load
            // it.
            val hostHandler = this.secondList as ((String) -> Boolean)?
            val consumed = hostHandler?.invoke(url) ?: false
            if (consumed) {
                Logger.d(
                    "WebNavInterceptor",
                    "host consumed navigation host=" + runCatching { Uri.parse(url).host }.getOrNull()
                )
                return decision
            }
            // For http and https, firstList must hold a WebContainerConfig. An allowed url is
            // loaded in place, whether it targets the main frame or a sub frame.
            val isHttp = scheme == "http"
            val config = this.firstList as WebContainerConfig?
            if (isHttp || scheme == "https") {
                if (config!!.isAllowed(url)) {
                    return AllowNavigation
                }
                // Off-domain sub-frame loads are always blocked; the off-domain policy applies
                // only to the main frame.
                if (!isMainFrame) {
                    Logger.e(
                        "WebNavInterceptor",
                        "reject sub frame off-domain host=" + runCatching { Uri.parse(url).host }.getOrNull()
                    )
                    return decision
                }
                // The policy is chosen by enum position: 0 logs and keeps the block, 1 opens the
                // url in a new container, 2 loads it in place. Any other ordinal throws, and
                // reordering the enum constants would change the outcome.
                when (config.offDomainPolicy.ordinal) {
                    0 -> Logger.e(
                        "WebNavInterceptor",
                        "reject off-domain host=" + runCatching { Uri.parse(url).host }.getOrNull()
                    )
                    1 -> {
                        Logger.i(
                            "WebNavInterceptor",
                            "open off-domain in new container host=" + runCatching { Uri.parse(url).host }.getOrNull()
                        )
                        decision = OpenInNewContainer(url)
                    }
                    2 -> {
                        Logger.w(
                            "WebNavInterceptor",
                            "allow off-domain in place without bridge host=" + runCatching { Uri.parse(url).host }.getOrNull()
                        )
                        decision = AllowNavigation
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
                return decision
            }
            // Reached by any scheme that is neither custom nor http(s), including the empty
            // scheme, when the host handler did not consume the url; the result stays
            // BlockNavigation.
            Logger.e("WebNavInterceptor", "drop non-http scheme=$scheme")
        }
        return decision
    }

    /**
     * remove interceptor
     */
    @Synchronized
    fun removeInterceptor(interceptor: PendingAction?) {
        // The interceptor is looked up in each of the three chains. Each list loses only its first
        // matching entry, so a duplicate registration in one chain leaves the other copies in
        // place.
        if (null != interceptor) {
            val index1 = (this.secondList as MutableList<PendingAction>).indexOf(interceptor)
            if (-1 != index1) {
                (this.secondList as MutableList<PendingAction>).removeAt(index1)
            }

            val index2 = (this.firstList as MutableList<PendingAction>).indexOf(interceptor)
            if (-1 != index2) {
                (this.firstList as MutableList<PendingAction>).removeAt(index2)
            }

            val index3 = (this.thirdList as MutableList<PendingAction>).indexOf(interceptor)
            if (-1 != (this.thirdList as MutableList<PendingAction>).indexOf(interceptor)) {
                (this.thirdList as MutableList<PendingAction>).removeAt(index3)
            }
        }
    }

    /**
     * Dispatch an event to all registered interceptors, and default if none drops the request
     *
     * @param eventCode event code
     * @return event data
     */
    fun onEvent(eventCode: Int): HighlightText? {
        // Dispatches with a null view, a null url and no extra objects.
        return onEvent(eventCode, null, null)
    }

    /**
     * Dispatch an event to all registered interceptors, and default if none drops the request
     *
     * @param eventCode event code
     * @param view      hybrid view
     * @param url       target url
     * @param obj       other object
     * @return event data
     */
    @Synchronized
    fun onEvent(
        eventCode: Int,
        view: HybridWebView?,
        url: String?,
        vararg obj: Any?
    ): HighlightText {
        // One EventData carrying the view and url is passed to every interceptor in all three
        // chains.
        val event: EventData? = EventData()
        event?.view = view
        event?.text = url

        //白名单拦截器
        var ret: HighlightText? = null
        var i = 0
        // Chains run in the order whitelist, normal, appended. The size is read again on each
        // pass, null entries are skipped, and the first result with isDropRequest set stops
        // dispatch and is returned.
        while (this.firstList != null && i < (this.firstList as ArrayList<PendingAction>).size) {
            if ((this.firstList as ArrayList<PendingAction>)[i] != null) {
                ret = (this.firstList as ArrayList<PendingAction>)[i].onEvent(eventCode, event, obj)
                if (ret != null && ret.isDropRequest) {
                    return ret
                }
            }
            ++i
        }

        //正常拦截器
        i = 0
        // The normal chain runs only when no whitelist interceptor dropped the request.
        while (this.secondList != null && i < (this.secondList as ArrayList<PendingAction>).size) {
            if ((this.secondList as ArrayList<PendingAction>)[i] != null) {
                ret = (this.secondList as ArrayList<PendingAction>)[i].onEvent(eventCode, event, obj)
                if (ret != null && ret.isDropRequest) {
                    return ret
                }
            }
            ++i
        }

        //追加事件处理
        i = 0
        // The appended chain runs last, after the other two chains finished without a drop.
        while (this.thirdList != null && i < (this.thirdList as ArrayList<PendingAction>).size) {
            if ((this.thirdList as ArrayList<PendingAction>)[i] != null) {
                ret = (this.thirdList as ArrayList<PendingAction>)[i].onEvent(eventCode, event, obj)
                if (ret != null && ret.isDropRequest) {
                    return ret
                }
            }
            ++i
        }
        // When nothing dropped, a fresh HighlightText is returned and any non-drop results from
        // the interceptors are discarded.
        return HighlightText()
    }

    /**
     * On failure, secondList must be an OnBindCaller, or null, and it is told about the error with
     * a null argument.
     */
    override fun onError(response: RpcResponse?) {
        val b1 = this.secondList as OnBindCaller?
        b1?.onBindError(null)
    }

    /**
     * The response must be an MtopAccountCenterUrlResponseData. If h5Url is non-empty, the page
     * url is h5Url, then "?", then the string form of the BindParam in firstList; for example,
     * h5Url X with a param string a=1 gives X?a=1. A null or empty url reports a bind error
     * instead.
     */
    override fun onSuccess(response: RpcResponse?) {
        val mtopAccountCenterUrlResponseData = response as MtopAccountCenterUrlResponseData?
        val b1 = this.secondList as OnBindCaller?
        if (mtopAccountCenterUrlResponseData != null && !TextUtils.isEmpty(mtopAccountCenterUrlResponseData.h5Url)) {
            val url = mtopAccountCenterUrlResponseData.h5Url + "?" + (this.firstList as BindParam).toString()
            // The caller is written to a shared static field before the page opens, replacing any
            // caller stored there earlier. thirdList supplies the Context.
            BindAlipay.mBindCaller = b1
            BindAlipay.openAccountBindPage(this.thirdList as Context?, url)
        } else {
            b1?.onBindError(null)
        }
    }

    /**
     * thirdList maps each type to a pool of reusable objects, and the oldest pooled one is taken
     * first. An empty or missing pool falls back to the ObjectProvider in secondList, and a type
     * with neither throws IllegalStateException.
     */
    fun getPersisted(type: Class<*>): Any? {
        val persistedPool = (this.thirdList as HashMap<*, *>)[type] as MutableList<Any>?
        if (persistedPool != null && persistedPool.size > 0) {
            return persistedPool.removeAt(0)
        }
        val objectProvider =
            (this.secondList as HashMap<*, *>)[type] as ObjectProvider?
                ?: throw IllegalStateException("Requested type `" + type.name + "` was not registered, use PersistedSpans.Builder#persistSpan method to register")
        return objectProvider.provide()
    }

    /**
     * Removes every pooled object in thirdList as a span from the Editable in firstList. The pools
     * themselves are not emptied, so getPersisted can still hand these objects out.
     */
    fun clearSpans() {
        var persistedList: MutableList<Any>?
        val values: Collection<MutableList<Any>?> = (this.thirdList as HashMap<Class<*>?, MutableList<Any>?>).values
        val valueIter: Iterator<*> = values.iterator()
        while (valueIter.hasNext()) {
            persistedList = valueIter.next() as MutableList<Any>?
            if (persistedList != null && persistedList.size > 0) {
                val persistedIter: Iterator<*> = persistedList.iterator()
                while (persistedIter.hasNext()) {
                    val next: Any? = persistedIter.next()
                    (this.firstList as Editable).removeSpan(next)
                }
            }
        }
    }

    /**
     * Measures the widget through the given measurer and applies the measured size and baseline to it.
     *
     * @return the flag the measurer set in the measure result
     */
    fun measureWidget(
        orientation: Int,
        widget: Widget,
        optimizer: Measurer
    ): Boolean {
        // dimensionBehaviours index 0 is horizontal and index 1 is vertical. The Measure in
        // secondList is shared, and every call overwrites its fields.
        val horizontalBehaviour: ConstraintWidget.DimensionBehaviour? = widget.dimensionBehaviours.get(0)
        val verticalBehaviour: ConstraintWidget.DimensionBehaviour? = widget.dimensionBehaviours.get(1)
        val horizontalMatchConstraintsDimension: Int = widget.getWidth()
        val verticalMatchConstraintsDimension: Int = widget.getHeight()
        var measure: BasicMeasure.Measure = this.secondList as BasicMeasure.Measure
        measure.horizontalBehavior = horizontalBehaviour
        measure.verticalBehavior = verticalBehaviour
        measure.horizontalDimension = horizontalMatchConstraintsDimension
        measure.verticalDimension = verticalMatchConstraintsDimension
        // The flag is reset before measuring, so the returned value reflects only this
        // measurement.
        measure.measuredNeedsSolverPass = false
        measure.measureStrategy = orientation
        // A dimension counts as ratio-fixed only when it is match-constraint and the widget has a
        // positive dimensionRatio.
        val horizontalUseRatio: Boolean =
            measure.horizontalBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT
        val verticalUseRatio: Boolean =
            measure.verticalBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT
        val horizontalDimensionFixed: Boolean =
            horizontalUseRatio && widget.dimensionRatio > 0.0f
        val verticalDimensionFixed: Boolean = verticalUseRatio && widget.dimensionRatio > 0.0f
        // A ratio-fixed dimension whose match-constraint default is 4 is passed to the measurer as
        // FIXED at the widget's current size. For example, horizontal match-constraint, ratio 1.5
        // and default 4 gives FIXED with the current width.
        if (horizontalDimensionFixed && widget.matchConstraintDefaults.get(0) == 4) {
            measure.horizontalBehavior = ConstraintWidget.DimensionBehaviour.FIXED
        }
        if (verticalDimensionFixed && widget.matchConstraintDefaults.get(1) == 4) {
            measure.verticalBehavior = ConstraintWidget.DimensionBehaviour.FIXED
        }
        // The measurer fills the measured fields, and the widget takes its width, height, baseline
        // flag and baseline distance from them.
        optimizer.measure(widget, measure)
        widget.setWidth(measure.measuredWidth)
        widget.setHeight(measure.measuredHeight)
        widget.hasBaseline = measure.measuredHasBaseline
        widget.setBaselineDistance(measure.measuredBaseline)
        // The strategy goes back to 0 so the orientation set for this call does not carry over to
        // the next user of the shared Measure.
        measure.measureStrategy = 0
        return measure.measuredNeedsSolverPass
    }

    /**
     * Sets the size of the widget, then lays out the root container.
     *
     * @param widget The widget to be resized
     * @param w      The width of the widget
     * @param h      The height of the widget
     */
    fun setWidgetSize(
        widget: WidgetContainer,
        actualWidth: Int,
        w: Int,
        h: Int
    ) {
        // The minimums are cleared while width and height are applied, so any minimum check inside
        // setWidth or setHeight sees 0. They are then restored, with negatives stored as 0; for
        // example, preW -1 restores 0 and preW 50 restores 50.
        val preW: Int = widget.minWidth
        val preH: Int = widget.minHeight
        widget.minWidth = 0
        widget.minHeight = 0
        widget.setWidth(w)
        widget.setHeight(h)
        if (preW < 0) {
            widget.minWidth = 0
        } else {
            widget.minWidth = preW
        }
        if (preH < 0) {
            widget.minHeight = 0
        } else {
            widget.minHeight = preH
        }
        // thirdList must hold the root container. Its pass field is set to actualWidth before
        // layout runs.
        val rootLayout: WidgetContainer = this.thirdList as WidgetContainer
        rootLayout.pass = actualWidth
        rootLayout.layout()
    }

    /**
     * Collects the children of the layout whose horizontal or vertical dimension is match-constraint
     * and marks the layout's dependency graph for rebuilding.
     */
    fun collectMatchConstrained(layout: WidgetContainer) {
        // The list in firstList is cleared and refilled on every call, so it holds only this
        // layout's result. A child that is match-constraint in both directions is added once.
        val children: ArrayList<Widget> = (this.firstList as ArrayList<Widget>)
        children.clear()
        val count: Int = layout.children.size
        for (i in 0 until count) {
            val widget = layout.children[i] as Widget
            if (widget.dimensionBehaviours.get(0) == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT || widget.dimensionBehaviours.get(
                    1
                ) == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT
            ) {
                children.add(widget)
            }
        }
        // The layout's dependency graph is flagged for rebuilding even when no child was
        // collected.
        layout.dependencyGraph.needBuildGraph = true
    }
}
