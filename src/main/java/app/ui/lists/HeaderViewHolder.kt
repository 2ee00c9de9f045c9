package app.ui.lists

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Holder of the page header row at the top of the history list. */
class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)
