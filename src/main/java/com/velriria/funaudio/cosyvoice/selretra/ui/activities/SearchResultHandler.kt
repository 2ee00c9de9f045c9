/*
 * Callback whose mode sets how the result is read. Mode 0 treats it as an annotation id and opens
 * that marker sheet on NewRecordActivity with an empty prefill. Any other mode treats it as a
 * SearchResult: it picks a primary hit type by fixed priority and maps that to an initial detail
 * tab. It then hides the keyboard and starts the detail screen with page source "global_search".
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import app.compat2.SelreTraIntents
import com.velriria.funaudio.cosyvoice.selretra.models.PrimaryHitType
import selretra.data.SearchResult
import com.velriria.funaudio.cosyvoice.ui.BaseActivity

class SearchResultHandler(
    private val activity: BaseActivity,
    private val mode: Int
) : (Any) -> Unit {

    override fun invoke(result: Any) {
        when (mode) {
            0 -> {
                val annotationId = result as String
                val activityInner = activity as NewRecordActivity
                activityInner.showMarkerSheet(annotationId, "")
            }
            else -> {
                val searchResult = result as SearchResult
                val activityInner = activity as SearchActivity
                // The first true flag wins; e.g. a result with both transcript and annotation hits
                // counts as ANNOTATION. No flag set gives TITLE_ONLY.
                val hitType = when {
                    searchResult.hasAnnotationHit -> PrimaryHitType.ANNOTATION
                    searchResult.hasManualTodoHit -> PrimaryHitType.MANUAL_TODO
                    searchResult.hasAiSummaryHit -> PrimaryHitType.AI_SUMMARY
                    searchResult.hasTranscriptHit -> PrimaryHitType.TRANSCRIPT
                    searchResult.hasAiTodoHit -> PrimaryHitType.AI_TODO
                    else -> PrimaryHitType.TITLE_ONLY
                }
                // 按命中类型的序号选择详情页的初始标签页
                val tabIndex = when (hitType.ordinal) {
                    1, 4 -> 2
                    2 -> 1
                    else -> 0
                }
                // The keyboard is hidden before the detail screen starts, so it does not stay up
                // over the new screen.
                activityInner.hideKeyboard()
                activityInner.startActivity(
                    SelreTraIntents.createDetailIntent(
                        context = activityInner,
                        recordId = searchResult.meetingId,
                        title = searchResult.title,
                        initialTab = tabIndex,
                        pageSource = "global_search"
                    )
                )
            }
        }
    }
}
