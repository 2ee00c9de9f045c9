/*
 * Performs a posted scroll step for two marker sheets. Kind 0 scrolls the
 * SelreTraMarkerSheetFragment list so a row sits a third of the way down. Any other kind scrolls
 * RecordingMarkerSheetFragment's scroll view to an item and focuses an EditText. The meanings of
 * view, first and second change with kind, and the casts throw if they are mismatched.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class DeferredScrollRunnable(
    private val kind: Int,
    private val view: View,
    private val first: Any?,
    private val second: Any?,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val fragment = first as SelreTraMarkerSheetFragment
                if (fragment.layoutManager != null) {
                    val top = (this.second as Ref.IntRef).element
                    val recycler = this.view as FixedHeightRecyclerView
                    // The offset is a third of the recycler height; for example, a 900 px list
                    // places the row's top at 300 px.
                    val mid = recycler.height / 3
                    fragment.layoutManager!!.scrollToPositionWithOffset(top, mid)
                }
            }

            else -> {
                val itemView = first as LinearLayout?
                val fragment = this.second as RecordingMarkerSheetFragment
                // With a null item the scroll is skipped, but the EditText is still focused.
                if (itemView != null) fragment.scrollView.scrollTo(0, itemView.top)
                fragment.focusEditText(this.view as EditText)
            }
        }
    }
}
