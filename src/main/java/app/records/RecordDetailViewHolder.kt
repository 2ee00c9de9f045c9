/*
 * Looks up the five views once, when the holder is built, so rebinding reuses them. Every id must
 * exist in the row layout; otherwise findViewById returns null and assigning it to a non-null
 * property fails at construction.
 */
package app.records

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velriria.funaudio.cosyvoice.R

/** A row of item_old_note_list_content: a memo hit's title, time and up to two matched parts. */
class RecordDetailViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val titleView: TextView = view.findViewById(R.id.old_note_title)
    val subtitleView: TextView = view.findViewById(R.id.old_note_subtitle)
    val matchContainer: View = view.findViewById(R.id.old_note_matches)
    val firstMatchView: TextView = view.findViewById(R.id.old_note_first_match)
    val secondMatchView: TextView = view.findViewById(R.id.old_note_second_match)
}
