/*
 * Keeps three untyped fields whose meaning depends on the constructor or factory that built the
 * instance, and each method casts them back to the shape it expects, so a method works only on an
 * instance built for it. The no-argument form is a pool of sorted session lists keyed by request:
 * readers take the read lock and writers take the write lock of one ReentrantReadWriteLock. The
 * singleton from getInstance caches configs by name in a concurrent map and keeps a key set that
 * decides which configs count as launch configs. The Context plus TypedArray form reads styled
 * attributes and needs recycle2 as its last call. Other forms hold a Choreographer frame callback,
 * the views of an inflated status row, or pass window layout changes on to registered callbacks.
 */
package app.config2

import app.brabetix.EdgeTouchListener
import app.brabetix.BubbleFanMenuWindow
import app.brabetix.TimeoutTask
import app.brabetix.GlobalConfig
import app.brabetix.Constants
import app.animation.WaveFrameCallback
import app.bridge.core.DispatchTask
import app.bridge.core.TaskRunnable
import app.selection.ViewBinder
import app.compat2.HeightChangeListener
import app.bubble.BubbleFanMenuView
import app.configcore.ConfigEnv
import app.configcore.ConfigLogger
import app.configcore.FileUtil
import app.configcore.ConfigInit
import app.configtask.ConfigDispatchTask
import app.detect.WifiForegroundDetector
import app.font.FontResources
import app.keyboard.KeyboardLayoutListener
import app.netlog.NetLogger
import app.netlog.SessionParams
import network.config.NetworkCoreUtil
import net.melroro.ConnectionFlags
import androidx.window.layout.h_2
import anet.channel.SessionParamStat.FilterStrategyType
import anet.channel.SessionParamStat.UseRetryType
import com.taobao.orange.model.ConfigDO
import com.taobao.orange.model.CustomConfigDO
import com.taobao.orange.t_2
import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Choreographer
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.a0_2
import androidx.appcompat.widget.y_2
import androidx.core.content.ContextCompat
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.ObjectInputStream
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock
import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * 字段含义取决于所用的构造方法
 */
class IncludedLayoutBinding {
    /**
     * First slot: the session map, the config map, a Context, a HeightChangeListener, the root
     * LinearLayout, or the object whose callback list onWindowLayoutChanged walks, depending on
     * how the instance was built.
     */
    @JvmField
    var primary: Any? = null

    /**
     * Second slot: the read lock, a second concurrent map, the TypedArray, the Choreographer, the
     * ImageView, or the ReentrantLock used by onWindowLayoutChanged.
     */
    @JvmField
    var secondary: Any? = null

    /**
     * Third slot: the write lock, the lazily created launch key set, a reused TypedValue, the
     * WaveFrameCallback, the TextView, or the WeakHashMap of the last layout seen per Activity.
     */
    @JvmField
    var extra: Any? = null

    companion object {
        @JvmField
        var instance: IncludedLayoutBinding? = null

        @JvmField
        var secondaryInstance: IncludedLayoutBinding? = null

        /**
         * Returns a binding whose slots hold the root LinearLayout, the connection ImageView and
         * the status TextView, and throws if either child is absent.
         */
        @JvmStatic
        fun bind(view: View): IncludedLayoutBinding {
            // The id tracks which lookup failed, so the message names container_connection when
            // the image is missing and text_state_bar_connection when only the text is missing.
            var id: Int = R.id.container_connection
            val imageView = ViewBinder.findChildViewById(view, R.id.container_connection) as ImageView?
            if (imageView != null) {
                // The root is cast only after the image is found, and the cast throws
                // ClassCastException if the root is not a LinearLayout.
                val layout = view as LinearLayout
                val textView = ViewBinder.findChildViewById(view, R.id.text_state_bar_connection) as TextView?
                if (textView != null) {
                    return IncludedLayoutBinding(0).apply {
                        this.primary = layout
                        this.secondary = imageView
                        this.extra = textView
                    }
                }
                id = R.id.text_state_bar_connection
            }
            throw java.lang.NullPointerException(
                "Missing required view with ID: ".plus(view.getResources().getResourceName(id))
            )
        }

        /**
         * Uses double-checked locking on the class object, so the instance is built at most once
         * even when several threads race on the first call.
         */
        @JvmStatic
        fun getInstance(): IncludedLayoutBinding {
            if (instance == null) {
                synchronized(IncludedLayoutBinding::class.java) {
                    if (instance == null) {
                        val binding = IncludedLayoutBinding(0)
                        binding.extra = null
                        binding.primary = ConcurrentHashMap<Any, Any>()
                        binding.secondary = ConcurrentHashMap<Any, Any>()
                        // The listener receives the binding before instance is assigned, while
                        // this thread still holds the class lock.
                        BubbleFanMenuView.getInstance().submit(KeyboardLayoutListener(1, binding))
                        instance = binding
                    }
                }
            }
            return instance!!
        }

        /**
         * Passes 0 as the default style resource, and the caller must call recycle2 once it has
         * finished reading attributes.
         */
        @JvmStatic
        fun obtain(context: Context, attributeSet: AttributeSet?, attrs: IntArray, defStyleAttr: Int): IncludedLayoutBinding {
            return IncludedLayoutBinding(context, context.obtainStyledAttributes(attributeSet, attrs, defStyleAttr, 0))
        }
    }

