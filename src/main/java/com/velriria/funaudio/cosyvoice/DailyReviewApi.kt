/*
 * Wraps the daily review native library. Each query call hands strings to native code and decodes
 * the JSON it returns into Kotlin rows and cards. When the library is missing, returns null or
 * sends malformed JSON, most calls fall back to an empty list, a default state or -1. Two change
 * channels exist: the listener list is notified after a successful item update or a successful
 * generate passed through notifyGenerateResult, and revisionFlow is bumped when retention cleanup
 * deletes entries. Generation and weekly summary deliver results through callbacks handed to
 * native code.
 */
package com.velriria.funaudio.cosyvoice

import android.os.SystemClock
import androidx.lifecycle.LifecycleCoroutineScope
import com.velriria.funaudio.cosyvoice.tools.DateKeyUtils
import com.velriria.funaudio.cosyvoice.tools.Logger
import callbacks.ValueCallback2
import com.velriria.funaudio.cosyvoice.ui.fragments.ResultCallback
import java.util.Calendar
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Kotlin wrappers around the daily review native API.
object DailyReviewApi {

    private const val TAG = "DailyReviewApi"

    // ---- Callbacks ----

    /** Generate/check result callback. */
    fun interface GenerateCallback {
        /**
         * notifyGenerateResult treats 0 as success; the fallback path in generate delivers -1.
         */
        fun onResult(result: Int)
    }

    /** Weekly summary callback. */
    fun interface WeeklySummaryCallback {
        fun onResult(code: Int, json: String?)
    }

    // ---- Native methods ----

    @JvmStatic private external fun nativeInitialize(): Int
    /**
     * Every external below is bound to the library loaded in init, so if loading failed each call
     * throws UnsatisfiedLinkError; most wrappers below catch it and return an empty or failure
     * value.
     */
    @JvmStatic private external fun nativeTriggerCheck()
    @JvmStatic private external fun nativeGenerate(date: String, mode: Int, callback: GenerateCallback)
    @JvmStatic private external fun nativeQueryCards(startDate: String, endDate: String): String?
    @JvmStatic private external fun nativeQueryGeneratedDays(yearMonth: String): String?
    @JvmStatic private external fun nativeQueryTimeline(date: String): String?
    @JvmStatic private external fun nativeQueryTagCloud(): String?
    @JvmStatic private external fun nativeQueryTagDetails(tag: String, startDate: String, endDate: String): String?
    @JvmStatic private external fun nativeQueryWeeklySummary(
        startDate: String,
        endDate: String,
        locale: String,
        callback: WeeklySummaryCallback,
    )
    /**
     * addAttention always passes 0 for flags, so no caller can set other values.
     */
    @JvmStatic private external fun nativeAddAttention(
        sourceType: Int, sourceRefId: String, content: String, flags: Int,
    ): Int
    @JvmStatic private external fun nativeGetAttentionState(sourceType: Int, sourceRefId: String): String?
    @JvmStatic private external fun nativeUpdateAttention(id: Long, content: String): Int
    @JvmStatic private external fun nativeUpdateItem(summaryId: String, content: String): Int
    @JvmStatic private external fun nativeUnfocusBySource(sourceType: Int, sourceRefId: String): Int
    /**
     * queryActiveAttentions passes status 1; no other status is requested here.
     */
    @JvmStatic private external fun nativeQueryAttentions(status: Int): String?
    @JvmStatic private external fun nativeMaybeCleanup(): String?
    @JvmStatic private external fun nativeGetRetention(): String?
    @JvmStatic private external fun nativeSetRetention(policy: String): Int
    @JvmStatic private external fun nativeApplyRetentionCleanup(): Int

    // ---- Static init: load native lib + initialize ----

    init {
        // Runs on first access to the object, before any wrapper body. A failed load is only
        // logged, so the object still initializes and later native calls throw instead.
        try {
            System.loadLibrary("voiceinput-core")
        } catch (e: UnsatisfiedLinkError) {
            Logger.e(TAG, "Failed to load native library: ${e.message}")
        }
        // -1 marks an unresolved nativeInitialize so the rc check below logs it like a native
        // failure.
        val initRc = try {
            nativeInitialize()
        } catch (e: UnsatisfiedLinkError) {
            Logger.e(TAG, "nativeInitialize unavailable: ${e.message}")
            -1
        }
        // A nonzero rc is logged once and never retried; later calls go to native code regardless.
        if (initRc != 0) {
            Logger.e(TAG, "daily_review_initialize failed rc=$initRc")
        }
    }

