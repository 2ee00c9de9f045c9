/*
 * Holds the current sidebar type and its symbol list, loaded from T9SidebarSymbols on creation and
 * after a type switch. The adapter, the drag helper's tasks and the input dialog read and replace
 * that list through this activity. Every change goes through saveSymbols, which writes the
 * preference and the shared cache and runs the update task under one lock, then swaps the list in
 * memory. The reset confirmation answers on the fragment result key req_t9_sidebar_symbols_reset.
 */
package com.velriria.funaudio.cosyvoice.ui.activities

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import app.bridge.core.ScrollChangeListener
import app.result.ResultListener
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.SidebarSymbolType
import com.velriria.funaudio.cosyvoice.T9SidebarSymbols
import com.velriria.funaudio.cosyvoice.TaskRunnable
import com.velriria.funaudio.cosyvoice.databinding.ActivityT9SidebarSymbolsBinding
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.BaseActivity
import com.velriria.funaudio.cosyvoice.ui.widgets.SwipeTouchHelperCallback
import org.json.JSONArray

/**
 * The keyboard sidebars' symbols: the pinyin (T9) or number sidebar, chosen by the "sidebar_type"
 * extra and by the type row; its symbols are edited, added, deleted, reordered and reset, and stored where the
 * keyboard reads them ([T9SidebarSymbols]).
 */
class T9SidebarSymbolsActivity : BaseActivity() {

    lateinit var binding: ActivityT9SidebarSymbolsBinding
    lateinit var adapter: KeyListAdapter
    lateinit var dragHelper: SwipeTouchHelperCallback
    lateinit var symbolType: SidebarSymbolType
    /**
     * A read-only list; a change builds a new list and assigns it here.
     */
    @JvmField var symbols: List<String> = emptyList()

    /** The list when a drag started; compared with the list when it ends. */
    @JvmField var pendingSymbols: List<String>? = null
    @JvmField var isDeleteMode = false

    /** The type row and the list's header come before the symbols. */
    @JvmField val headerCount = 2

    override fun getPageName(): String = "t9_sidebar_symbols"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityT9SidebarSymbolsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.titleBar.backButton.setOnClickListener(T9SidebarClickListener(this, 0))
        binding.titleBar.titleText.text = getString(R.string.t9_sidebar_symbols_title)
        symbolType = SidebarSymbolType.fromLabel(intent.getStringExtra("sidebar_type"))
        symbols = T9SidebarSymbols.getSymbols(this, symbolType)
        adapter = KeyListAdapter(this, 1)
        binding.symbolList.layoutManager = LinearLayoutManager(this)
        binding.symbolList.adapter = adapter
        // The symbol rows reorder by their drag handles; a finished drag saves the new order.
        dragHelper = SwipeTouchHelperCallback(
            T9SidebarSymbolsTask(this, 0),
            ScrollChangeListener(2, this),
            T9SidebarSymbolsTask(this, 1),
            T9SidebarSymbolsTask(this, 2)
        )
        dragHelper.attachToRecyclerView(binding.symbolList)
        // The reset confirmation reports on this key, and the listener receives it while this
        // activity is at least started.
        supportFragmentManager.setFragmentResultListener("req_t9_sidebar_symbols_reset", this, ResultListener(2, this))
    }

    /** The index in [symbols] of a list position, or null for the rows around them. */
    fun toSymbolPosition(position: Int): Int? = (position - headerCount).takeIf { it in symbols.indices }

    /** Stores [list] as this type's symbols and shows it; [refresh] rebinds the rows. */
    fun saveSymbols(list: List<String>, op: String, deduped: Boolean, refresh: Boolean) {
        // Locking on the T9SidebarSymbols object keeps the preference and the cache from being
        // written apart by another thread that locks on it too.
        synchronized(T9SidebarSymbols) {
            // The list is stored as JSON array text, e.g. ["a","b"].
            T9SidebarSymbols.saveSymbolsPref(this, symbolType, JSONArray(list).toString())
            T9SidebarSymbols.cache[symbolType] = list
            // A running keyboard's sidebar shows the new list, as after a reset.
            TaskRunnable(8, symbolType, list).run()
        }
        // deduped records whether the caller dropped duplicates; here it is only logged.
        Logger.i("T9SidebarSymbols", "save: type=${symbolType.label} op=$op count=${list.size} deduped=$deduped")
        symbols = list
        // Without refresh, the rows stay bound to their old data even though symbols now holds the
        // new list.
        if (refresh) adapter.refresh()
    }

    companion object {
        /** The most symbols a sidebar keeps (what [com.velriria.funaudio.cosyvoice.TextSymbols] sanitizes to). */
        const val REQUEST_CODE_MAX = 30

        /** Opens the input dialog for the symbol at [position], or for a new one with -1. */
        @JvmStatic
        fun showSymbolInputDialog(activity: T9SidebarSymbolsActivity, position: Int) {
            // Each call opens a fresh dialog, and the position is passed through its arguments.
            T9SidebarSymbolInputDialog.newInstance(position).show(activity.supportFragmentManager, "t9_sidebar_symbol_input")
        }

        /** Shows the symbols of [type]. */
        @JvmStatic
        fun switchSymbolType(activity: T9SidebarSymbolsActivity, type: SidebarSymbolType) {
            // Choosing the type already shown reloads nothing.
            if (activity.symbolType == type) return
            Logger.i("T9SidebarSymbols", "type from=${activity.symbolType.label} to=${type.label}")
            activity.symbolType = type
            // The new type's list comes from T9SidebarSymbols, not from the old type's list in
            // memory.
            activity.symbols = T9SidebarSymbols.getSymbols(activity, type)
            activity.adapter.refresh()
        }
    }
}