    /**
     * The two locks come from one ReentrantReadWriteLock, so lookups can run together while
     * addSession and removeSession run alone.
     */
    constructor() {
        this.primary = HashMap<Any?, Any?>()
        val reentrantReadWriteLock = ReentrantReadWriteLock()
        this.secondary = reentrantReadWriteLock.readLock()
        this.extra = reentrantReadWriteLock.writeLock()
    }

    /**
     * extra stays null here until getFont first needs a TypedValue.
     */
    constructor(context: Context, typedArray: TypedArray) {
        this.primary = context
        this.secondary = typedArray
    }

    constructor(heightChangeListener: HeightChangeListener) {
        this.primary = heightChangeListener
        val choreographer = Choreographer.getInstance()
        this.secondary = choreographer
        // The frame callback is given this binding so it can reach both the listener and the
        // Choreographer.
        this.extra = WaveFrameCallback(3, this)
    }

    /**
     * The argument is ignored and all slots stay null; bind and getInstance fill them after
     * construction.
     */
    constructor(instanceId: Int) {
    }

    /**
     * Null requests, requests with a null target and null sessions are ignored. The first session
     * for a request creates its list, a session equal to one already present is not added again,
     * and each insert re-sorts the list into the sessions' natural order, which selectSession
     * walks from the front.
     */
    fun addSession(request: EdgeTouchListener?, session: BubbleFanMenuWindow?) {
        if (request == null || request.target == null || session == null) {
            return
        }
        val reentrantLock = extra as ReentrantReadWriteLock.WriteLock
        reentrantLock.lock()
        try {
            val map = primary as HashMap<EdgeTouchListener, MutableList<BubbleFanMenuWindow>>
            var list = map.get(request)
            if (list == null) {
                list = ArrayList<BubbleFanMenuWindow>()
                map.put(request, list)
            }
            if (list.indexOf(session) == -1) {
                list.add(session)
                Collections.sort(list)
            }
        } finally {
            reentrantLock.unlock()
        }
    }

    /**
     * Synchronizes on this, the same monitor publishLaunchConfigs holds while copying the set, and
     * creates the set on first use.
     */
    @Synchronized
    fun addKey(key: String?) {
        if (extra == null) {
            this.extra = HashSet<String?>()
        }
        (this.extra as HashSet<String?>).add(key)
    }

    /**
     * 缓存配置，配置初始化
     */
    fun putConfig(configns: ConfigDO) {
        // A config with the same name replaces the earlier one in the cache.
        val map = primary as ConcurrentHashMap<String?, ConfigDO?>
        map.put(configns.name, configns)
        ConfigInit.init()
        if (ConfigEnv.isEnabled()) {
            com.taobao.orange.m_2.w.b(configns)
        }
        val manager = com.taobao.orange.m_2.w
        manager.p(null, false)
        val atomicBoolean = manager.h
        // Dispatch happens only while the manager's h flag is set; otherwise the config's b flag
        // is cleared and nothing is dispatched.
        if (atomicBoolean.get()) {
            if (ConfigEnv.isLaunchCacheEnabled()) {
                publishLaunchConfigs()
            }
            // Mode 0 is used here, whereas dispatchConfig uses mode 1 and a different t_2 method.
            t_2.c(ConfigDispatchTask(configns, 0))
        } else {
            configns.b = false
        }
    }

