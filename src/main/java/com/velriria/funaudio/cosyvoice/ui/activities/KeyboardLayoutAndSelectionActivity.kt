/*
 * Shows the user's keyboards in a RecyclerView with drag reordering through
 * SwipeTouchHelperCallback, an edit button, and four fragment-result keys, each routed to a
 * KeyboardLayoutResultListener. The list lives in keyboards, is reloaded from AppPreferences in
 * onCreate and on every onResume, and is shown by keyboardAdapter.refresh. When nothing is saved,
 * loadKeyboards picks defaults from the build type and saved language and saves them. addKeyboard
 * appends at most one keyboard per language and saves the whole list. toKeyboardIndex maps adapter
 * positions to list indices, which are offset by one.
 */
package com.velriria.funaudio.cosyvoice.ui.activities

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.brabetix.TaskDispatcher
import app.bridge.core.ScrollChangeListener
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.BuildInfo
import com.velriria.funaudio.cosyvoice.LocaleManager
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.UserKeyboard
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.BaseActivity
import com.velriria.funaudio.cosyvoice.ui.EdgeToEdgeHelper
import com.velriria.funaudio.cosyvoice.ui.widgets.SwipeTouchHelperCallback
import titlebar.IncludedLayoutBinding
import androidx.viewbinding.ViewBindings

class KeyboardLayoutAndSelectionActivity : BaseActivity() {
    /**
     * Built in onCreate: first is the title bar, second the edit button, third the RecyclerView
     * and fourth the ScrollView, matching the casts below.
     */
    lateinit var binding: TaskDispatcher
    /**
     * Created and attached to the RecyclerView in onCreate, after the adapter is set.
     */
    lateinit var dragHelper: SwipeTouchHelperCallback
    /**
     * dirty is the edit mode (rows show their remove button); cachedKeyboards holds the order
     * when a drag started, so an unchanged order is not saved again.
     */
    @JvmField var dirty = false
    @JvmField var cachedKeyboards: List<UserKeyboard>? = null
    /**
     * Created with the activity itself, so it exists before onCreate calls loadKeyboards.
     */
    val keyboardAdapter = KeyListAdapter(this, 0)
    /**
     * Kept as the same instance the adapter shows; loadKeyboards clears and refills it in place.
     */
    @JvmField val keyboards = ArrayList<UserKeyboard>()