    // ---- Generation trigger (non-blocking) ----

    private var lastTriggerTime = -1L

    /**
     * Asks the native layer to run its date check, at most once every 5 minutes.
     */
    fun triggerCheck() {
        // elapsedRealtime is monotonic, so changing the wall clock cannot shorten or extend the
        // throttle window.
        val now = SystemClock.elapsedRealtime()
        // -1 means never triggered, so the first call always passes. If the last run was at
        // 1,000,000 ms, a call at 1,250,000 is skipped (250,000 < 300,000) and one at 1,300,000
        // runs.
        if (lastTriggerTime < 0 || now - lastTriggerTime >= 300_000L) {
            // The timestamp is stored before the native call, so a call that throws still starts a
            // new five-minute window.
            lastTriggerTime = now
            try {
                nativeTriggerCheck()
            } catch (e: UnsatisfiedLinkError) {
                Logger.e(TAG, "triggerCheck native unavailable: ${e.message}")
            }
        }
    }

    // ---- Query cards ----

    fun queryCards(startDate: String, endDate: String): List<ReviewCard> {
        // The elvis return covers a null result from native code; the catch covers a missing
        // library. Both yield an empty list.
        val json = try {
            nativeQueryCards(startDate, endDate)
        } catch (e: UnsatisfiedLinkError) {
            Logger.e(TAG, "queryCards native unavailable: ${e.message}")
            return emptyList()
        } ?: return emptyList()
        return try {
            val obj: JSONObject = JSONObject(json)
            val cards: JSONArray? = obj.optJSONArray("cards")
            // A response without a "cards" array is treated as no cards rather than as an error.
            if (cards == null) return emptyList()
            (0 until cards.length()).mapNotNull { i ->
                val h = cards.optJSONObject(i) ?: return@mapNotNull null
                // A card without "items" is still returned, with an empty item list.
                val arr: JSONArray? = h.optJSONArray("items")
                val items: List<ReviewItem> = if (arr != null) {
                    (0 until arr.length()).mapNotNull { j ->
                        val s = arr.optJSONObject(j) ?: return@mapNotNull null
                        ReviewItem(
                            summaryId = s.optString("summaryId") ?: "",
                            content = s.optString("content") ?: "",
                            tagMain = s.optString("tagMain") ?: "",
                            tagSub = parseTags(s),
                            starred = s.optBoolean("starred"),
                        )
                    }
                } else emptyList()
                // Positional order is date, status, recordCount, summaryCount, items; optInt
                // yields 0 for missing or non-numeric fields.
                ReviewCard(
                    h.optString("date") ?: "",
                    h.optInt("status"),
                    h.optInt("recordCount"),
                    h.optInt("summaryCount"),
                    items,
                )
            }
        } catch (e: Exception) {
            // Malformed JSON discards the whole response, not just the bad card.
            Logger.e(TAG, "queryCards parse failed: ${e.message}")
            emptyList()
        }
    }

    /**
     * Returns the non-empty strings in the "days" array for the given yearMonth, in native order.
     */
    fun queryGeneratedDays(yearMonth: String): List<String> {
        val json = try {
            nativeQueryGeneratedDays(yearMonth)
        } catch (e: UnsatisfiedLinkError) {
            Logger.e(TAG, "queryGeneratedDays native unavailable: ${e.message}")
            return emptyList()
        } ?: return emptyList()
        return try {
            val obj = JSONObject(json)
            val arr: JSONArray? = obj.optJSONArray("days")
            if (arr == null) return emptyList()
            (0 until arr.length())
                .mapNotNull { arr.optString(it) }
                .filter { it.isNotEmpty() }
        } catch (e: Exception) {
            Logger.e(TAG, "queryGeneratedDays parse failed: ${e.message}")
            emptyList()
        }
    }

    // ---- Eligibility check ----