    /**
     * Copies the key set under the lock, so a concurrent addKey cannot change it during the loop,
     * and returns at once if no key was ever added.
     */
    fun publishLaunchConfigs() {
        val configkeys: HashSet<String> = synchronized(this) {
            val keys = extra as HashSet<String>? ?: return
            HashSet<String>(keys)
        }
        val hashSet = HashSet<ConfigDO?>(configkeys.size)
        // Keys with no cached config are skipped: keys {a, b} with only a cached gives a set of
        // one, and that size is what gets logged and dispatched.
        for (str: String? in configkeys) {
            val configns: ConfigDO? = (primary as ConcurrentHashMap<Any?, Any?>).get(str) as ConfigDO?
            if (configns != null) {
                hashSet.add(configns)
            }
        }
        ConfigLogger.report("ConfigCache", "cacheLaunchConfigs", "size", hashSet.size)
        t_2.c(DispatchTask(10, hashSet))
    }

    /**
     * Returns false when the request has no list, and otherwise matches the session by equals
     * under the read lock.
     */
    fun containsSession(request: EdgeTouchListener?, session: BubbleFanMenuWindow?): Boolean {
        val readLock = secondary as ReentrantReadWriteLock.ReadLock
        readLock.lock()
        try {
            val list = (primary as HashMap<EdgeTouchListener?, List<BubbleFanMenuWindow?>?>).get(request) ?: return false
            return list.indexOf(session) != -1
        } finally {
            readLock.unlock()
        }
    }

    /**
     * A resource reference goes through ContextCompat first, so resource colour lists resolve
     * against the Context. A literal such as #FF0000 has resource id 0 and, like a null
     * ContextCompat result, falls back to the TypedArray's own parsing.
     */
    fun getColor(index: Int): ColorStateList? {
        val obj = secondary as TypedArray
        if (obj.hasValue(index)) {
            val resourceId: Int = obj.getResourceId(index, 0)
            if (resourceId != 0) {
                val colorStateList: ColorStateList? =
                    ContextCompat.getColorStateList(primary as Context, resourceId)
                return if (colorStateList != null) {
                    colorStateList
                } else {
                    obj.getColorStateList(index)
                }
            }
        }
        return obj.getColorStateList(index)
    }

    /**
     * 分发某个key的配置
     *
     * @param key 配置key
     */
    fun dispatchConfig(key: String) {
        // An unknown key does nothing; a cached config is wrapped in a mode-1 ConfigDispatchTask.
        val map = this.primary as ConcurrentHashMap<String?, ConfigDO?>
        val configns = map.get(key)
        if (configns != null) {
            if (!"STANDARD".equals(null)) {
                if ("CUSTOM".equals(null)) {
                    (configns as CustomConfigDO)
                } else {
                    ConfigLogger.log("ConfigCache", "getConfigs fail unsupport type")
                }
            }
            t_2.b(ConfigDispatchTask(configns, 1))
        }
    }

    /**
     * Resource references load through NetworkCoreUtil with the stored Context, while literals and
     * absent attributes go to TypedArray.getDrawable.
     */
    fun getDrawable(index: Int): Drawable? {
        val typedArray: TypedArray = secondary as TypedArray
        if (typedArray.hasValue(index)) {
            val resourceId: Int = typedArray.getResourceId(index, 0)
            if (resourceId != 0) {
                return NetworkCoreUtil.loadDrawable(primary as Context, resourceId)
            }
        }
        return typedArray.getDrawable(index)
    }

    /**
     * Unlike getDrawable, returns null for anything that is not a resource reference, and holds
     * the monitor of the object y_2.a() returns while loading.
     */
    fun getCachedDrawable(index: Int): Drawable? {
        val typedArray: TypedArray = secondary as TypedArray
        if (typedArray.hasValue(index)) {
            val resourceId: Int = typedArray.getResourceId(index, 0)
            if (resourceId != 0) {
                val manager: y_2 = y_2.a()
                val context: Context = primary as Context
                synchronized(manager) { return manager.a.d(context, resourceId, true) }
            }
        }
        return null
    }

    /**
     * Returns null when the attribute is not a resource reference or the Context is restricted.
     * The TypedValue is made once and reused on later calls.
     */
    fun getFont(index: Int, style: Int, fontCallback: a0_2?): Typeface? {
        val typedArray: TypedArray = secondary as TypedArray
        val resourceId = typedArray.getResourceId(index, 0)
        if (resourceId != 0) {
            if (extra == null) {
                this.extra = TypedValue()
            }
            val typedValue = extra as TypedValue
            val context = primary as Context
            if (!context.isRestricted) {
                return FontResources.loadFont(context, resourceId, typedValue, style, fontCallback, true, false)
            }
        }
        return null
    }

