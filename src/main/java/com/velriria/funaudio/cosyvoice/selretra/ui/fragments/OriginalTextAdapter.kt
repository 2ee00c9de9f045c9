package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.util.SparseArray
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.velriria.funaudio.cosyvoice.R
import timeutil.TimeFormatter

/**
 * The original tab's rows: each paragraph's speaker, marked in its colour, and start time over its
 * text. In edit mode the text is editable and each changed row's text is kept in [layoutCache].
 */
class OriginalTextAdapter(val fragment: SelreTraOriginalFragment) : RecyclerView.Adapter<ParagraphViewHolder>() {
    var selectionEnabled = false
    val layoutCache = SparseArray<Editable>()
    var recyclerView: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
    }

    override fun getItemCount(): Int = fragment.sentences.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParagraphViewHolder {
        val ctx = parent.context
        val density = ctx.resources.displayMetrics.density
        val textColor = ContextCompat.getColor(ctx, R.color.cosy_text_primary)
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(0, (8 * density).toInt(), 0, (8 * density).toInt())
        }
        val header = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        val dot = (8 * density).toInt()
        val indicator = View(ctx).apply { layoutParams = LinearLayout.LayoutParams(dot, dot).also { it.marginEnd = dot } }
        val title = TextView(ctx).apply { setTextColor(textColor) }
        val avatar = View(ctx).apply { visibility = View.GONE }
        val subtitle = TextView(ctx).apply {
            setTextColor(textColor)
            setPadding(dot, 0, 0, 0)
        }
        header.gravity = android.view.Gravity.CENTER_VERTICAL
        header.addView(indicator)
        header.addView(title)
        header.addView(avatar)
        header.addView(subtitle)
        val content = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val editor = EditText(ctx).apply {
            background = null
            setPadding(0, (4 * density).toInt(), 0, 0)
            setTextColor(textColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            keyListener = null
            isFocusable = false
        }
        val label = TextView(ctx).apply { visibility = View.GONE }
        content.addView(editor)
        content.addView(label)
        root.addView(header)
        root.addView(content)
        return ParagraphViewHolder(this, root, content, indicator, title, avatar, subtitle, editor, label, 1f)
    }

    override fun onBindViewHolder(holder: ParagraphViewHolder, position: Int) {
        val row = fragment.sentences[position]
        holder.indicator.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(row.avatarColor)
        }
        holder.titleView.text = row.speakerName
        holder.subtitleView.text = TimeFormatter.format(row.startTimeMs)
        holder.bind(fragment)
        holder.setEditing(fragment.editMode)
    }
}
