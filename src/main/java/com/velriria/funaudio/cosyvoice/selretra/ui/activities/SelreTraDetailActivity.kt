package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.google.android.material.tabs.TabLayout
import io.noties.markwon.Markwon
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.databinding.ActivitySelretraDetailBinding
import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.BaseActivity2
import kotlinx.coroutines.launch
import selretra.data.MeetingDetail

/**
 * A memo record's detail, opened with the record id, its title and the tab to show first
 * (0 original, 1 summary, 2 todos). Build copy: the tabs show the record's transcript by speaker,
 * the summary rendered from its markdown and the todos; their own fragments (word-timed highlight, player,
 * editing) are in src/pending.
 */
class SelreTraDetailActivity : BaseActivity2() {
    lateinit var binding: ActivitySelretraDetailBinding
    var recordId = ""
    var detailData: MeetingDetail? = null
    var currentTab = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySelretraDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        recordId = intent.getStringExtra(EXTRA_RECORD_ID).orEmpty()
        currentTab = intent.getIntExtra(EXTRA_INITIAL_TAB, 1)
        binding.detailTitle.text = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        binding.detailContent.setText(R.string.memo_detail_loading)
        val tabs = binding.detailTabs
        for (name in intArrayOf(R.string.memo_detail_tab_original, R.string.memo_detail_tab_summary, R.string.memo_detail_tab_todo)) {
            tabs.addTab(tabs.newTab().setText(name), false)
        }
        tabs.getTabAt(currentTab)?.select()
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                currentTab = tab.position
                detailData?.let { applyDetail(it) }
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        loadDetail()
    }

    fun loadDetail() {
        lifecycleScope.launch {
            val (code, detail) = SelreTraEngine.queryRecordDetail(recordId)
            if (code != 0 || detail == null) {
                Logger.w("SelreTraDetailActivity", "loadDetail failed cause=engine code=$code id=$recordId")
                return@launch
            }
            applyDetail(detail)
        }
    }

    fun applyDetail(detail: MeetingDetail) {
        detailData = detail
        binding.detailTitle.text = detail.title
        val content = binding.detailContent
        when (currentTab) {
            0 -> content.text = detail.transcripts.joinToString("\n\n") { "${it.speakerName}\n${it.resultText}" }
            1 -> Markwon.create(this).setMarkdown(content, detail.aiSummaries.joinToString("\n\n") { it.contentMarkdown })
            else -> content.text = detail.todos.joinToString("\n") { (if (it.status == 2) "☑ " else "☐ ") + it.name }
        }
    }

    companion object {
        const val EXTRA_RECORD_ID = "record_id"
        const val EXTRA_TITLE = "title"
        const val EXTRA_INITIAL_TAB = "initial_tab"
        const val EXTRA_PAGE_SOURCE = "page_source"
    }
}
