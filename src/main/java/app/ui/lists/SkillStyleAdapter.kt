/*
 * Shows a fixed set of skill style presets in a RecyclerView. Each bind asks the isCustom callback
 * whether a row gets the custom layout or the apply layout. The selected preset is read from the
 * fragment at bind time and cached with hasBound. refreshSelection compares that cache with the
 * fragment and rebinds every row only when they differ or nothing is bound yet.
 */
package app.ui.lists

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.velriria.funaudio.cosyvoice.ui.adapters.SkillStylePreset
import com.velriria.funaudio.cosyvoice.ui.fragments.HotWordsStyleAction
import com.velriria.funaudio.cosyvoice.ui.fragments.ProviderCallback
import kotlin.enums.EnumEntries
import com.velriria.funaudio.cosyvoice.R

/**
 * 技能风格列表 Adapter (RecyclerView 版)。
 */
class SkillStyleAdapter(
    private val presets: EnumEntries<SkillStylePreset>,
    private val store: ProviderCallback,
    private val onApply: HotWordsStyleAction,
    private val isCustom: HotWordsStyleAction,
    private val onDelete: HotWordsStyleAction
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** 上次绑定时记录的 selectedPreset，不一致时触发重绑 */
    private var selectedPreset: SkillStylePreset? = null
    /** 是否已绑定过至少一次 */
    private var hasBound = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_skill_style, parent, false)
        return SkillStyleHolder(view)
    }

    /**
     * Row count equals the number of enum entries and never changes.
     */
    override fun getItemCount(): Int = presets.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val h = holder as SkillStyleHolder
        val preset = presets[position]
        val ctx = h.itemView.context

        h.icon.setImageResource(preset.iconRes)

        val density = h.itemView.resources.displayMetrics.density
        // 12dp in pixels, e.g. density 2.0 gives a 24px corner radius.
        val radius = 12 * density
        h.icon.outlineProvider = RoundOutlineProvider(radius)
        // Without this the outline would only shape shadows, not clip the image.
        h.icon.clipToOutline = true

        h.nameText.setText(preset.titleRes)
        h.descriptionText.setText(preset.descriptionRes)

        // The overlay is hidden on every bind.
        h.overlay.visibility = View.GONE

        val currentPreset = store.fragment.getSelectedPreset()
        // The callback's result is cast to Boolean and chooses between the two row layouts.
        val custom = isCustom.invoke(preset) as Boolean
        if (custom) {
            h.actionButton.setText(R.string.skill_style_action_custom)
            h.actionButton.setTextColor(ContextCompat.getColor(ctx, R.color.text_tertiary))
            h.actionButton.setBackgroundResource(R.drawable.skill_style_btn_neutral_bg)
            h.checkIcon.visibility = View.GONE
            h.removeButton.visibility = View.VISIBLE
            h.removeButton.setOnClickListener { onDelete.invoke(preset) }
            // isCustom is the lock check (HotWordsStyleAction kind 1) and onDelete the unlock
            // (kind 2): a locked row's tap unlocks rather than applies.
            h.itemView.setOnClickListener { onDelete.invoke(preset) }
        } else {
            h.actionButton.setText(R.string.apply)
            h.actionButton.setTextColor(ContextCompat.getColor(ctx, R.color.text_brand_accent))
            h.actionButton.setBackgroundResource(R.drawable.skill_style_btn_brand_bg)
            // The check mark appears only in this branch, so a custom row never shows it.
            h.checkIcon.visibility = if (preset == currentPreset) View.VISIBLE else View.GONE
            h.removeButton.visibility = View.GONE
            // Clearing the listener keeps a recycled holder from firing the delete handler of a
            // previous custom row.
            h.removeButton.setOnClickListener(null)
            h.itemView.setOnClickListener { onApply.invoke(preset) }
        }

        // Snapshot read by refreshSelection to decide whether a rebind is needed.
        selectedPreset = currentPreset
        hasBound = true
    }

    fun refreshSelection() {
        if (hasBound && store.fragment.getSelectedPreset() == selectedPreset) return
        notifyDataSetChanged()
    }
}
