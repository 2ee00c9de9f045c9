/*
 * Wraps one object in `target` and tags it with the integer `kind`. Each constructor picks the
 * kind and stores or wraps the object. Each method casts `target` to the one type it needs: a
 * Context, ClassLoader, RecyclerView, RequestLogFactory, StreamSession, VoiceInputPanelView,
 * SdkConfigHolder or String. A method must therefore be called on an instance built with a
 * matching target, or the cast throws ClassCastException. The only state shared across instances
 * is `AnalysisManager.enabled`: the RequestLogFactory constructor sets it, and the first logging
 * failure clears it for every instance.
 */
package app.compat2

import analysis.AnalysisRecord
import analysis.RequestLogFactory

import android.app.Activity
import android.app.KeyguardManager
import android.content.ClipDescription
import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.GestureDetector
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.o0_2
import androidx.recyclerview.widget.RecyclerView

import callbacks.Callback

import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.widgets.BubbleCloudLayout
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView
import com.velriria.funaudio.cosyvoice.ui.widgets.OverlayListener

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.ArrayList
import java.util.Collections

import org.android.spdy.AccsSSLCallback

import common.KindHandler
import content.InputContentInfoApi25
import detector.DetectorState
import layoutinfo.LayoutInfoListener
import app.navigation.HybridInterceptor
import netlog.NetLogger
import reflect.ReflectMethods
import screen.ScreenMonitor
import sdk.ConfigApplier
import sdk.SdkConfigHolder
import sdk.SdkManager
import app.spdy.zstd.StreamSession
import stats.AnalysisManager
import text.TextViewHelper

import recycler.DeferredClickListener
import recycler.RecyclerLayoutParams
import recycler.RecyclerViewHolder
import recycler.UpdateOp

/**
 * The primary constructor sets only `kind` and leaves `target` null; the secondary constructors
 * fill it in.
 */
