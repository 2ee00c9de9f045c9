package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.view.View
import com.velriria.funaudio.cosyvoice.Stat
import java.util.UUID

class TodoClickListener(
    private val fragment: SelreTraTodoFragment,
    private val kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                fragment.focusedTodoId = null
                fragment.selectedTodoId = null
                if (fragment.todoList != null) {
                    val focused = fragment.todoList!!.findFocus()
                    if (focused != null) focused.clearFocus()
                }
                fragment.hideKeyboard()
                fragment.removeBlankTodos()
                fragment.submitNow(null)
            }

            else -> if (!fragment.readOnly) {
                fragment.dismissTip()
                Stat.track(
                    "click",
                    110,
                    mapOf("position" to "easy_note_detail_todo_add")
                )
                val now = System.currentTimeMillis()
                // The millisecond time plus a random UUID keeps ids distinct even for two taps in
                // the same millisecond.
                val uuid = "local_" + now + "_" + UUID.randomUUID()
                val maxCreatedAt = fragment.todos.maxOfOrNull { it.createdAtMs } ?: 0L
                // createdAt stays strictly greater than every existing createdAtMs; for example,
                // now 1000 with a newest 1000 gives 1001. An empty list uses now.
                val createdAt = maxOf(now, maxCreatedAt + 1)
                fragment.todos.add(TodoItem(uuid, "", 1, 1, "", true, createdAt, updatedAtMs = now))
                fragment.focusedTodoId = uuid
                fragment.selectedTodoId = uuid
                if (fragment.todoAdapter != null) {
                    fragment.todoAdapter!!.notifyItemInserted(fragment.todos.size - 1)
                }
                fragment.updateListVisibility()
                fragment.updateFooterVisibility()
                fragment.refreshDetailState()
                fragment.scrollToTodoId(uuid)
            }
        }
    }
}
