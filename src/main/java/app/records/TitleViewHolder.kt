/*
 * Looks up the title and subtitle once at construction. The ids are shared with the search-hit
 * row, so both layouts must define them.
 */
package app.records

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velriria.funaudio.cosyvoice.R

/** A row of item_old_note_title: the record's text and its time. */
class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val titleView: TextView = view.findViewById(R.id.old_note_title)
    val subtitleView: TextView = view.findViewById(R.id.old_note_subtitle)
}
