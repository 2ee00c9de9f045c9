/*
 * Wraps a native entitlement engine from the voiceinput-core library, exposing its callback-based
 * reads and actions to Kotlin. The plain fetch functions pass the caller's callback straight to
 * native code. The suspend functions wrap each native dispatch in a cancellable continuation and,
 * for reads, run the returned JSON through the public parse functions. Async reads and synchronous
 * snapshot reads feed the same parsers, which expect top-level sections (inviteCode, detail,
 * styleUnlocks, quota) with a loaded flag that must be true before anything is read.
 * Fire-and-forget helpers launch on one shared main-thread scope.
 */
package com.velriria.funaudio.cosyvoice.equity

import com.velriria.funaudio.cosyvoice.AccountManager
import com.velriria.funaudio.cosyvoice.tools.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import kotlin.coroutines.resume

/**
 * 权益状态门面:由原生引擎执行,本门面只做任务分发 + JSON 解析。
 * 快照读类(getStyleUnlocksSync/getInviteCodeSync/getInviteDetailSync)同步读取引擎快照。
 */
object EquityEngine {

    // JNI 回调接口
    fun interface EquityJsonCallback {
        /**
         * code is the native result code; body is the JSON text handed back, which may be null.
         */
        fun onEquityJson(code: Int, body: String?)
    }

    /**
     * Carries only a result code, for actions such as unlocking or verifying that return no data.
     */
    fun interface EquityResultCallback {
        fun onEquityResult(code: Int)
    }

    // Native JNI 方法(返回派发结果码,0 为成功)
    @JvmStatic
    private external fun nativeRefreshAsync(callback: EquityJsonCallback): Int
    @JvmStatic
    private external fun nativeGetDetailAsync(callback: EquityJsonCallback): Int
    @JvmStatic
    private external fun nativeGetStyleUnlocksAsync(callback: EquityJsonCallback): Int
    @JvmStatic
    private external fun nativeGetQuotaAsync(callback: EquityJsonCallback): Int
    @JvmStatic
    private external fun nativeGetInviteCodeAsync(callback: EquityJsonCallback): Int
    /**
     * Returns the whole snapshot synchronously; each Sync reader calls it anew and parses only its
     * own section.
     */
    @JvmStatic
    private external fun nativeGetSnapshotSync(): String
    @JvmStatic
    private external fun nativeUnlockAsync(equityType: String, typeId: String, callback: EquityResultCallback): Int
    @JvmStatic
    private external fun nativeVerifyInviteCodeAsync(code: String, callback: EquityResultCallback): Int

    // ============================================================
    // 异步接口(结果经回调返回)
    // ============================================================

    fun fetchDetail(cb: EquityJsonCallback): Int = nativeGetDetailAsync(cb)

    /**
     * These fetch functions return the dispatch code at once (0 on success) and leave the
     * callback's code and body to the caller, with no parsing or logging here.
     */
    fun fetchStyleUnlocks(cb: EquityJsonCallback): Int = nativeGetStyleUnlocksAsync(cb)

    fun fetchQuota(cb: EquityJsonCallback): Int = nativeGetQuotaAsync(cb)

    fun fetchQuotaSecondary(cb: EquityJsonCallback): Int = nativeGetQuotaAsync(cb)  // 使用相同 quota 接口

    fun fetchInviteCode(cb: EquityJsonCallback): Int = nativeGetInviteCodeAsync(cb)

    fun requestRefresh(cb: EquityJsonCallback): Int = nativeRefreshAsync(cb)

    /**
     * 快照读:邀请码,未加载或为空时返回 null。
     */
    fun getInviteCodeSync(): String? = parseInviteCode(nativeGetSnapshotSync())

    /**
     * 快照读:邀请详情,未加载时返回 null。
     */
    fun getInviteDetailSync(): InviteDetail? = parseInviteDetail(nativeGetSnapshotSync())

    /**
     * 快照读:文字模版解锁状态(typeId → unlocked),未加载时返回 null。
     */
    fun getStyleUnlocksSync(): HashMap<String, Boolean>? = parseStyleUnlocks(nativeGetSnapshotSync())

    /**
     * 启动协程读取解锁状态([getStyleUnlocks])后交给 callback,供渲染使用。
     */
    fun loadStyleUnlocksForRender(callback: (HashMap<String, Boolean>?) -> Unit) {
        // The callback runs on the main dispatcher and receives null when dispatch fails or the
        // unlock list is not loaded.
        scope.launch {
            callback(getStyleUnlocks())
        }
    }

    /**
     * Main.immediate starts a launch made from the main thread right away, up to its first
     * suspension. SupervisorJob keeps one failing launch from cancelling the scope's other
     * coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Runs on first access to the object, so the library is loaded before any external function is
     * called.
     */
    init {
        System.loadLibrary("voiceinput-core")
    }

    // ============================================================
    // 挂起接口(协程桥接)
    // ============================================================

