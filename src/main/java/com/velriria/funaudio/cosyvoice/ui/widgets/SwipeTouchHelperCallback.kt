/*
 * Adapts ItemTouchHelper to four plain callbacks. Movement flags and each move are checked against
 * the range the first callback returns at that moment. Each move is reported before the adapter is
 * told, and the helper's selection and clear-up events become drag start and drag end.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import callbacks.BiCallback
import callbacks.ActionCallback

/**
 * Drag-to-reorder for a list: rows in the range [draggableRange] gives move up and down, and only
 * within it; [onMove] gets each step's (from, to) adapter positions, [onDragStart] and
 * [onDragEnd] bracket a drag. A drag starts from a row's handle ([attachedHelper]'s startDrag),
 * not by long press.
 */
class SwipeTouchHelperCallback(
    private val draggableRange: ActionCallback,
    private val onMove: BiCallback,
    private val onDragStart: ActionCallback,
    private val onDragEnd: ActionCallback,
) : ItemTouchHelper.Callback() {

    var attachedHelper: ItemTouchHelper? = null

    /**
     * attachedHelper stays null until this runs.
     */
    fun attachToRecyclerView(recyclerView: RecyclerView) {
        val helper = ItemTouchHelper(this)
        helper.attachToRecyclerView(recyclerView)
        attachedHelper = helper
    }

    /**
     * The callback's result must be an IntRange, and it is read anew on each check, so the range
     * may change between drags.
     */
    private fun draggable(position: Int) = position in (draggableRange() as IntRange)

    /**
     * Swipe flags are 0, so rows never swipe and onSwiped is not reached; rows outside the range
     * get no flags at all.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        if (draggable(viewHolder.bindingAdapterPosition)) makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) else 0

    override fun isLongPressDragEnabled() = false

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        val from = viewHolder.bindingAdapterPosition
        val to = target.bindingAdapterPosition
        // Both ends must lie in the range: with range 1..4, dragging row 2 over row 5 is refused
        // and the row stays in place.
        if (!draggable(from) || !draggable(to)) return false
        onMove(from, to)
        // The data moves through onMove first, then the adapter is told, so a rebind after the
        // move reads the new order.
        recyclerView.adapter?.notifyItemMoved(from, to)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        // Only the drag state counts here; the idle state at a drag's end also arrives and is
        // ignored, and clearView reports the end instead.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) onDragStart()
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        onDragEnd()
    }
}
