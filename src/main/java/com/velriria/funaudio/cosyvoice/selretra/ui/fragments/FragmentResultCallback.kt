/*
 * Routes a fragment result to its owner by kind; the request key is ignored.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.os.Bundle

/** A fragment result for its owner; kind 2: the todo tab removes and saves the todo at "position". */
class FragmentResultCallback(private val owner: Any, private val kind: Int) {
    fun accept(requestKey: String, result: Bundle) {
        when (kind) {
            // A missing "position" arrives as -1 and is passed through unchanged.
            2 -> (owner as SelreTraTodoFragment).removeTodoAt(result.getInt("position", -1), true)
        }
    }
}
