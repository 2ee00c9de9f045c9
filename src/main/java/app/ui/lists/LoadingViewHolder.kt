package app.ui.lists

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Holder of the footer row of the history list. */
class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view)