    /**
     * Returns the shared immutable empty list when the pool is empty. Otherwise it returns a copy
     * of the keys, so callers can iterate after the read lock is released.
     */
    fun getSessionKeys(): List<Any?> {
        val list = Collections.emptyList<Any?>()
        val readLock = secondary as ReentrantReadWriteLock.ReadLock
        readLock.lock()
        try {
            val map = primary as HashMap<*, *>
            return if (map.isEmpty()) {
                list
            } else {
                ArrayList<Any?>(map.keys)
            }
        } finally {
            readLock.unlock()
        }
    }

    /**
     * Walks the request's sorted list under the read lock and skips sessions that fail any filter.
     * In single-select mode it returns the first survivor; in multi-select mode it gathers up to
     * two survivors and lets the per-host setting choose between them.
     */
    fun selectSession(
        request: EdgeTouchListener?,
        sessionType: Int,
        protocolType: Int,
        timeoutTask: TimeoutTask?
    ): BubbleFanMenuWindow? {
        val readLock = secondary as ReentrantReadWriteLock.ReadLock
        readLock.lock()
        var selected: BubbleFanMenuWindow? = null
        try {
            // reqSeq is used only in log lines and is empty when there is no timeout task.
            val reqSeq = if (timeoutTask == null) "" else timeoutTask.seq
            val list = (primary as HashMap<EdgeTouchListener?, MutableList<BubbleFanMenuWindow?>?>).get(request)
            if (list != null && !list.isEmpty()) {
                // request can be asserted non-null here because addSession never stores a list
                // under a null key.
                val multiSelect = GlobalConfig.isFeatureEnabled(request!!.host, GlobalConfig.SESSION_SELECT_FEATURE)
                var rabList: MutableList<BubbleFanMenuWindow>? = null
                for (session in list) {
                    if (session == null || !session.isAvailable()) {
                        continue
                    }
                    val connectionType = session.connection.type()
                    // HTTP/2 sessions count as protocol 2 and all others as 1, matching the
                    // protocolType codes checked below.
                    val curProtocolType = if (session.connection.isHttp2()) {
                        2
                    } else {
                        1
                    }
                    // With the TUNNEL filter strategy, tunnel sessions are excluded.
                    if (timeoutTask != null && timeoutTask.filterStrategy === FilterStrategyType.TUNNEL && session.isTunnel) {
                        NetLogger.log(
                            "awcn.SessionPool",
                            "tunnel session already filter!",
                            session.seq,
                            "reqSeq",
                            reqSeq,
                            "isStrategyInvalid",
                            session.isStrategyInvalid,
                            "sessionType",
                            connectionType,
                            "ipSource",
                            session.ipSource
                        )
                        continue
                    }
                    // Retry requests are filtered only by retry type and skip the sessionType and
                    // protocolType check below.
                    val isRetry = timeoutTask != null && timeoutTask.isRetry
                    if (isRetry) {
                        val useRetryType = timeoutTask!!.retryType
                        // SHORT_LINK keeps only type 2. LONG_LINK keeps only type 1.
                        // AMDC_LONG_LINK also needs ipSource 0, and VALID_AMDC_LONG_LINK further
                        // needs a strategy that is not invalid. For example, a LONG_LINK retry
                        // skips a type-2 session.
                        if (useRetryType === UseRetryType.SHORT_LINK && connectionType != 2 || useRetryType === UseRetryType.LONG_LINK && connectionType != 1 || useRetryType === UseRetryType.AMDC_LONG_LINK && (connectionType != 1 || session.ipSource != 0) || timeoutTask.retryType === UseRetryType.VALID_AMDC_LONG_LINK && (connectionType != 1 || session.ipSource != 0 || session.isStrategyInvalid)) {
                            NetLogger.log(
                                "awcn.SessionPool",
                                "retry, session already filter!",
                                session.seq,
                                "reqSeq",
                                reqSeq,
                                "isStrategyInvalid",
                                session.isStrategyInvalid,
                                "sessionType",
                                connectionType,
                                "ipSource",
                                session.ipSource,
                                "retryType",
                                useRetryType.ordinal
                            )
                            continue
                        }
                    }
                    // ECONNABORTED as sessionType and ECONNREFUSED as protocolType act as
                    // wildcards; any other value must match exactly. For example, sessionType 1
                    // with protocolType 1 skips a type-1 HTTP/2 session, because curProtocolType
                    // is 2.
                    if (!isRetry && (sessionType != ConnectionFlags.ECONNABORTED && connectionType != sessionType || protocolType != ConnectionFlags.ECONNREFUSED && curProtocolType != protocolType)) {
                        NetLogger.log(
                            "awcn.SessionPool",
                            "session already filter! not match!",
                            session.seq,
                            "reqSeq",
                            reqSeq,
                            "sessionType",
                            Integer.valueOf(sessionType),
                            "curSessionType",
                            Integer.valueOf(connectionType),
                            "protocolType",
                            Integer.valueOf(protocolType),
                            "curProtocolType",
                            Integer.valueOf(curProtocolType)
                        )
                        continue
                    }
                    // A session is passed over when the Wi-Fi foreground detector reports its host
                    // and seq, unless isForceCell() is true.
                    if (WifiForegroundDetector.fetchZWaveWifiForegroundDetected(session.host, session.seq) && !session.isForceCell()) {
                        NetLogger.log(
                            "awcn.SessionPool",
                            "[wifi fg detect] session not force cell, go next!",
                            session.seq,
                            "reqSeq",
                            reqSeq
                        )
                        continue
                    }
                    // Deprecated sessions are flagged as seen and skipped, the same handling
                    // getAvailableSessions applies.
                    if (session.isDeprecated) {
                        session.deprecatedSeen = true
                        NetLogger.log("awcn.SessionPool", "session deprecated", session.seq, "reqSeq", reqSeq)
                        continue
                    }
                    if (list[0]!!.isDeprecated) {
                        session.strategy.javaClass
                        if (1 == list.indexOf(session)) {
                            session.strategy.javaClass
                        }
                    }
                    // Without multi-select, the earliest surviving session in sort order wins.
                    if (!multiSelect) {
                        selected = session
                        break
                    }
                    if (rabList == null) {
                        rabList = ArrayList<BubbleFanMenuWindow>()
                    }
                    rabList.add(session)
                    // Collection stops at two candidates, since only the first two are ever
                    // compared.
                    if (rabList.size >= 2) {
                        break
                    }
                }
                if (multiSelect && rabList != null) {
                    // The host is recorded whenever multi-select found at least one candidate.
                    Constants.recordHost(request.host)
                    if (rabList.size >= 2) {
                        val first = rabList[0]
                        val second = rabList[1]
                        // 按主机配置在前两个候选会话中选择
                        val host: String? = request.host
                        val map = Constants.hostSelectMap
                        // A missing host or a mapped value of 0 picks the first candidate, and any
                        // other value picks the second; {"a.com": 1} picks the second for a.com.
                        // Returning here still releases the lock in finally, but skips
                        // onSessionSelected.
                        val index = if (map != null && !map.isEmpty() && (host != null && Constants.hostSelectMap.containsKey(host))) {
                            (Constants.hostSelectMap.get(host) as Int)
                        } else {
                            0
                        }
                        return if (index == 0) first else second
                    }
                    // With one candidate, the request is told which session was chosen and with
                    // what type, protocol and current state.
                    if (rabList.size >= 1) {
                        selected = rabList[0]
                        request.onSessionSelected(
                            selected,
                            sessionType,
                            protocolType,
                            SessionParams.of(Constants.currentState)
                        )
                    }
                }
                return selected
            }
        } finally {
            readLock.unlock()
        }
        // Reached with null when the request has no list or its list is empty.
        return selected
    }