    /**
     * 启动协程执行 [refresh],忽略结果。
     */
    fun refreshOnEntry() {
        // The Boolean from refresh is dropped; for anonymous users this only produces the skip
        // log.
        scope.launch {
            refresh()
        }
    }

    /**
     * 解锁文字模版(权益类型 styleStrategyOfficial),返回结果码;派发失败时返回派发返回码。
     */
    suspend fun unlockStyle(typeId: String): Int {
        return suspendCancellableCoroutine { cont ->
            val rc = nativeUnlockAsync("styleStrategyOfficial", typeId, EquityResultForwarder(cont))
            // On a non-zero dispatch code, this branch makes that code the suspend function's
            // result, so the caller gets it back instead of waiting for a callback.
            if (rc != 0) {
                Logger.e("EquityEngine", "unlockStyle dispatch failed: cause=native rc=$rc")
                // isActive skips the resume when the continuation is already cancelled or
                // completed, because resuming a completed continuation a second time throws.
                if (cont.isActive) cont.resume(rc)
            }
        }
    }

    /**
     * 校验邀请码,返回结果码;派发失败时返回派发返回码。
     */
    suspend fun verifyInviteCode(code: String): Int {
        return suspendCancellableCoroutine { cont ->
            val rc = nativeVerifyInviteCodeAsync(code, EquityResultRelay(cont))
            // Same dispatch-failure handling as unlockStyle: a non-zero dispatch code is returned
            // as the result.
            if (rc != 0) {
                Logger.e("EquityEngine", "verifyInviteCode dispatch failed: cause=native rc=$rc")
                if (cont.isActive) cont.resume(rc)
            }
        }
    }

    /**
     * 读取邀请码;派发失败、未加载或为空时返回 null。
     */
    suspend fun getInviteCode(): String? =
        dispatchSnapshot { cb -> nativeGetInviteCodeAsync(cb) }?.let { parseInviteCode(it) }

    /**
     * 读取邀请详情;派发失败或未加载时返回 null。
     */
    suspend fun getInviteDetail(): InviteDetail? =
        dispatchSnapshot { cb -> nativeGetDetailAsync(cb) }?.let { parseInviteDetail(it) }

