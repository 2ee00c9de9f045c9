package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import com.velriria.funaudio.cosyvoice.ui.widgets.SwipeRevealLayout
import java.lang.ref.WeakReference
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import selretra.data.MeetingDetail

class TodoSwipeCallback(
    private val fragment: SelreTraTodoFragment,
    private val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(o: Any?) {
        when (kind) {
            0 -> {
                val ready = o as Boolean
                fragment.loaded = ready
                fragment.updateViewState()
                if (ready) fragment.lifecycleScope.launch {
                    fragment.refreshFocusedTodos()
                }
            }

            1 -> {
                val detail = o as MeetingDetail?
                fragment.draft = detail!!
                if (fragment.focusedTodoId == null && !fragment.dirty) {
                    // A local draft also blocks the overwrite, for example the empty row just
                    // added by the add button.
                    if (fragment.todos.isNotEmpty() && fragment.todos.any { it.isDraft }) {
                        fragment.refreshDetailState()
                    } else {
                        fragment.todos.clear()
                        fragment.todos.addAll(detail.todos.map { todo ->
                            TodoItem(
                                todo.todoId,
                                todo.name,
                                todo.status,
                                todo.todoType,
                                todo.translatedName,
                                false,
                                todo.createdAtMs,
                                todo.completedAtMs,
                                todo.updatedAtMs
                            )
                        })
                        fragment.dirty = false
                        if (fragment.todoAdapter != null) {
                            // The whole-list notification is used because the contents were
                            // replaced outright.
                            fragment.todoAdapter!!.notifyDataSetChanged()
                        }
                        fragment.updateViewState()
                        fragment.refreshDetailState()
                    }
                } else {
                    fragment.refreshDetailState()
                }
            }

            2 -> {
                val m = o as SwipeRevealLayout
                if (fragment.tipRef != null) {
                    val tip = fragment.tipRef!!.get()
                    // Any other tracked open row is closed; the row now opening is left alone.
                    if (tip != null && tip !== m) SwipeRevealLayout.closeIfOpen(tip)
                }
            }

            else -> {
                val m = o as SwipeRevealLayout
                // Opening a row closes the previously tracked one and tracks this one instead;
                // closing the tracked row clears the reference. Because the reference is weak, a
                // detached row can still be garbage-collected.
                if (m.isOpen) {
                    if (fragment.tipRef != null) {
                        val existingTip = fragment.tipRef!!.get()
                        if (existingTip != null && existingTip !== m) SwipeRevealLayout.closeIfOpen(existingTip)
                    }
                    fragment.tipRef = WeakReference(m)
                } else if (fragment.tipRef != null && fragment.tipRef!!.get() === m) {
                    fragment.tipRef = null
                }
            }
        }
    }
}