    override fun getPageName(): String = "keyboard_layout_and_selection"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.activity_keyboard_layout_and_selection, null, false)
        // Finds a child view the layout has to contain, failing with its resource name otherwise.
        fun requireChild(id: Int): View = ViewBindings.findChildViewById<View>(view, id)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
        val addButton = requireChild(R.id.btn_keyboard_edit) as TextView
        // Looked up only so a missing view fails at inflation; the result is discarded.
        requireChild(R.id.keyboard_list_container) as LinearLayout
        val recyclerView = requireChild(R.id.keyboard_list) as RecyclerView
        val scrollView = requireChild(R.id.settings_scroll_view) as ScrollView
        val header = IncludedLayoutBinding.bind(requireChild(R.id.title_bar))
        requireChild(R.id.tv_keyboard_order_hint) as TextView
        val layout = view as LinearLayout
        binding = TaskDispatcher(layout, addButton, recyclerView, scrollView, header, 16)
        setContentView(layout)
        EdgeToEdgeHelper.addSystemBarsPadding(binding.fourth as ScrollView)
        (binding.first as IncludedLayoutBinding).backButton.setOnClickListener(KeyboardLayoutClickListener(this, 0))
        (binding.first as IncludedLayoutBinding).titleView.text = getString(R.string.keyboard_order_title)
        (binding.third as RecyclerView).layoutManager = LinearLayoutManager(this)
        (binding.third as RecyclerView).adapter = keyboardAdapter
        (binding.third as RecyclerView).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        dragHelper = SwipeTouchHelperCallback(
            KeyboardOrderTask(this, 0),
            ScrollChangeListener(1, this),
            KeyboardOrderTask(this, 1),
            KeyboardOrderTask(this, 2)
        )
        dragHelper.attachToRecyclerView(binding.third as RecyclerView)
        (binding.second as TextView).setOnClickListener(KeyboardLayoutClickListener(this, 1))
        // onResume runs after onCreate, so on first start the list is loaded twice.
        loadKeyboards()
        // Registered with this as the lifecycle owner, so results arrive only while the activity
        // is at least started, and the listener is dropped on destroy.
        supportFragmentManager.setFragmentResultListener(
            "request_add_keyboard", this,
            KeyboardLayoutResultListener(this, 0)
        )
        supportFragmentManager.setFragmentResultListener(
            "request_japanese_layout", this,
            KeyboardLayoutResultListener(this, 1)
        )
        supportFragmentManager.setFragmentResultListener(
            "request_chinese_layout", this,
            KeyboardLayoutResultListener( this, 2)
        )
        supportFragmentManager.setFragmentResultListener(
            "request_traditional_chinese_schema", this,
            KeyboardLayoutResultListener( this, 3)
        )
    }

    override fun onResume() {
        super.onResume()
        loadKeyboards()
    }

    /**
     * Worked cases with no saved list on an international build: language "fr" gives fr/azerty
     * plus en/qwerty; "zh-TW" contains "zh" and gives zh plus en; "ja-JP" is not equal to "ja" and
     * falls to English only.
     */
    fun loadKeyboards() {
        val loaded = AppPreferences.getUserKeyboards(this) ?: run {
            val international = BuildInfo.isInternational
            val lang = LocaleManager.getSavedLanguage(this)
            // On a non-international build the defaults are zh and en whatever the saved language
            // is.
            val defaults = AppPreferences.getUserKeyboards(this) ?: if (!international) {
                listOf(UserKeyboard("zh", "qwerty", ""), UserKeyboard("en", "qwerty", ""))
            } else {
                when {
                    lang.contains("zh") -> listOf(UserKeyboard("zh", "qwerty", ""), UserKeyboard("en", "qwerty", ""))
                    lang == "ja" -> listOf(UserKeyboard("ja", "kana", "japanese"), UserKeyboard("en", "qwerty", ""))
                    lang == "ko" -> listOf(UserKeyboard("ko", "hangul", ""), UserKeyboard("en", "qwerty", ""))
                    lang == "fr" -> listOf(UserKeyboard("fr", "azerty", ""), UserKeyboard("en", "qwerty", ""))
                    lang == "de" -> listOf(UserKeyboard("de", "qwertz", ""), UserKeyboard("en", "qwerty", ""))
                    lang == "es" -> listOf(UserKeyboard("es", "spanish_qwerty", ""), UserKeyboard("en", "qwerty", ""))
                    lang == "it" -> listOf(UserKeyboard("it", "italian_qwerty", ""), UserKeyboard("en", "qwerty", ""))
                    lang == "pt" -> listOf(UserKeyboard("pt", "portuguese_qwerty", ""), UserKeyboard("en", "qwerty", ""))
                    else -> listOf(UserKeyboard("en", "qwerty", ""))
                }
            }

            // Saving the defaults means the next load finds a list and skips this branch.
            AppPreferences.saveUserKeyboards(this, defaults)

            defaults
        }
        // Refilled in place so the adapter keeps pointing at the same list.
        keyboards.clear()
        keyboards.addAll(loaded)
        keyboardAdapter.refresh()
    }

    /**
     * Languages are unique: adding "en" when an English keyboard exists does nothing, even with a
     * different layout.
     */
    fun addKeyboard(language: String, direction: String, region: String) {
        if (keyboards.any { it.language == language }) return
        val newKeyboard = UserKeyboard(language, direction, region)
        keyboards.add(newKeyboard)
        AppPreferences.saveUserKeyboards(this, keyboards)
        Logger.i("KeyboardLayoutSelection", "addKeyboard: lang=$language layout=$direction schema=$region count=${keyboards.size}")
        keyboardAdapter.refresh()
    }

    /**
     * Example: adapter position 1 gives index 0, position 0 gives -1 and returns null, and
     * keyboards.size + 1 also returns null.
     */
    fun toKeyboardIndex(adapterPos: Int): Int? {
        // Adapter positions are one ahead of the keyboard list indices.
        val index = adapterPos - 1
        if (index !in keyboards.indices) return null
        return index
    }
}