    /**
     * 总结类配额:quota.items 中 type=recordSummary 的剩余(total - used)与总额;
     * 派发失败、未加载或无此项时返回 null。
     */
    suspend fun getRecordSummaryQuota(): RecordSummaryQuota? {
        // A failed dispatch yields null before any parsing is attempted.
        val json = dispatchSnapshot { cb -> nativeGetQuotaAsync(cb) } ?: return null
        try {
            val quota = JSONObject(json).optJSONObject("quota")
            // A missing or false loaded flag ends in null, the same as a missing recordSummary
            // item.
            if (quota != null && quota.optBoolean("loaded", false)) {
                val items = quota.optJSONArray("items")
                if (items != null) {
                    for (i in 0 until items.length()) {
                        val item = items.optJSONObject(i) ?: continue
                        // The first item of this type wins; later duplicates are never read.
                        if (item.optString("type") == "recordSummary") {
                            // Missing fields count as 0. For example, total 10 and used 3 give
                            // RecordSummaryQuota(7, 10), and used above total gives a negative
                            // remaining value.
                            val dailyTotal = item.optInt("total", 0)
                            val used = item.optInt("used", 0)
                            // 剩余 = total - used
                            return RecordSummaryQuota(dailyTotal - used, dailyTotal)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Only the exception class name is logged, then the function falls through to return
            // null.
            Logger.e("EquityEngine", "parseRecordSummaryQuota failed: cause=${e.javaClass.simpleName}")
        }
        return null
    }

    /**
     * styleStrategyOfficial 剩余配额 = quota.items 中 type=styleStrategyOfficial 的 total - used;
     * 派发失败、未加载或无此项时返回 null。
     */
    suspend fun getStyleQuotaRemaining(): Int? {
        // Same lookup as getRecordSummaryQuota, but for the styleStrategyOfficial type and
        // returning only the remaining amount.
        val json = dispatchSnapshot { cb -> nativeGetQuotaAsync(cb) } ?: return null
        try {
            val quota = JSONObject(json).optJSONObject("quota")
            if (quota != null && quota.optBoolean("loaded", false)) {
                val items = quota.optJSONArray("items")
                if (items != null) {
                    for (i in 0 until items.length()) {
                        val item = items.optJSONObject(i) ?: continue
                        if (item.optString("type") == "styleStrategyOfficial") {
                            // For example, total 5 and used 5 give 0, and an item with neither
                            // field also gives 0.
                            return item.optInt("total", 0) - item.optInt("used", 0)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e("EquityEngine", "parseStyleQuotaRemaining failed: cause=${e.javaClass.simpleName}")
        }
        return null
    }

    /**
     * 读取文字模版解锁状态(typeId → unlocked);派发失败或未加载时返回 null。
     */
    suspend fun getStyleUnlocks(): HashMap<String, Boolean>? =
        dispatchSnapshot { cb -> nativeGetStyleUnlocksAsync(cb) }?.let { parseStyleUnlocks(it) }

    /**
     * 刷新权益:匿名状态直接返回 false;否则派发刷新,回调结果非 null 时返回 true。
     */
    suspend fun refresh(): Boolean {
        // 匿名用户不刷新
        if (AccountManager.getState() == AccountManager.AccountState.ANONYMOUS) {
            // Returns before any native dispatch, so refreshes for anonymous users never reach the
            // engine.
            Logger.i("EquityEngine", "refresh skipped: cause=anonymous")
            return false
        }
        // The refreshed JSON is not parsed here; only whether a non-null body came back matters.
        return dispatchSnapshot { callback -> nativeRefreshAsync(callback) } != null
    }

    /**
     * 派发原生异步读取并挂起等待回调结果;派发失败时返回 null。
     */
    private suspend fun dispatchSnapshot(submit: (EquityJsonCallback) -> Int): String? =
        suspendCancellableCoroutine { cont ->
            val rc = submit(EquityJsonForwarder(cont))
            // Only the failure path resumes here; on success, resuming is left to
            // EquityJsonForwarder.
            if (rc != 0) {
                Logger.e("EquityEngine", "getSnapshot dispatch failed: cause=native rc=$rc")
                // null is the failure signal for every suspend reader built on this helper.
                if (cont.isActive) cont.resume(null)
            }
        }

    /**
     * Returns null for unparsable JSON, a missing section, a false loaded flag or an empty code,
     * so callers cannot tell these cases apart.
     */
    fun parseInviteCode(json: String): String? {
        try {
            val inviteCode = JSONObject(json).optJSONObject("inviteCode")
            if (inviteCode != null && inviteCode.optBoolean("loaded", false)) {
                val code = inviteCode.optString("code")
                if (code.isNotEmpty()) {
                    return code
                }
            }
        } catch (e: Exception) {
            Logger.e("EquityEngine", "parseInviteCode failed: cause=${e.javaClass.simpleName}")
        }
        return null
    }

    /**
     * Missing counts default to 0 and a missing bindInviteCode to an empty string, so a loaded
     * detail yields an object even with no overview.
     */
    fun parseInviteDetail(json: String): InviteDetail? {
        try {
            val detail = JSONObject(json).optJSONObject("detail")
            if (detail != null && detail.optBoolean("loaded", false)) {
                val inviteNum = detail.optInt("inviteNum", 0)
                val bindInviteCode = detail.optString("bindInviteCode", "")
                val overview = detail.optJSONArray("overview")
                var hotWordsDaysObtained = 0
                var recordSummaryObtained = 0
                var styleStrategyObtained = 0
                if (overview != null) {
                    for (i in 0 until overview.length()) {
                        val item = overview.optJSONObject(i) ?: continue
                        // For styleStrategyOfficial and recordSummary, a later duplicate
                        // overwrites the earlier value. The two hot-word types add up instead:
                        // hotWordsAuto 3 plus hotWordsManual 4 gives 7.
                        when (item.optString("type")) {
                            "styleStrategyOfficial" -> styleStrategyObtained = item.optInt("obtained", 0)
                            // 自动与手动热词的奖励合计
                            "hotWordsAuto", "hotWordsManual" -> hotWordsDaysObtained += item.optInt("obtained", 0)
                            "recordSummary" -> recordSummaryObtained = item.optInt("obtained", 0)
                        }
                    }
                }
                return InviteDetail(
                    bindInviteCode = bindInviteCode,
                    inviteNum = inviteNum,
                    hotWordsDaysObtained = hotWordsDaysObtained,
                    recordSummaryObtained = recordSummaryObtained,
                    styleStrategyObtained = styleStrategyObtained
                )
            }
        } catch (e: Exception) {
            Logger.e("EquityEngine", "parseInviteDetail failed: cause=${e.javaClass.simpleName}")
        }
        return null
    }

    /**
     * A loaded section with an empty items array gives an empty map rather than null, so callers
     * can tell "nothing unlocked" apart from "not loaded".
     */
    fun parseStyleUnlocks(json: String): HashMap<String, Boolean>? {
        try {
            val styleUnlocks = JSONObject(json).optJSONObject("styleUnlocks")
            if (styleUnlocks != null && styleUnlocks.optBoolean("loaded", false)) {
                val items = styleUnlocks.optJSONArray("items")
                if (items != null) {
                    return HashMap<String, Boolean>(items.length()).apply {
                        for (i in 0 until items.length()) {
                            val item = items.optJSONObject(i) ?: continue
                            val typeId = item.optString("typeId")
                            // Items with an empty typeId are skipped, a repeated typeId keeps its
                            // last value, and a missing unlocked flag counts as locked.
                            if (typeId.isNotEmpty()) put(typeId, item.optBoolean("unlocked", false))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e("EquityEngine", "parseStyleUnlocks failed: cause=${e.javaClass.simpleName}")
        }
        return null
    }

}
