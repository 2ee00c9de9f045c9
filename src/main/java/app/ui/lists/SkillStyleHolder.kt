/*
 * Caches the views of one skill style row so SkillStyleAdapter can rebind them without repeated
 * lookups.
 */
package app.ui.lists

import com.velriria.funaudio.cosyvoice.R
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * 技能风格列表项 ViewHolder。
 */
class SkillStyleHolder(view: View) : RecyclerView.ViewHolder(view) {
    val icon: ImageView = view.findViewById(R.id.iv_icon)
    val nameText: TextView = view.findViewById(R.id.tv_name)
    val actionButton: TextView = view.findViewById(R.id.btn_action)
    val descriptionText: TextView = view.findViewById(R.id.tv_description)
    val checkIcon: ImageView = view.findViewById(R.id.iv_check)
    /**
     * Visible only for custom presets; the adapter hides it and clears its listener otherwise.
     */
    val removeButton: TextView = view.findViewById(R.id.btn_remove)
    /**
     * Loading overlay that the adapter hides on every bind.
     */
    val overlay: View = view.findViewById(R.id.v_loading_overlay)
}
