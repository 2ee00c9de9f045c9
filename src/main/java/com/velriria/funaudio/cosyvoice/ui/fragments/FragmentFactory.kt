/*
 * Creates fragments with their argument bundles and pages through records from a fetch function
 * supplied by the caller. loadRecordPage advances an offset by each batch's size, checks for
 * cancellation between steps, and returns a RecordPage. Each new* method builds a fresh fragment
 * and stores its parameters under fixed keys with bundleOf.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import androidx.core.os.bundleOf
import com.velriria.funaudio.cosyvoice.equity.EquityCallbackRouter
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

object FragmentFactory {
    // 按页拉取并按 id 去重；boundary 非空时一直拉到整页且末条不早于 boundary 为止，再按 boundary 过滤
    suspend fun <T> loadRecordPage(
        boundary: Long?,
        batchSize: Int,
        idOf: EquityCallbackRouter,
        createdAtSelector: EquityCallbackRouter,
        fetchBatch: suspend (offset: Int, limit: Int) -> List<T>
    ): RecordPage<T> {
        // Throws IllegalArgumentException before any fetch if batchSize is 0, negative or above
        // 500.
        require(batchSize in 1..500) { "pageSize must be in 1..500" }

        val combined = ArrayList<T>()
        val seenIds = HashSet<Any?>()
        var offset = 0

        // Cancellation checks before the fetch, after it, before returning and before the next
        // fetch mean a cancelled coroutine stops with CancellationException instead of returning a
        // partial page.
        coroutineContext.ensureActive()
        var batch = fetchBatch(offset, batchSize)
        while (true) {
            coroutineContext.ensureActive()
            for (item in batch) {
                // idOf gives the dedupe key; an id already seen in any earlier batch is dropped,
                // so combined keeps first occurrences in fetch order.
                if (seenIds.add(idOf(item))) {
                    combined.add(item)
                }
            }
            // Offset advances by the rows actually returned, counting duplicates, so the next
            // fetch starts right after this batch.
            offset += batch.size
            // A batch shorter than batchSize means the source is exhausted; an empty batch counts
            // as short, which keeps batch.last() below from running on an empty list.
            val allLoaded = batch.size < batchSize
            // Example with batchSize 20 and boundary 1000: a full batch whose last createdAt is
            // 900 ends the loop, and one whose last is 1200 triggers another fetch;
            // createdAtSelector must return a Number or the cast throws.
            val done = allLoaded || boundary == null ||
                (createdAtSelector(batch.last()) as Number).toLong() < boundary
            coroutineContext.ensureActive()

            if (done) {
                if (boundary == null) {
                    return RecordPage<T>(combined, allLoaded)
                }

                // Keeps only items created at or after boundary, preserving order.
                val visible = ArrayList<T>()
                for (item in combined) {
                    if ((createdAtSelector(item) as Number).toLong() >= boundary) {
                        visible.add(item)
                    }
                }

                // When no item reaches boundary, the whole unfiltered list is returned instead of
                // an empty page.
                if (visible.isEmpty()) {
                    return RecordPage<T>(combined, allLoaded)
                }

                // isAllLoaded stays true only if the source was exhausted and nothing was filtered
                // out, e.g. 25 combined and 22 visible gives false.
                return RecordPage<T>(visible, allLoaded && visible.size == combined.size)
            }

            coroutineContext.ensureActive()
            batch = fetchBatch(offset, batchSize)
        }
    }

    fun newConfirmDialog(
        title: String?,
        message: String?,
        confirmText: String?,
        cancelText: String?,
        requestKey: String,
        style: String? = "normal",
        showClose: Boolean = true,
        dismissOnOutsideOrBack: Boolean = true,
        isConfirmEnabled: Boolean = true
    ): ConfirmDialogFragment {
        // Null texts are stored as null entries; the defaults are style "normal", close shown,
        // dismiss on back or outside, confirm enabled.
        val frag = ConfirmDialogFragment()
        frag.setArguments(
            bundleOf(
                "arg_title" to title,
                "arg_message" to message,
                "arg_confirm_text" to confirmText,
                "arg_cancel_text" to cancelText,
                "arg_request_key" to requestKey,
                "arg_style" to style,
                "arg_show_close" to showClose,
                "arg_dismiss_on_back_or_outside" to dismissOnOutsideOrBack,
                "arg_confirm_enabled" to isConfirmEnabled
            )
        )
        return frag
    }

    fun newJapaneseLayoutPicker(
        modeAdd: Boolean = false,
        current: String? = "kana"
    ): JapaneseLayoutPickerBottomSheet {
        // The current layout goes under the key "layout", unlike the arg_ prefix used by the other
        // keys.
        val sheet = JapaneseLayoutPickerBottomSheet()
        sheet.setArguments(
            bundleOf(
                "arg_mode_add" to modeAdd,
                "layout" to current
            )
        )
        return sheet
    }

    fun newTraditionalChineseSchemaPicker(
        modeAdd: Boolean = false,
        current: String? = "cangjie"
    ): TraditionalChineseSchemaPickerBottomSheet {
        // The selected schema defaults to "cangjie" when no value is given.
        val sheet = TraditionalChineseSchemaPickerBottomSheet()
        sheet.setArguments(
            bundleOf(
                "arg_mode_add" to modeAdd,
                "arg_selected_schema" to current
            )
        )
        return sheet
    }
}
