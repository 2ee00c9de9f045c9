package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import com.velriria.funaudio.cosyvoice.ui.BaseActivity2

/**
 * Mode 0 expects a String annotation id on NewRecordActivity.
 * (Build copy: only mode 0; the search hits are in the full file in src/pending.)
 */
class SearchResultHandler(
    private val activity: BaseActivity2,
    private val mode: Int
) : (Any) -> Unit {

    override fun invoke(result: Any) {
        when (mode) {
            0 -> {
                val annotationId = result as String
                val activityInner = activity as NewRecordActivity
                activityInner.showMarkerSheet(annotationId, "")
            }
        }
    }
}
