/*
 * Shows dictation styles in a RecyclerView, each row with an icon, name, description, a check mark
 * on the fragment's selected style, and a more button. submitList copies the incoming list and
 * rebinds. Every bind also records the selected key and the manager's styleVersion. submitList and
 * refreshIfChanged compare against that snapshot to skip redundant full rebinds.
 */
package app.ui.lists

import com.velriria.funaudio.cosyvoice.R
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velriria.funaudio.cosyvoice.DictationStyleItem
import com.velriria.funaudio.cosyvoice.DictationStyleManager
import com.velriria.funaudio.cosyvoice.ui.fragments.HotWordsStyleAction
import com.velriria.funaudio.cosyvoice.ui.fragments.ProviderCallback
import com.velriria.funaudio.cosyvoice.ui.fragments.StyleMenuAction

/**
 * 听写风格列表 Adapter (RecyclerView 版)。
 */
class DictationStyleAdapter(
    private val store: ProviderCallback,
    private val onStyleSelect: HotWordsStyleAction,
    private val onStyleAction: StyleMenuAction
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Private copy of the last submitted list; only submitList changes it.
     */
    private val styles = ArrayList<DictationStyleItem>()

    /** 上次绑定时记录的 selectedStyleId，不一致时触发重绑 */
    private var selectedStyleId: String? = null
    /** 是否已绑定过至少一次 */
    private var hasBound = false
    /** 上次绑定时记录的 DictationStyleManager.styleVersion */
    private var lastRefreshMs = DictationStyleManager.styleVersion

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_dictation_style, parent, false)
        return DictationStyleHolder(view)
    }

    override fun getItemCount(): Int = styles.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val h = holder as DictationStyleHolder
        val item = styles[position]
        val ctx = h.itemView.context

        // A per-style offset from preferences shifts the hashed icon index, e.g. hash index 3 with
        // stored offset 2 asks for icon 5; with no stored offset the default 0 keeps the hashed
        // icon.
        val offset = ctx.getSharedPreferences("dictation_style", Context.MODE_PRIVATE)
            .getInt("icon_offset_${item.styleId}", 0)
        h.iconText.text = DictationStyleManager.getIconForIndex(
            DictationStyleManager.hashToIconIndex(item.styleId) + offset
        )
        h.label.text = item.name
        h.description.text = item.description

        // Selection is read from the fragment at bind time, not from the cached selectedStyleId,
        // so a rebind always shows the current choice.
        val currentId = store.fragment.getSelectedStyleKey()
        h.checkIcon.visibility = if (item.styleId == currentId) View.VISIBLE else View.GONE

        // Listeners are set on every bind so a recycled holder never keeps a previous item's
        // closure.
        h.itemView.setOnClickListener { onStyleSelect.invoke(item) }
        h.moreButton.setOnClickListener { onStyleAction.invoke(item, h.moreButton) }

        // Each bind overwrites the snapshot, so it reflects the most recently bound row's reads.
        selectedStyleId = currentId
        lastRefreshMs = DictationStyleManager.styleVersion
        hasBound = true
    }

    /** 尚未绑定或选中状态变化时重绑所有可见项 */
    fun refreshIfChanged() {
        // Only selection is checked here; a styleVersion change alone does not trigger a rebind
        // from this method.
        if (hasBound && store.fragment.getSelectedStyleKey() == selectedStyleId) return
        notifyDataSetChanged()
    }

    fun submitList(list: List<DictationStyleItem>) {
        // Before any bind, selection counts as stale, so the first submit always notifies, even
        // for an empty list.
        val selectionStale = !hasBound || store.fragment.getSelectedStyleKey() != selectedStyleId
        val versionStale = lastRefreshMs != DictationStyleManager.styleVersion
        // Element-wise list equality; e.g. an identical list with only styleVersion bumped still
        // rebinds but skips the copy.
        if (styles == list && !selectionStale && !versionStale) return
        if (styles != list) {
            styles.clear()
            styles.addAll(list)
        }
        notifyDataSetChanged()
    }
}
