package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** The views of one live transcript row: header (dot, number, time), text and translation. */
internal class RowViewHolder(
    itemView: View,
    val header: View,
    val dot: View,
    val numberView: TextView,
    val timeView: TextView,
    val textView: TextView,
    val translationView: TextView
) : RecyclerView.ViewHolder(itemView)
