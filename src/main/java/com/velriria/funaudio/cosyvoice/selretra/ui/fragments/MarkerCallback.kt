/*
 * One function object serves two callers, chosen by kind. Kind 0 handles a marker tap: it notifies
 * the sheet, then locks the sheet onto that annotation's row. Any other kind tracks text-selection
 * menu actions from the original-text tab and confirms paragraph copies. Locking sets many sheet
 * fields, then posts a LayoutChangeListener that carries the row index and screen density.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.view.View
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.selretra.models.SelreTraAnnotation
import com.velriria.funaudio.cosyvoice.selretra.ui.widgets.SelreTraTextSelectionSupport
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils

/**
 * Kind 0 expects an annotation with an SelreTraMarkerSheetFragment target; any other kind expects
 * a menu action with the original tab's OriginalTextAdapter target (its copy menu's feedback).
 */
class MarkerCallback(
    private val kind: Int,
    private val target: Any,
) : (Any?) -> Unit {
    /**
     * COPY and SELECT_ALL are only tracked, while COPY_PARAGRAPH also shows a success toast before
     * tracking.
     */
    private fun logAction(action: SelreTraTextSelectionSupport.MenuAction) {
        // The fragment is used only as the toast's context; a target that is not an
        // OriginalTextAdapter throws here.
        val fragment = (target as OriginalTextAdapter).fragment
        when (action) {
            SelreTraTextSelectionSupport.MenuAction.COPY -> {
                SelreTraOriginalFragment.trackCopy("copy")
            }

            SelreTraTextSelectionSupport.MenuAction.SELECT_ALL -> {
                SelreTraOriginalFragment.trackCopy("select_all")
            }

            SelreTraTextSelectionSupport.MenuAction.COPY_PARAGRAPH -> {
                ToastUtils.showResourceText(
                    fragment.requireContext(),
                    R.string.easy_memo_copy_paragraph_success,
                    style = ToastUtils.Style.SUCCESS
                )
                SelreTraOriginalFragment.trackCopy("copy_paragraph")
            }
        }
    }

    override fun invoke(o: Any?) {
        when (kind) {
            0 -> {
                val ann = o as SelreTraAnnotation
                Stat.track("click", 110, mapOf("position" to "easy_note_detail_marker_locate"))
                val fragment = target as SelreTraMarkerSheetFragment
                // The sheet's own click callback runs first, even when the annotation is not found
                // below.
                fragment.onAnnotationClick?.invoke(ann)
                // Rows are matched by annotationId rather than identity; -1 when absent skips
                // locking entirely.
                val index = fragment.annotations.indexOfFirst { it.annotationId == ann.annotationId }
                if (index >= 0 && fragment.markerList != null) {
                    val list = fragment.markerList!!
                    // The current list and sheet heights are captured before locking, and a null
                    // sheet records a peek height of 0.
                    fragment.expandedHeight = list.height
                    fragment.peekHeight = if (fragment.sheetView != null) fragment.sheetView!!.height else 0
                    fragment.lockedSlideOffset = 0f
                    fragment.lockedMode = true
                    fragment.selectedAnnotation = ann
                    // Density is read now and handed to the posted listener.
                    val density = fragment.resources.displayMetrics.density
                    Logger.i("SelreTraMarkerSheet", "enterLockedMode: annotationId=" + ann.annotationId)
                    if (fragment.layoutManager != null) {
                        fragment.layoutManager!!.scrollEnabled = false
                    }
                    if (fragment.layoutManager != null) {
                        // Offset 0 places the selected row at the top of the list.
                        fragment.layoutManager!!.scrollToPositionWithOffset(index, 0)
                    }
                    if (fragment.scrimView != null) {
                        fragment.scrimView!!.setVisibility(View.GONE)
                    }
                    if (fragment.dragInterceptor != null) {
                        fragment.dragInterceptor!!.intercepting = true
                    }
                    if (fragment.sheetView != null) {
                        fragment.sheetView!!.setMinimumHeight(0)
                    }
                    // Posting defers the rest of the lock to a later main-thread message, after
                    // the scroll above has been requested.
                    list.post(LayoutChangeListener(fragment, list, index, density))
                }
            }

            else -> logAction(o as SelreTraTextSelectionSupport.MenuAction)
        }
    }
}
