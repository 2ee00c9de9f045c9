/*
 * Routes a view click by its kind code: kind 7 casts the owner to MultiTypeListAdapter and passes
 * the stored value to its locateListener, while every other kind does nothing.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.view.View
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.MultiTypeListAdapter

/** A click that runs the action of its kind on its owner: 7 hands a search hit to the adapter's click listener. */
class ActionCallback(private val kind: Int, private val owner: Any, private val value: Any) : View.OnClickListener {
    @Suppress("UNCHECKED_CAST")
    override fun onClick(v: View) {
        when (kind) {
            7 -> ((owner as MultiTypeListAdapter).locateListener as (Any) -> Unit)(value)
        }
    }
}