    fun isEligibleForReview(date: String): Boolean {
        // A null timeline, a missing library, a missing "entries" array or a parse error all count
        // as not eligible, so generation is never offered on bad data.
        val json = try {
            nativeQueryTimeline(date)
        } catch (e: UnsatisfiedLinkError) {
            Logger.e(TAG, "queryTimeline native unavailable: ${e.message}, degrade to not-eligible")
            return false
        } ?: run {
            Logger.e(TAG, "queryTimeline returned null date=$date, degrade to not-eligible")
            return false
        }
        return try {
            val obj = JSONObject(json)
            val entries = obj.optJSONArray("entries") ?: run {
                Logger.e(TAG, "queryTimeline missing entries date=$date, degrade to not-eligible")
                return false
            }
            var vc = 0
            var tc = 0
            for (i in 0 until entries.length()) {
                // Entries that are not JSON objects are skipped, not counted.
                val e = entries.optJSONObject(i) ?: continue
                // Only entries with sourceType 1 count, both for the record count and the
                // character total.
                if (e.optInt("sourceType") == 1) {
                    vc++
                    val text = e.optString("text") ?: ""
                    // Code points are counted, so a character outside the BMP, such as an emoji
                    // stored as a surrogate pair, adds 1, not 2.
                    tc += text.codePointCount(0, text.length)
                }
            }
            // More than five records and at least 100 code points are both required: 6 records
            // totalling 100 is eligible, 5 records totalling 500 is not.
            val eligible = vc > 5 && tc >= 100
            Logger.i(TAG, "eligibility date=$date records=$vc chars=$tc eligible=$eligible")
            eligible
        } catch (e: Exception) {
            Logger.e(TAG, "queryTimeline parse failed date=$date: ${e.message}, degrade to not-eligible")
            false
        }
    }

    // ---- Manual generation ----

    /**
     * Generate a daily review for the specified date; the result is delivered to [callback].
     */
    fun generate(date: String, callback: GenerateCallback) {
        // The start time and the caller's callback are wrapped together and handed to native code
        // with mode 1.
        val requestStartedAt = System.currentTimeMillis()
        val cleanupAwareCallback =
            LoggingGenerateCallback(date, requestStartedAt, callback)
        try {
            nativeGenerate(date, 1, cleanupAwareCallback)
        } catch (e: UnsatisfiedLinkError) {
            Logger.e(TAG, "generate native unavailable: ${e.message}")
            // The failure is posted through a new MainScope, so the callback runs later on the
            // main dispatcher rather than inside generate.
            MainScope().launch {
                callback.onResult(-1)
            }
        }
    }

    // ---- Attention JNI wrappers ----

    fun addAttention(sourceType: Int, sourceRefId: String, content: String): Int {
        // Returns the native result code unchanged, or -1 when the library is unavailable.
        return try {
            nativeAddAttention(sourceType, sourceRefId, content, 0)
        } catch (e: UnsatisfiedLinkError) {
            Logger.e(TAG, "addAttention native unavailable: ${e.message}")
            -1
        }
    }

    fun getAttentionState(sourceType: Int, sourceRefId: String): AttentionState {
        val json = try {
            nativeGetAttentionState(sourceType, sourceRefId)
        } catch (e: UnsatisfiedLinkError) {
            Logger.e(TAG, "getAttentionState native unavailable: ${e.message}")
            // The same all-false, zero, empty-content state is returned for a missing library, a
            // null response and a parse failure, so callers cannot tell these cases apart.
            return AttentionState(false, false, 0, 0, "")
        } ?: return AttentionState(false, false, 0, 0, "")
        return try {
            val obj = JSONObject(json)
            AttentionState(
                exists = obj.optBoolean("exists"),
                active = obj.optBoolean("active"),
                attentionId = obj.optLong("attentionId"),
                origin = obj.optInt("origin"),
                content = obj.optString("content"),
            )
        } catch (e: Exception) {
            Logger.e(TAG, "getAttentionState parse failed: ${e.message}")
            AttentionState(false, false, 0, 0, "")
        }
    }

    /**
     * Returns the native rc, or -1 when the native call cannot be resolved.
     */
    fun updateAttention(id: Long, content: String): Int {
        return try {
            nativeUpdateAttention(id, content)
        } catch (e: UnsatisfiedLinkError) {
            Logger.e(TAG, "updateAttention native unavailable: ${e.message}")
            -1
        }
    }

    /**
     * Returns the native rc, or -1 when the library is missing.
     */
    fun unfocusBySource(sourceType: Int, sourceRefId: String): Int {
        return try {
            nativeUnfocusBySource(sourceType, sourceRefId)
        } catch (e: UnsatisfiedLinkError) {
            Logger.e(TAG, "unfocusBySource native unavailable: ${e.message}")
            -1
        }
    }

