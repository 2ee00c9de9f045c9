/*
 * Supplies full-size banner cards to a RecyclerView and has the owning fragment fill each one.
 * With two or more banners the item count is tripled and positions wrap, so the banners repeat in
 * order.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velriria.funaudio.cosyvoice.R

class BannerAdapter(
    private val fragment: HomeFragment,
    val banners: ArrayList<HomeFragment.BannerKind>,
) : RecyclerView.Adapter<ItemViewHolder>() {

    override fun getItemCount(): Int {
        val base = banners.size
        if (base <= 1) return base
        // With several banners the list is exposed three times over
        return base * 3
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_card, parent, false)
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // Wraps the position. With 3 banners, position 7 gives 7 % 3 = 1, the second banner. An
        // empty list never gets here because the count is then 0.
        val banner = banners[position % banners.size]
        fragment.bindBanner(holder.itemView, banner)
    }
}
