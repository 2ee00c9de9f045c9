package app.ui.lists

import com.velriria.funaudio.cosyvoice.R
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * 听写风格列表项 ViewHolder。
 */
class DictationStyleHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Holds the icon as text, which the adapter sets from the style manager.
     */
    val iconText: TextView = view.findViewById(R.id.iv_icon)
    val label: TextView = view.findViewById(R.id.tv_name)
    /**
     * Each view is looked up once per holder and reused across binds.
     */
    val description: TextView = view.findViewById(R.id.tv_description)
    val checkIcon: ImageView = view.findViewById(R.id.iv_check)
    val moreButton: ImageView = view.findViewById(R.id.btn_more)
}