    /**
     * Returns a copy of the request's list without deprecated sessions, flagging each of them as
     * seen. Null entries are kept, and a request with no list gives an empty list.
     */
    fun getAvailableSessions(request: EdgeTouchListener?): List<BubbleFanMenuWindow?> {
        val readLock = secondary as ReentrantReadWriteLock.ReadLock
        readLock.lock()
        return try {
            val list = (primary as HashMap<EdgeTouchListener?, List<BubbleFanMenuWindow?>?>).get(request)
            if (list == null) {
                Collections.emptyList()
            } else {
                val arrayList = ArrayList<BubbleFanMenuWindow?>()
                for (session in list) {
                    if (session != null && session.isDeprecated) {
                        session.deprecatedSeen = true
                    } else {
                        arrayList.add(session)
                    }
                }
                arrayList
            }
        } finally {
            readLock.unlock()
        }
    }

    /**
     * Under the lock, a layout equal to the one already stored for the activity returns early, so
     * callbacks run only on a real change. The WeakHashMap lets finished activities be collected.
     */
    fun onWindowLayoutChanged(activity: Activity, layoutInfo: h_2) {
        val reentrantLock = secondary as ReentrantLock
        reentrantLock.lock()
        val weakHashMap = extra as WeakHashMap<Activity, h_2>
        try {
            if (layoutInfo == weakHashMap.get(activity)) {
                return
            }
            weakHashMap.put(activity, layoutInfo)
        } finally {
            reentrantLock.unlock()
        }
        // The callbacks are walked after the lock is released. CopyOnWriteArrayList iterates over
        // a snapshot, so registrations made during the loop do not throw.
        val callbacks = (primary as androidx.window.layout.adapter.sidecar.g_2).a.b as CopyOnWriteArrayList<androidx.window.layout.adapter.sidecar.h_2>
        for (callback in callbacks) {
            // Only callbacks whose a equals this activity are updated: each stores the layout in d
            // and gets a TaskRunnable through b.execute.
            if (!callback.a.equals(activity)) {
                continue
            }
            callback.d = layoutInfo
            callback.b.execute(TaskRunnable(2, callback, layoutInfo))
        }
    }

