package recycler

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Base of the app's list rows. */
open class RecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /** The row's position in its adapter, or -1 once it is no longer bound. */
    fun currentPosition(): Int = bindingAdapterPosition
}
