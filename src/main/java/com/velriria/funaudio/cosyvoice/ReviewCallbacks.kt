/*
 * Serves two unrelated asynchronous callbacks from one class. The constructor used decides whether
 * owner is a VoiceCoordinator, for recording recovery through onPrepared, or a ResultCallback, for
 * the weekly summary through onResult. Each override casts owner to the type it needs, so only the
 * matching override may be called on an instance. onPrepared accepts a recovery result only while
 * its generation is the session's current one. onResult parses the summary JSON, logs the cost and
 * hands the result to the caller on the main scope.
 */
package com.velriria.funaudio.cosyvoice

import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.fragments.ResultCallback
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class ReviewCallbacks : DailyReviewApi.WeeklySummaryCallback, VoiceInputManager.RecordingRecoveryCallback {
    /**
     * For recovery this is the session generation. onResult subtracts it from the current time, so
     * there it acts as a start time in milliseconds.
     */
    val generation: Long
    val owner: Any

    constructor(generation: Long, owner: ResultCallback) {
        this.generation = generation
        this.owner = owner
    }

    constructor(owner: VoiceCoordinator, generation: Long) {
        this.owner = owner
        this.generation = generation
    }

    override fun onPrepared(taskId: String?, rc: Int) {
        val coordinator = owner as VoiceCoordinator
        val state = coordinator.sessionState
        val current = state.generation
        // A result from an older recording session is dropped without touching the current state.
        if (generation != current) {
            Logger.w(
                "VoiceCoordinator",
                "drop stale recovery taskId=$taskId generation=$generation"
            )
            return
        }
        val hint = if (rc == 0) taskId else null
        // The result only applies while the session is still PREPARING; in any other phase it is
        // ignored.
        if (current != generation || state.phase != VoiceHideRecovery.Phase.PREPARING) return
        // The taskId counts as a hint only when rc is 0 and it is non-empty. Any other outcome
        // resets the recovery state.
        if (rc == 0 && !hint.isNullOrEmpty()) {
            state.lastHint = hint
            state.phase = VoiceHideRecovery.Phase.PENDING
            Logger.i(
                "VoiceCoordinator",
                "voice recovery: from=preparing to=pending reason=audio_ready taskId=$taskId"
            )
            coordinator.panel.reset()
        } else {
            state.reset()
        }
    }

    override fun onResult(rc: Int, json: String?) {
        // summary is null when rc is nonzero, json is null or parsing throws.
        val summary = if (rc == 0 && json != null) {
            try {
                val root = JSONObject(json)
                val total = root.optJSONObject("total")
                val daily = ArrayList<WeeklyDailyPoint>()
                val dailyArray = root.optJSONArray("daily")
                if (dailyArray != null) {
                    for (index in 0 until dailyArray.length()) {
                        // Entries that are not objects are skipped; fields that are absent default
                        // to an empty string or 0.
                        val item = dailyArray.optJSONObject(index) ?: continue
                        daily.add(WeeklyDailyPoint(item.optString("date"), item.optInt("wordCount")))
                    }
                }
                val tags = ArrayList<TagCount>()
                val tagArray = root.optJSONArray("topTags")
                if (tagArray != null) {
                    for (index in 0 until tagArray.length()) {
                        val item = tagArray.optJSONObject(index) ?: continue
                        val tag = item.optString("tag")
                        // Tags with an empty name are dropped, while their counts may be 0.
                        if (tag.isNotEmpty()) {
                            tags.add(TagCount(tag, item.optInt("count")))
                        }
                    }
                }
                val funSummary = root.optJSONObject("funSummary")
                // A missing funSummary object gives a summary whose four fields are all empty
                // strings, not a null.
                val funSummaryInfo = WeeklyFunSummary(
                    funSummary?.optString("templateId") ?: "",
                    funSummary?.optString("title") ?: "",
                    funSummary?.optString("subtitle") ?: "",
                    funSummary?.optString("imageUrl") ?: ""
                )
                WeeklySummary(
                    root.optString("startDate"),
                    root.optString("endDate"),
                    total?.optInt("wordCount") ?: 0,
                    root.optInt("recordCount"),
                    root.optInt("starredCount"),
                    daily,
                    tags,
                    root.optBoolean("eligible"),
                    funSummaryInfo
                )
            } catch (e: Exception) {
                Logger.e("DailyReviewApi", "parseWeeklySummary failed: ${e.message}")
                null
            }
        } else null
        // For example, if generation is 1000 and now is 1350, the log shows cost=350ms.
        val elapsed = System.currentTimeMillis() - generation
        if (rc == 0) {
            Logger.i("DailyReviewApi", "queryWeeklySummary done rc=$rc cost=${elapsed}ms hasJson=${json != null}")
        } else {
            Logger.e("DailyReviewApi", "queryWeeklySummary failed rc=$rc cost=${elapsed}ms")
        }

        val callback = owner as ResultCallback
        // The callback always runs, even with a null summary, so the caller still receives rc.
        MainScope().launch { callback.invoke(rc, summary) }
    }
}
