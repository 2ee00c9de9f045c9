package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velriria.funaudio.cosyvoice.databinding.FragmentMemoHistoryBinding
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.fragments.BaseFragment

/**
 * The History tab's voice-memo list. The memo engine is not in this build, so the list stays
 * empty and shows its empty text; loading only marks the page as loaded.
 */
class SelreTraHistoryFragment : BaseFragment() {
    /** Whether the list has been loaded for the current page state. */
    class PageState {
        var loaded = false
    }

    var binding: FragmentMemoHistoryBinding? = null
    val pageState = PageState()
    val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder> = EmptyMemoAdapter()

    override fun getPageName(): String = "easy_note_history"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = FragmentMemoHistoryBinding.inflate(inflater, container, false)
        b.recyclerView.layoutManager = LinearLayoutManager(inflater.context)
        b.recyclerView.adapter = adapter
        binding = b
        return b.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    fun loadRecords(append: Boolean) {
        Logger.i("SelreTraHistoryFragment", "loadRecords append=$append records=${adapter.itemCount}")
        pageState.loaded = true
    }
}

/** Adapter of a memo list with no rows. */
class EmptyMemoAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int = 0
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(View(parent.context)) {}
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
}