    /**
     * Update daily review summary content; listeners are notified on success.
     */
    fun updateItem(summaryId: String, content: String): Int {
        val rc = try {
            nativeUpdateItem(summaryId, content)
        } catch (e: UnsatisfiedLinkError) {
            Logger.e(TAG, "updateItem native unavailable: ${e.message}")
            -1
        }
        // Listeners fire synchronously on the caller's thread, and only when native code reports
        // rc 0; -1 from a missing library notifies no one.
        if (rc == 0) {
            notifyDataChanged()
        }
        return rc
    }

    /**
     * Date key of an attention row: voice rows use the date prefix of their source reference
     * ("yyyy-MM-dd#..."), everything else falls back to the selection time.
     */
    @JvmStatic
    fun dateKeyOf(row: AttentionRow): String {
        // Only sourceType 1 rows try the reference prefix; every other type goes straight to the
        // selection time.
        if (row.sourceType == 1) {
            val sourceRefId = row.sourceRefId
            // The first '#' must sit at index 10, meaning exactly ten characters precede it as in
            // a yyyy-MM-dd prefix; a ref with no '#' gives -1 and falls through.
            if (sourceRefId.indexOf('#') == 10) {
                // If normalizeDateKey returns null for the prefix, the selection time is used
                // instead.
                DateKeyUtils.normalizeDateKey(sourceRefId.substring(0, 10))?.let { return it }
            }
        }
        // The fallback formats selectedAtMs in DateKeyUtils.gmt8Zone, so the day boundary follows
        // that zone, not the device zone.
        val calendar = Calendar.getInstance(DateKeyUtils.gmt8Zone)
        calendar.timeInMillis = row.selectedAtMs
        return DateKeyUtils.formatCalendar(calendar, "yyyy-MM-dd")
    }

    fun queryActiveAttentions(): List<AttentionRow> {
        val json = try {
            // Rows come back in native order; elements that are not objects are dropped.
            nativeQueryAttentions(1)
        } catch (e: UnsatisfiedLinkError) {
            Logger.e(TAG, "queryActiveAttentions native unavailable: ${e.message}")
            return emptyList()
        } ?: return emptyList()
        return try {
            val obj = JSONObject(json)
            val arr: JSONArray? = obj.optJSONArray("attentions")
            if (arr == null) return emptyList()
            (0 until arr.length()).mapNotNull { i ->
                val a = arr.optJSONObject(i) ?: return@mapNotNull null
                AttentionRow(
                    id = a.optLong("id"),
                    sourceType = a.optInt("sourceType"),
                    sourceRefId = a.optString("sourceRefId") ?: "",
                    content = a.optString("content") ?: "",
                    selectedAtMs = a.optLong("selectedAtMs"),
                    tagMain = a.optString("tagMain") ?: "",
                    tagSub = parseTags(a),
                )
            }
        } catch (e: Exception) {
            Logger.e(TAG, "queryActiveAttentions parse failed: ${e.message}")
            emptyList()
        }
    }

    // ---- Data change notifications (not persisted) ----

    /** Registered data change listeners; guarded by synchronizing on the list. */
    val listeners = ArrayList<VoidCallback>()

    // ---- Retention cleanup ----

    /**
     * Runs the native retention cleanup and returns the number of deleted entries.
     */
    fun applyRetentionCleanup(): Int = nativeApplyRetentionCleanup()

    /**
     * Runs the retention cleanup on the IO dispatcher, then passes the deleted count
     * (-1 if the cleanup failed) to [handler] on the main dispatcher.
     */
    fun drainCleanupOnIo(scope: LifecycleCoroutineScope, handler: ValueCallback2) {
        // The native cleanup runs on the IO dispatcher so the caller's thread is not blocked.
        scope.launch(Dispatchers.IO) {
            // Stays -1 if the cleanup throws, so the handler receives -1 for any failure.
            var deleted = -1
            try {
                deleted = applyRetentionCleanup()
                // Bumps revisionFlow when rows were actually deleted, before the handler is
                // called.
                onCleanupDeleted(deleted)
            } catch (e: CancellationException) {
                // Rethrowing lets the coroutine cancel, so the handler is not invoked after
                // cancellation.
                throw e
            } catch (e: UnsatisfiedLinkError) {
                Logger.e(TAG, "drainCleanup native unavailable: ${e.message}")
            } catch (e: Exception) {
                Logger.e(TAG, "drainCleanup failed: ${e.message}")
            }
            // Logged for success and failure alike; the deleted count distinguishes them.
            Logger.i(TAG, "drainCleanup done: deleted=$deleted")
            // Deliver the result on the main thread.
            withContext(Dispatchers.Main) { handler.invoke(deleted) }
        }
    }