class HeightChangeListener(
    @JvmField val kind: Int,
) : ConfigApplier, AccsSSLCallback, Callback, OverlayListener, o0_2 {
    /**
     * Generic form: the caller chooses both the kind and the raw target.
     */
    constructor(kind: Int, obj: Any?) : this(kind) {
        target = obj
    }

    /**
     * Kind 16 keeps only the bubble layout; the LinearLayout argument is not stored.
     */
    constructor(layout: LinearLayout?, bubbleCloudLayout: BubbleCloudLayout?) : this(16) {
        target = bubbleCloudLayout
    }

    /**
     * Kind 6 wraps a GestureDetector built from the context and listener, with a null Handler
     * argument.
     */
    constructor(activity: Context?, onGestureListener: DeferredClickListener?) : this(6) {
        target = GestureDetector(activity, onGestureListener, null)
    }

    /**
     * Kind 12 stores a TextViewHelper around the view rather than the view itself.
     */
    constructor(textView: TextView?) : this(12) {
        target = TextViewHelper(textView)
    }

    /**
     * Kind 3 also switches analysis on process-wide, so logEvent and recordAppStatus act from then
     * on on any instance whose target is a log factory.
     */
    constructor(logFactory: RequestLogFactory?) : this(3) {
        target = logFactory
        AnalysisManager.enabled = true
    }

    /**
     * Kind 8 chooses the wrapper by API level: InputContentInfoApi25 on API 25 and above,
     * HybridInterceptor below. Both get the same three arguments.
     */
    constructor(uri: Uri?, description: ClipDescription?, uri2: Uri?) : this(8) {
        target = if (Build.VERSION.SDK_INT >= 25) {
            InputContentInfoApi25(uri, description, uri2)
        } else {
            HybridInterceptor(uri, description, uri2)
        }
    }

    companion object {
        @JvmField
        var instance: HeightChangeListener? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): HeightChangeListener {
            if (instance == null) {
                synchronized(HeightChangeListener::class.java) {
                    if (instance == null) {
                        val listener = HeightChangeListener(0)
                        listener.target = KindHandler(7)
                        instance = listener
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * Holds whatever the constructor stored; its runtime type depends on `kind` and is not checked
     * before the casts below.
     */
    @JvmField
    var target: Any? = null

    /**
     * Needs a Context target. After logging, it reads `DetectorState.setup` only when the keyguard
     * is not in restricted input mode, i.e. the device is not locked.
     */
    fun onScreenOn() {
        com.uc.webview.export.internal.utility.a_2.b("WebViewDetector", "onScreenOn: onScreenOn")
        val handle = ScreenMonitor.handle
        val method = ReflectMethods.cachedMethod
        if (!((target as Context).getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).inKeyguardRestrictedInputMode()) {
            val setup = DetectorState.setup
        }
    }

    @Throws(
        ClassNotFoundException::class,
        IllegalAccessException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    /**
     * Needs a ClassLoader target. It builds a dynamic Proxy implementing
     * `java.util.function.Consumer`, loaded through that loader, with the handler made from
     * `clazz` and `consumer`. It then registers the proxy by reflection via
     * `addWindowLayoutInfoListener(Activity, Consumer)`. Any reflective failure propagates as one
     * of the declared exceptions.
     */
    fun createSubscription(
        obj: Any,
        clazz: kotlin.jvm.internal.b_2?,
        activity: Activity?,
        consumer: LayoutInfoListener?
    ): androidx.window.core.d_2 {
        // Argument order must match the reflective signature: the Activity first, then the
        // Consumer proxy.
        val args = arrayOfNulls<Any>(2)
        args[0] = activity
        val handler = androidx.window.core.c_2(clazz, consumer)
        val proxy = Proxy.newProxyInstance(target as ClassLoader?, arrayOf(loadConsumerClass()), handler)
        args[1] = proxy
        obj.javaClass.getMethod(
            "addWindowLayoutInfoListener",
            Activity::class.java,
            loadConsumerClass()
        ).invoke(obj, *args)
        // The remove method is resolved now and returned together with the same proxy instance,
        // because unregistering needs exactly that object.
        val method = obj.javaClass.getMethod("removeWindowLayoutInfoListener", loadConsumerClass())
        return androidx.window.core.d_2(method, obj, proxy)
    }

    /**
     * Needs an SdkConfigHolder target; its config replaces the SdkManager singleton's active
     * config.
     */
    override fun applyConfig() {
        SdkManager.getInstance().activeConfig = (target as SdkConfigHolder).config
    }

    /**
     * Maps op codes to callbacks: 1 add, 2 remove, 4 update, 8 move. Any other code is silently
     * ignored. For 8, the op's `itemCount` goes in as the second argument.
     */
    fun dispatchUpdate(op: UpdateOp) {
        val recyclerView = target as RecyclerView

        when (op.cmd) {
            1 -> recyclerView.n.onItemsAdded(op.positionStart, op.itemCount)
            2 -> recyclerView.n.onItemsRemoved(op.positionStart, op.itemCount)
            4 -> recyclerView.n.onItemsUpdated(op.positionStart, op.itemCount)
            8 -> recyclerView.n.onItemsMoved(op.positionStart, op.itemCount)
        }
    }

    /**
     * Returns a non-removed holder at `position` whose view is not hidden. A hidden match is
     * remembered, but the scan keeps looking for a visible one. If only hidden matches exist, the
     * result is null, with a debug log when `RecyclerView.J0` is set.
     */
    fun findViewHolderForPosition(position: Int): RecyclerViewHolder? {
        val recyclerView = target as RecyclerView

        var viewHolder: RecyclerViewHolder? = null
        val childCount = recyclerView.f.unfilteredChildCount()
        for (i in 0 until childCount) {
            val child = recyclerView.f.unfilteredChildAt(i)
            val viewHolder2 = RecyclerView.M(child)
            if (viewHolder2 != null && !viewHolder2.isRemoved() && viewHolder2.mPosition == position) {
                if (!(recyclerView.f.mHiddenViews as ArrayList<*>).contains(viewHolder2.itemView)) {
                    viewHolder = viewHolder2
                    break
                }
                // Keeps the hidden candidate and continues, so a later visible holder at the same
                // position still wins.
                viewHolder = viewHolder2
            }
        }

        if (viewHolder != null) {
            if (!(recyclerView.f.mHiddenViews as ArrayList<*>).contains(viewHolder.itemView)) {
                return viewHolder
            }
            if (RecyclerView.J0) {
                Log.d("RecyclerView", "assuming view holder cannot be find because it is hidden")
            }
        }
        return null
    }

    /**
     * Forwards the record only while analysis is enabled and the target is non-null. The first
     * Throwable disables analysis globally, so later calls of this method and recordAppStatus
     * become no-ops.
     */
    fun logEvent(anetChannelStatEvent: AnalysisRecord?, status: String?, msg: String?) {
        if (AnalysisManager.enabled) {
            val logFactory = target as RequestLogFactory?
            if (logFactory != null) {
                try {
                    logFactory.log(anetChannelStatEvent, status, msg)
                    return
                } catch (t: Throwable) {
                    AnalysisManager.enabled = false
                    NetLogger.warn("anet.AnalysisFactory", "log fail.", null)
                    return
                }
            }
        }
    }

    /**
     * Needs a StreamSession target. The decryptor is created lazily from the session's provider on
     * the first call and then cached on the session. While the decryptor exists and is not
     * disabled, its decrypt result for `peerIP` is returned, and that result may be null.
     */
    override fun getSSLPublicKey(version: Int, peerIP: ByteArray?): ByteArray? {
        val session = target as StreamSession
        var bArr: ByteArray? = null
        try {
            if (session.keyDecryptor == null) {
                val keyStoreManager = session.keyDecryptorProvider
                session.keyDecryptor = keyStoreManager?.create()
            }
            val decryptor = session.keyDecryptor
            // Starts at 2, but only the branches below reach the warning, and they rewrite it to 0
            // when no decryptor exists or 1 when it is disabled.
            var type = 2
            if (decryptor != null && !decryptor.isDisabled()) {
                bArr = session.keyDecryptor!!.decrypt(session.context, peerIP)
                if (bArr != null && NetLogger.impl.isLoggable(2)) {
                    NetLogger.info(
                        "awcn.TnetSpdySession",
                        "[initSpdyAgent] 0 getSSLPublicKey",
                        session.seq,
                        "decrypt",
                        String(bArr)
                    )
                }
                // A non-null result is logged as text only when level 2 logging is enabled.
                return bArr
            }

            val seq = session.seq
            val current = session.keyDecryptor
            if (current == null) {
                type = 0
            } else if (current.isDisabled()) {
                type = 1
            }
            NetLogger.warn(
                "awcn.TnetSpdySession",
                "[initSpdyAgent] 0 getSSLPublicKey",
                seq,
                "type",
                type
            )
            return null
        } catch (e: Throwable) {
            NetLogger.error(
                "awcn.TnetSpdySession",
                "[initSpdyAgent] 0 getSSLPublicKey fail! ",
                session.seq,
                e
            )
            // Returns whatever was decrypted before the Throwable, which is null unless decryption
            // itself succeeded.
            return bArr
        }
    }

    /**
     * Marks holders in the half-open range [positionStart, positionStart + itemCount) as updated.
     * For example, start 3 and count 2 covers positions 3 and 4. Attached holders get flag 2, and
     * their insets are marked dirty. Cached holders in the range are flagged and recycled. Finally
     * `recyclerView.t0` is set.
     */
    fun markRangeUpdated(positionStart: Int, itemCount: Int, payload: String?) {
        val recyclerView = target as RecyclerView

        val childCount = recyclerView.f.unfilteredChildCount()
        val positionEnd = itemCount + positionStart
        for (i in 0 until childCount) {
            val child = recyclerView.f.unfilteredChildAt(i)
            val holder = RecyclerView.M(child)
            if (holder != null && !holder.shouldIgnore()) {
                val position = holder.mPosition
                if (position >= positionStart && position < positionEnd) {
                    holder.addFlags(2)
                    // A null payload sets flag 1024, and while flag 1024 is set later payloads are
                    // not added.
                    if (payload == null) {
                        holder.addFlags(1024)
                    } else if ((holder.mFlags and 1024) == 0) {
                        // Allocates the payload list on first use; the unmodifiable list is a view
                        // over the same list, so it reflects later adds.
                        if (holder.mPayloads == null) {
                            holder.mPayloads = ArrayList()
                            holder.mUnmodifiedPayloads = Collections.unmodifiableList(holder.mPayloads)
                        }
                        holder.mPayloads.add(payload)
                    }
                    (child.layoutParams as RecyclerLayoutParams).mInsetsDirty = true
                }
            }
        }

        val recycler = recyclerView.c
        val cachedViews = recycler.mCachedViews
        // Iterates backwards so recycling a cached entry does not shift indices still to be
        // visited.
        for (i in cachedViews.size - 1 downTo 0) {
            val cachedView = cachedViews[i] as RecyclerViewHolder?
            if (cachedView != null) {
                val position = cachedView.mPosition
                if (position >= positionStart && position < positionEnd) {
                    cachedView.addFlags(2)
                    recycler.recycleCachedViewAt(i)
                }
            }
        }

        recyclerView.t0 = true
    }

    /**
     * Shifts every holder at or after `insertedAt` by `count`. For an insert of 2 at 3, a holder
     * at 5 becomes 7 and one at 2 stays put. Attached holders that should be ignored are skipped,
     * and the structure-changed flag is set only when an attached holder moves.
     */
    fun offsetPositionsForInsert(insertedAt: Int, count: Int) {
        val recyclerView = target as RecyclerView

        val childCount = recyclerView.f.unfilteredChildCount()
        for (i in 0 until childCount) {
            val viewHolder = RecyclerView.M(recyclerView.f.unfilteredChildAt(i))
            if (viewHolder != null && !viewHolder.shouldIgnore()) {
                if (viewHolder.mPosition >= insertedAt) {
                    if (RecyclerView.J0) {
                        Log.d(
                            "RecyclerView",
                            "offsetPositionRecordsForInsert attached child $i holder $viewHolder now at position ${viewHolder.mPosition + count}"
                        )
                    }
                    viewHolder.offsetPosition(count, false)
                    recyclerView.p0_3.mStructureChanged = true
                }
            }
        }

        val cachedViews = recyclerView.c.mCachedViews
        val size = cachedViews.size
        // Cached holders get no ignore check, and none are removed, so a forward loop is fine.
        for (i in 0 until size) {
            val cachedViewHolder = cachedViews[i] as RecyclerViewHolder?
            if (cachedViewHolder != null && cachedViewHolder.mPosition >= insertedAt) {
                if (RecyclerView.J0) {
                    Log.d(
                        "RecyclerView",
                        "offsetPositionRecordsForInsert cached $i holder $cachedViewHolder now at position ${cachedViewHolder.mPosition + count}"
                    )
                }
                cachedViewHolder.offsetPosition(count, false)
            }
        }

        recyclerView.requestLayout()
        recyclerView.s0 = true
    }

    /**
     * Moves the holder at `from` to `to` and slides the ones in between by one. For from 2 to 5:
     * 2→5, 3→2, 4→3, 5→4. For from 5 to 2: 5→2, 2→3, 3→4, 4→5. Attached holders are not filtered
     * by the ignore check here.
     */
    fun offsetPositionsForMove(from: Int, to: Int) {
        val recyclerView = target as RecyclerView

        val childCount = recyclerView.f.unfilteredChildCount()
        val start: Int
        val end: Int
        val inBetweenOffset: Int
        // The closed range always runs from the smaller to the larger index; holders inside it
        // step toward the vacated `from` slot.
        if (from < to) {
            start = from
            end = to
            inBetweenOffset = -1
        } else {
            start = to
            end = from
            inBetweenOffset = 1
        }
        for (i in 0 until childCount) {
            val holder = RecyclerView.M(recyclerView.f.unfilteredChildAt(i))
            if (holder != null && holder.mPosition >= start && holder.mPosition <= end) {
                if (RecyclerView.J0) {
                    Log.d(
                        "RecyclerView",
                        "offsetPositionRecordsForMove attached child $i holder $holder"
                    )
                }
                if (holder.mPosition == from) {
                    holder.offsetPosition(to - from, false)
                } else {
                    holder.offsetPosition(inBetweenOffset, false)
                }
                recyclerView.p0_3.mStructureChanged = true
            }
        }

        // Repeats the same range and offset computation for cached holders.
        val cachedViews = recyclerView.c.mCachedViews
        val s1: Int
        val e1: Int
        val inBetweenOffset2: Int
        if (from < to) {
            s1 = from
            e1 = to
            inBetweenOffset2 = -1
        } else {
            s1 = to
            e1 = from
            inBetweenOffset2 = 1
        }
        val size = cachedViews.size
        for (i in 0 until size) {
            val holder = cachedViews[i] as RecyclerViewHolder?
            if (holder != null && holder.mPosition >= s1 && holder.mPosition <= e1) {
                if (holder.mPosition == from) {
                    holder.offsetPosition(to - from, false)
                } else {
                    holder.offsetPosition(inBetweenOffset2, false)
                }
                if (RecyclerView.J0) {
                    Log.d(
                        "RecyclerView",
                        "offsetPositionRecordsForMove cached $i holder $holder"
                    )
                }
            }
        }
        recyclerView.requestLayout()
        recyclerView.s0 = true
    }

    /**
     * Needs a VoiceInputPanelView target. It clears `adjustingHeight` before refreshing and then
     * logs the resulting sizes. For example, base 200, offSet 30, gap 10 and extra 50 give
     * withBase 240 and total 290.
     */
    fun adjustHeight(offSet: Int) {
        val panel = target as VoiceInputPanelView

        panel.adjustingHeight = false
        panel.refreshHeight()

        val heightManager = panel.heightManager
        // A missing height manager counts as a gap of 0.
        val property = heightManager?.gapHeight ?: 0
        val logger = Logger
        val withBase = panel.baseHeight() + offSet + property
        val total = panel.extraHeight() + withBase
        androidx.window.embedding.b_2.u(
            androidx.window.embedding.b_2.l(offSet, property, "heightAdjust: exit B=", " G=", " W="),
            total,
            logger,
            "FunAudioIME"
        )
    }

    /**
     * Same guard and failure handling as logEvent; a failure here also disables logEvent.
     */
    fun recordAppStatus(key: String?, value: String?) {
        if (AnalysisManager.enabled) {
            val logFactory = target as RequestLogFactory?
            if (logFactory != null) {
                try {
                    logFactory.recordAppStatus(key, value)
                    return
                } catch (t: Throwable) {
                    AnalysisManager.enabled = false
                    NetLogger.warn("anet.AnalysisFactory", "recordAppStatus fail.", null)
                    return
                }
            }
        }
    }

    /**
     * Needs a ClassLoader target; throws ClassNotFoundException when that loader cannot see
     * Consumer.
     */
    @Throws(ClassNotFoundException::class)
    fun loadConsumerClass(): Class<*> {
        return (target as ClassLoader).loadClass("java.util.function.Consumer")
    }

    /**
     * Only kind 13 renders its String target in angle brackets, e.g. "abc" gives "<abc>" and null
     * gives "<null>". Every other kind uses Object's default.
     */
    override fun toString(): String {
        return when(kind) {
            13 -> "<" + (target as String?) + ">"
            else -> super.toString()
        }
    }
}