    /**
     * Must be the last call on a styled-attribute binding, because a recycled TypedArray throws on
     * later reads.
     */
    fun recycle2() {
        val typedArray = secondary as TypedArray
        typedArray.recycle()
    }

    /**
     * Under the write lock, removes the first equal entry. When
     * GlobalConfig.removeEquivalentSessions is set, it also removes every entry for which
     * isSameAs(session) is true. An emptied list drops its request key, so getSessionKeys stops
     * reporting it.
     */
    fun removeSession(request: EdgeTouchListener?, session: BubbleFanMenuWindow?) {
        val reentrantReadWriteLock = extra as ReentrantReadWriteLock.WriteLock
        reentrantReadWriteLock.lock()
        try {
            val map = primary as HashMap<EdgeTouchListener?, MutableList<BubbleFanMenuWindow?>>
            val list: MutableList<BubbleFanMenuWindow?>? = map.get(request)
            if (list != null) {
                list.remove(session)
                if (GlobalConfig.removeEquivalentSessions) {
                    val it = list.iterator()
                    while (it.hasNext()) {
                        val other = it.next()
                        if (other != null && other.isSameAs(session)) {
                            it.remove()
                        }
                    }
                }
                if (list.size == 0) {
                    map.remove(request)
                }
            }
        } finally {
            reentrantReadWriteLock.unlock()
        }
    }

    /**
     * 恢复启动配置
     */
    fun restoreLaunchConfigs() {
        // Reads a Java-serialized object from orange_launch.configs under FileUtil.rootDir. A
        // missing file is logged at level 3 when that level is loggable, and any read or
        // deserialization error is logged and treated as nothing restored.
        var restored: Any? = null
        try {
            val file = File(FileUtil.rootDir, "orange_launch.configs")
            if (!file.exists()) {
                if (ConfigLogger.isLoggable(3)) {
                    ConfigLogger.verbose("FileUtil", "restoreAnyObject not exists", "filename", "orange_launch.configs")
                }
            } else {
                // use closes both streams even when readObject throws; 131072 bytes is a 128 KiB
                // buffer.
                FileInputStream(file).use { stream ->
                    ObjectInputStream(BufferedInputStream(stream, 131072)).use { input ->
                        restored = input.readObject()
                    }
                }
            }
        } catch (e: Exception) {
            ConfigLogger.error("FileUtil", "restoreAnyObject", e)
            restored = null
        }
        // Returns without touching the cache when nothing was restored.
        val set = restored as Set<ConfigDO>? ?: return
        for (configns in set) {
            val map = primary as ConcurrentHashMap<String?, ConfigDO?>
            map.put(configns.name, configns)
            val manager = com.taobao.orange.m_2.w
            manager.u()
            if (ConfigEnv.isEnabled()) {
                manager.b(configns)
            }
            // Unlike putConfig, this passes true and neither checks the h flag nor dispatches each
            // config.
            manager.p(null, true)
        }
        ConfigLogger.log("ConfigCache", "restoreLaunchConfigs", "size", set.size)
    }
}