    /**
     * Periodic retention maintenance (best-effort). Cancellation is rethrown; other failures are logged.
     */
    fun maybeCleanup() {
        // Unlike drainCleanupOnIo this runs on the caller's thread and reports nothing back; only
        // revisionFlow reflects deletions.
        try {
            val json = nativeMaybeCleanup()
            if (json == null) {
                Logger.e(TAG, "maybeCleanup returned null")
                return
            }
            val result = JSONObject(json)
            // getInt and getJSONObject throw when "rc", "step" or "deleted" is missing, which
            // lands in the Exception branch and skips the revision bump.
            val rc = result.getInt("rc")
            val deleted = result.getJSONObject("step").getInt("deleted")
            // Runs before the rc check, so entries deleted during a run that later fails still
            // bump the revision.
            onCleanupDeleted(deleted)
            if (rc != 0) {
                Logger.e(TAG, "maybeCleanup failed rc=$rc deleted=$deleted")
            }
        } catch (e: CancellationException) {
            // Transparent: maybeCleanup is best-effort, but it must never swallow cancellation.
            throw e
        } catch (e: UnsatisfiedLinkError) {
            Logger.e(TAG, "maybeCleanup native unavailable: ${e.message}")
        } catch (e: Exception) {
            Logger.e(TAG, "maybeCleanup failed to read cleanup result: ${e.message}")
        }
    }

    /** Bump the revision counter only when retention cleanup actually deleted entries. */
    private fun onCleanupDeleted(deleted: Int) {
        // Zero or -1 leaves the revision untouched, so collectors only refresh after real
        // deletions.
        if (deleted > 0) {
            // update retries atomically, so concurrent cleanups on different threads each add
            // exactly one.
            revisionFlow.update { it + 1 }
            Logger.i(TAG, "retention cleanup revision=${revisionFlow.value} deleted=$deleted")
        }
    }

    /**
     * Falls back to "manual" for a null response, a missing "policy" key or malformed JSON.
     */
    fun getRetention(): String {
        return try {
            nativeGetRetention()?.let { JSONObject(it).optString("policy", "manual") } ?: "manual"
        } catch (e: Exception) {
            Logger.e(TAG, "getRetention failed: ${e.message}")
            "manual"
        }
    }

    /**
     * The policy string goes to native code unchecked; true means native rc 0.
     */
    fun setRetention(policy: String): Boolean {
        return try {
            nativeSetRetention(policy) == 0
        } catch (e: Exception) {
            Logger.e(TAG, "setRetention failed: ${e.message}")
            false
        }
    }

    /**
     * Data revision counter: +1 each time retention cleanup deletes entries.
     */
    private val revisionFlow = MutableStateFlow<Long>(0)

    /** Read-only revision flow. */
    val revisionFlowReadOnly: StateFlow<Long> = revisionFlow.asStateFlow()

    /** Supported retention policy values. */
    private val retentionPolicies = listOf("1d", "7d", "15d", "30d", "manual", "none")

    /**
     * Notify registered listeners that review data changed (non-persistent change broadcast).
     */
    fun notifyDataChanged() {
        // Copies the list under its lock and calls listeners outside it, so a listener may
        // register or unregister itself without blocking other threads or breaking the iteration.
        val listenerSnapshot = synchronized(listeners) { listeners.toList() }
        if (listenerSnapshot.isNotEmpty()) {
            Logger.i(TAG, "notifyDataChanged: listeners=${listenerSnapshot.size}")
            for (listener in listenerSnapshot) {
                // Listeners run in registration order on whatever thread called notifyDataChanged.
                listener.onDone()
            }
        }
    }

    // ---- Static utility methods ----

