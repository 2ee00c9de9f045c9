/*
 * toString prints both fields under the name Item, not RecordTodoItem.
 */
package com.velriria.funaudio.cosyvoice.selretra

internal data class RecordTodoItem(val todoType: Int, val name: String) {
    override fun toString(): String = "Item(todoType=$todoType, name=$name)"
}
