package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

/**
 * Runs once the marker list is laid out with the locked marker at its top: slides the sheet down
 * so that its header and that marker's row stay in view, and tells the detail that the sheet is
 * locked, and on which marker.
 */
class LayoutChangeListener(
    private val sheet: SelreTraMarkerSheetFragment,
    private val list: FixedHeightRecyclerView,
    private val index: Int,
    private val density: Float,
) : Runnable {
    override fun run() {
        if (!sheet.lockedMode) return
        val row = list.layoutManager?.findViewByPosition(index) ?: return
        // The row's 8dp gap below it stays in view too.
        val visible = list.top + row.bottom + (8 * density).toInt()
        sheet.lockedTranslation = (sheet.peekHeight - visible).coerceAtLeast(0).toFloat()
        sheet.setSlideOffset(sheet.lockedSlideOffset)
        sheet.lockStateListener?.invoke()
        sheet.lockListener?.invoke(sheet.selectedAnnotation)
    }
}
