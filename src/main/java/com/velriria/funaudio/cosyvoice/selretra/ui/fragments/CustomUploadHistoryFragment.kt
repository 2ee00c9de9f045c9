package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velriria.funaudio.cosyvoice.databinding.FragmentMemoHistoryBinding
import com.velriria.funaudio.cosyvoice.ui.fragments.BaseFragment

/**
 * The History tab's list of uploaded audio files. The memo engine that transcribes uploads is not
 * in this build, so the list stays empty and shows its empty text.
 */
class CustomUploadHistoryFragment : BaseFragment() {
    var recyclerView: RecyclerView? = null
    var adapter: RecyclerView.Adapter<*>? = null

    override fun getPageName(): String = "custom_upload_history"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = FragmentMemoHistoryBinding.inflate(inflater, container, false)
        val a = MemoRecordAdapter()
        b.recyclerView.layoutManager = LinearLayoutManager(inflater.context)
        b.recyclerView.adapter = a
        recyclerView = b.recyclerView
        adapter = a
        return b.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        recyclerView = null
        adapter = null
    }
}