    private fun parseTags(obj: JSONObject): List<String> {
        // Shared by card, attention and tag detail parsing; reads "tagSub" and drops empty
        // strings, so a missing array and an array of blanks both give an empty list.
        val arr: JSONArray? = obj.optJSONArray("tagSub")
        if (arr == null) return emptyList()
        val list = (0 until arr.length()).mapNotNull { arr.optString(it) }
        return list.filter { it.isNotEmpty() }
    }

    /**
     * Query tag cloud data across all dates.
     */
    fun queryTagCloud(): List<TagCount> {
        // Null, a missing library or a missing "tags" array give an empty list.
        val json = try {
            nativeQueryTagCloud()
        } catch (e: UnsatisfiedLinkError) {
            Logger.e(TAG, "queryTagCloud native unavailable: ${e.message}")
            return emptyList()
        } ?: return emptyList()
        return try {
            val obj = JSONObject(json)
            val arr = obj.optJSONArray("tags") ?: return emptyList()
            (0 until arr.length()).mapNotNull { i ->
                val h = arr.optJSONObject(i) ?: return@mapNotNull null
                val tag = h.optString("tag") ?: ""
                // Rows with an empty tag are dropped; a missing count becomes 0.
                if (tag.isEmpty()) return@mapNotNull null
                TagCount(tag = tag, count = h.optInt("count"))
            }
        } catch (e: Exception) {
            Logger.e(TAG, "queryTagCloud parse failed: ${e.message}")
            emptyList()
        }
    }

    /**
     * Query detail entries under the specified tag, from 2000-01-01 through today.
     */
    fun queryTagDetails(tag: String): List<TagDetailGroup> {
        // The upper bound is today's key, so detail entries dated after today are not requested.
        val today: String = DateKeyUtils.todayKey()
        val json = try {
            nativeQueryTagDetails(tag, "2000-01-01", today)
        } catch (e: UnsatisfiedLinkError) {
            Logger.e(TAG, "queryTagDetails native unavailable: ${e.message}")
            return emptyList()
        } ?: return emptyList()
        return try {
            val obj = JSONObject(json)
            val groupsArr = obj.optJSONArray("groups") ?: return emptyList()
            (0 until groupsArr.length()).mapNotNull { i ->
                val g = groupsArr.optJSONObject(i) ?: return@mapNotNull null
                // A group without "items" is kept with an empty list, so its date still appears.
                val itemsArr = g.optJSONArray("items")
                val items = if (itemsArr != null) {
                    (0 until itemsArr.length()).mapNotNull { j ->
                        val h = itemsArr.optJSONObject(j) ?: return@mapNotNull null
                        TagDetailItem(
                            summaryId = h.optString("summaryId") ?: "",
                            content = h.optString("content") ?: "",
                            support = h.optString("support") ?: "",
                            tagMain = h.optString("tagMain") ?: "",
                            tagSub = parseTags(h),
                            starred = h.optBoolean("starred"),
                            edited = h.optBoolean("edited"),
                        )
                    }
                } else emptyList()
                // Groups keep native order; each carries its date string and parsed items.
                TagDetailGroup(
                    date = g.optString("date") ?: "",
                    items = items,
                )
            }
        } catch (e: Exception) {
            Logger.e(TAG, "queryTagDetails parse failed: ${e.message}")
            emptyList()
        }
    }

    /**
     * Generate a weekly summary for the specified date range; the result is delivered to [callback].
     */
    fun queryWeeklySummary(
        startDate: String,
        endDate: String,
        appLanguage: String,
        callback: ResultCallback,
    ) {
        // The start time goes to ReviewCallbacks with the caller's callback.
        val t0 = System.currentTimeMillis()
        // Only the five listed app languages map to a locale tag; any other value, such as "fr",
        // sends an empty locale.
        val locale = when (appLanguage) {
            "zh_CN" -> "zh"
            "zh_TW" -> "zh-TW"
            "en" -> "en"
            "ja" -> "ja"
            "ko" -> "ko"
            else -> ""
        }
        try {
            nativeQueryWeeklySummary(startDate, endDate, locale, ReviewCallbacks(t0, callback))
        } catch (e: UnsatisfiedLinkError) {
            Logger.e(TAG, "queryWeeklySummary native unavailable: ${e.message}")
            // Deliver the failure asynchronously, like the native path.
            MainScope().launch {
                // The failure reaches the callback as request id -1 with a null summary, posted
                // through a new MainScope.
                callback.invoke(-1, null)
            }
        }
    }
}
