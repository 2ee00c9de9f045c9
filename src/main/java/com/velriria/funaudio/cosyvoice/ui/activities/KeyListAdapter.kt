/*
 * Feeds a RecyclerView from one of two host screens picked by adapterType. A value of 0 casts the
 * callback to KeyboardLayoutAndSelectionActivity and lists its keyboards, and any other value
 * casts it to T9SidebarSymbolsActivity and lists its sidebar symbols. Item counts and view types
 * come from the host's list sizes plus fixed header and trailing rows. onCreateViewHolder inflates
 * one layout per view type, and onBindViewHolder copies the host's current state (dirty,
 * symbolType, isDeleteMode, dragHelper) into each row. Rows pass clicks and drags back to the host
 * through listeners that carry a numeric action code and the holder, and since state is read only
 * at bind time the host calls refresh after changing it.
 */
package com.velriria.funaudio.cosyvoice.ui.activities

import com.velriria.funaudio.cosyvoice.R
import android.graphics.Rect
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velriria.funaudio.cosyvoice.SidebarSymbolType
import com.velriria.funaudio.cosyvoice.UserKeyboard
import com.velriria.funaudio.cosyvoice.databinding.ItemKeyboardAddBinding
import com.velriria.funaudio.cosyvoice.databinding.ItemKeyboardLayoutBinding
import com.velriria.funaudio.cosyvoice.ui.MultiActionClickListener2
import com.velriria.funaudio.cosyvoice.databinding.ItemT9SidebarAddBinding
import com.velriria.funaudio.cosyvoice.databinding.ItemT9SidebarHeaderBinding
import com.velriria.funaudio.cosyvoice.databinding.ItemT9SidebarResetBinding
import com.velriria.funaudio.cosyvoice.databinding.ItemT9SidebarSymbolBinding
import com.velriria.funaudio.cosyvoice.databinding.ItemT9SidebarTypeBinding
import com.velriria.funaudio.cosyvoice.ui.widgets.MultiTouchListener
import com.velriria.funaudio.cosyvoice.ui.widgets.SwipeTouchHelperCallback

/**
 * Shared adapter: type 0 lists keyboard layouts, type 1 lists T9 sidebar symbols,
 * any other type shows the symbol grid of a keyboard page.
 * (Build copy: types 0, the keyboard layouts, and 1, the T9 sidebar symbols; their rows are bound
 * through the layouts' view bindings. The symbol grid stays in the full file in src/pending.)
 */
class KeyListAdapter(@JvmField val adapter: KeyEvent.Callback, @JvmField val adapterType: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** Rebinds every row, after the list or a mode changed. */
    fun refresh() = notifyDataSetChanged()

    override fun getItemCount(): Int {
        // The cast throws ClassCastException if adapterType does not match the class of the
        // callback passed in.
        return when (adapterType) {
            // The two extra keyboard rows are the header at position 0 and the trailing add row,
            // and the four extra T9 rows are two leading and two trailing rows. For example, 3
            // keyboards give 5 items and 6 symbols give 10.
            0 -> (adapter as KeyboardLayoutAndSelectionActivity).keyboards.size + 2
            else -> (adapter as T9SidebarSymbolsActivity).symbols.size + 4
        }
    }

    /**
     * Type 0 uses 0 for the header, 1 for keyboard rows and 2 for the trailing row. Type 1 uses 0
     * and 1 for the two headers, 3 and 4 for the two trailing rows and 2 for every
     * symbol.
     */
    override fun getItemViewType(position: Int): Int {
        // Returned for the keyboard list's last row and for every T9 symbol row.
        // onCreateViewHolder maps it to the add layout in type 0 and to the symbol layout in type
        // 1.
        val viewType = 2
        when (adapterType) {
            0 -> {
                if (position == 0) {
                    return 0
                }
                // With 3 keyboards itemCount is 5, so positions 1 to 3 get 1 and position 4 gets
                // 2. With no keyboards, position 1 is already the last row and gets 2.
                return if (position != itemCount - 1) 1 else viewType
            }
            else -> {
                if (position == 0) {
                    return 0
                }
                if (position == 1) {
                    return 1
                }
                // The two trailing rows are placed from symbols.size plus the host's headerCount,
                // not from itemCount. So they fall on the last two positions only when headerCount
                // equals the two leading rows counted in getItemCount. With 5 symbols and a
                // headerCount of 2, positions 2 to 6 get 2, position 7 gets 3 and position 8 gets
                // 4.
                val symbols = adapter as T9SidebarSymbolsActivity
                if (position == symbols.symbols.size + symbols.headerCount) {
                    return 3
                }
                val onLongPressDetector = symbols.symbols.size
                val onLongPressListener = symbols.headerCount
                return if (position == (onLongPressDetector + onLongPressListener) + 1) 4 else viewType
            }
        }
    }

    /**
     * Branches by holder class rather than by view type, and a holder class that no branch tests
     * is left untouched.
     */
    override fun onBindViewHolder(recyclerViewHolder: RecyclerView.ViewHolder, position: Int) {
        // Used only by the T9 type row: it starts as true in pinyin mode and is then flipped to
        // mark the opposite half.
        var selected = true
        // 8 is View.GONE.
        val gone = 8
        when (adapterType) {
            0 -> {
                // The trailing add row only needs its click listener, with action code 2, attached
                // again.
                if (recyclerViewHolder is KeyboardFrameHolder) {
                    (recyclerViewHolder.binding.content as LinearLayout).setOnClickListener(KeyboardLayoutClickListener(recyclerViewHolder.activity, 2))
                } else if (recyclerViewHolder is KeyboardSwitchHolder) {
                    // The header shares the keyboard row layout, so every view a recycled keyboard
                    // row may have changed is reset here. The detail row is shown, the start and
                    // action icons are hidden, and the root no longer takes clicks.
                    if (position == 0) {
                        val viewBinding = recyclerViewHolder.binding
                        (viewBinding.titleText as TextView).setText(R.string.keyboard_order_header_title)
                        (viewBinding.detailRow as LinearLayout).setVisibility(0)
                        (viewBinding.detailText as TextView).setText(R.string.keyboard_order_header_detail)
                        (viewBinding.startView as ImageView).setVisibility(8)
                        val settingsImageView2 = viewBinding.actionView as ImageView
                        settingsImageView2.setVisibility(8)
                        // The listener is cleared as well as hidden, so a recycled keyboard row's
                        // handler does not stay on the header.
                        settingsImageView2.setOnClickListener(null)
                        val dragHandleImageView = viewBinding.endView as ImageView
                        // 4 is View.INVISIBLE, so the drag handle keeps its space in the header
                        // instead of collapsing like GONE.
                        dragHandleImageView.setVisibility(4)
                        val linearLayout = viewBinding.root as LinearLayout
                        linearLayout.setClickable(false)
                        linearLayout.setOnClickListener(null)
                        // Fails if the drag helper has not been initialised yet
                        recyclerViewHolder.activity.dragHelper
                        // Without this, a drag listener left by a recycled keyboard row could
                        // start a drag from the header.
                        dragHandleImageView.setOnTouchListener(null)
                    } else {
                        // toKeyboardIndex turns the adapter position into an index into keyboards.
                        // On null the row keeps whatever it showed from its previous bind.
                        val keyboardPosition = (adapter as KeyboardLayoutAndSelectionActivity).toKeyboardIndex(position)
                        if (keyboardPosition != null) {
                            val keyboardIndex = keyboardPosition.toInt()
                            val viewBinding = recyclerViewHolder.binding
                            val keyboardLayoutAndSelectionActivity = recyclerViewHolder.activity
                            val keyboard: UserKeyboard = keyboardLayoutAndSelectionActivity.keyboards[keyboardIndex]
                            // Only these three codes get a detail line, a start icon and a layout
                            // picker, and every other language hides all three.
                            val isChinese = keyboard.language == "zh"
                            val isTraditionalChinese = keyboard.language == "zh-tw"
                            val isJapanese = keyboard.language == "ja"
                            val languageName = viewBinding.titleText
                            val languageNameTextView = languageName as TextView
                            val name = keyboard.language
                            // Display name of the language; unknown codes are shown as they are
                            languageNameTextView.setText(when (name) {
                                "de" -> keyboardLayoutAndSelectionActivity.getString(R.string.keyboard_lang_de)
                                "en" -> keyboardLayoutAndSelectionActivity.getString(R.string.keyboard_lang_en)
                                "es" -> keyboardLayoutAndSelectionActivity.getString(R.string.keyboard_lang_es)
                                "fr" -> keyboardLayoutAndSelectionActivity.getString(R.string.keyboard_lang_fr)
                                "it" -> keyboardLayoutAndSelectionActivity.getString(R.string.keyboard_lang_it)
                                "ja" -> keyboardLayoutAndSelectionActivity.getString(R.string.keyboard_lang_ja)
                                "ko" -> keyboardLayoutAndSelectionActivity.getString(R.string.keyboard_lang_ko)
                                "pt" -> keyboardLayoutAndSelectionActivity.getString(R.string.keyboard_lang_pt)
                                "zh" -> keyboardLayoutAndSelectionActivity.getString(R.string.keyboard_lang_zh)
                                "zh-tw" -> keyboardLayoutAndSelectionActivity.getString(R.string.keyboard_lang_zh_tw)
                                else -> name
                            })
                            val layoutType = viewBinding.detailText as TextView
                            val imageView = viewBinding.startView as ImageView
                            val linearLayoutLayout1 = viewBinding.detailRow as LinearLayout
                            val layout = keyboard.layout
                            if (isChinese) {
                                linearLayoutLayout1.setVisibility(0)
                                // Any Chinese layout other than t9, including an unknown one, is
                                // shown as QWERTY.
                                val placeholder: String = if (layout == "t9") {
                                    keyboardLayoutAndSelectionActivity.getString(R.string.keyboard_layout_t9)
                                } else {
                                    keyboardLayoutAndSelectionActivity.getString(R.string.keyboard_layout_qwerty)
                                }
                                layoutType.setText(placeholder)
                                imageView.setVisibility(0)
                            } else if (isTraditionalChinese) {
                                linearLayoutLayout1.setVisibility(0)
                                val schema = keyboard.schema
                                // Known schemas are shown through resource strings, and any other
                                // schema value appears as its raw text.
                                val charSequence = if (schema == "cangjie") {
                                    keyboardLayoutAndSelectionActivity.getString(R.string.tc_schema_cangjie)
                                } else if (schema == "sucheng") {
                                    keyboardLayoutAndSelectionActivity.getString(R.string.tc_schema_sucheng)
                                } else schema
                                layoutType.setText(charSequence)
                                imageView.setVisibility(0)
                            } else if (isJapanese) {
                                linearLayoutLayout1.setVisibility(0)
                                // Japanese shows kana for any layout other than romaji.
                                val placeholder: String = if (layout == "romaji") {
                                    keyboardLayoutAndSelectionActivity.getString(R.string.keyboard_layout_romaji)
                                } else {
                                    keyboardLayoutAndSelectionActivity.getString(R.string.keyboard_layout_kana)
                                }
                                layoutType.setText(placeholder)
                                imageView.setVisibility(0)
                            } else {
                                // GONE collapses the detail row and start icon, so rows for other
                                // languages are shorter.
                                linearLayoutLayout1.setVisibility(8)
                                imageView.setVisibility(8)
                            }
                            val textView = viewBinding.actionView as ImageView
                            // The action icon is visible only while the host's dirty flag is set.
                            // Its listener, carrying code 3 and this holder, is attached in both
                            // cases.
                            textView.setVisibility(if (keyboardLayoutAndSelectionActivity.dirty) 0 else gone)
                            textView.setOnClickListener(MultiActionClickListener2(3, keyboardLayoutAndSelectionActivity, recyclerViewHolder))
                            // The picker is offered only for zh, zh-tw and ja, and only while
                            // dirty is false. The action icon, in contrast, shows only while dirty
                            // is true, so a row never offers both at once.
                            val enableLanguageAndLayoutSelection = if (isChinese || isTraditionalChinese || isJapanese) {
                                !keyboardLayoutAndSelectionActivity.dirty
                            } else {
                                false
                            }
                            val characterVocabularyLayout = viewBinding.root as LinearLayout
                            // Clickability is set explicitly because setOnClickListener(null) does
                            // not clear the clickable state a recycled row got from an earlier
                            // non-null listener.
                            characterVocabularyLayout.setClickable(enableLanguageAndLayoutSelection)
                            if (enableLanguageAndLayoutSelection) {
                                // The picker receives the Chinese and Japanese flags, so a zh-tw
                                // row reaches it with both flags false.
                                characterVocabularyLayout.setOnClickListener(LayoutPickerClickListener(isChinese, keyboardLayoutAndSelectionActivity, isJapanese))
                            } else {
                                characterVocabularyLayout.setOnClickListener(null)
                            }
                            val dragHandleImageView2 = viewBinding.endView as ImageView
                            // Every keyboard row shows its drag handle and sends its touches, with
                            // code 3 and this holder, to the host's SwipeTouchHelperCallback.
                            dragHandleImageView2.setVisibility(0)
                            val dragHandle: SwipeTouchHelperCallback = keyboardLayoutAndSelectionActivity.dragHelper
                            dragHandleImageView2.setOnTouchListener(MultiTouchListener(3, dragHandle, recyclerViewHolder))
                        }
                    }
                }
                return
            }
            else -> {
                // In the type row, detailRow, endView and titleText are selected in pinyin mode,
                // while actionView, startView and detailText are selected in any other mode, so
                // exactly one half appears chosen.
                if (recyclerViewHolder is T9SidebarSwitchHolder) {
                    val viewBinding2 = recyclerViewHolder.binding
                    val t9SidebarSymbolsActivity = recyclerViewHolder.activity
                    val isPinyinKeyboard = t9SidebarSymbolsActivity.symbolType == SidebarSymbolType.PINYIN
                    if (!isPinyinKeyboard) {
                        selected = false
                    }
                    val linearLayoutContainer1 = viewBinding2.detailRow as LinearLayout
                    linearLayoutContainer1.setSelected(selected)
                    val container3 = viewBinding2.endView as FrameLayout
                    container3.setSelected(selected)
                    val textView3 = viewBinding2.titleText as TextView
                    textView3.setSelected(selected)
                    selected = !isPinyinKeyboard
                    val textView1 = viewBinding2.actionView as LinearLayout
                    textView1.setSelected(selected)
                    val container2 = viewBinding2.startView as FrameLayout
                    container2.setSelected(selected)
                    val textView = viewBinding2.detailText as TextView
                    textView.setSelected(selected)
                    // Tapping the first half sends code 4 and the second half code 5, whichever
                    // half is currently selected.
                    val t9SidebarClickListener = T9SidebarClickListener(t9SidebarSymbolsActivity, 4)
                    linearLayoutContainer1.setOnClickListener(t9SidebarClickListener)
                    val t9SidebarClickListener2 = T9SidebarClickListener(t9SidebarSymbolsActivity, 5)
                    textView1.setOnClickListener(t9SidebarClickListener2)
                } else if (recyclerViewHolder is T9SidebarLinearHolder) {
                    val viewBinding3 = recyclerViewHolder.binding
                    val textView4 = viewBinding3.titleText as TextView
                    val t9SidebarSymbolsActivity2 = recyclerViewHolder.activity
                    // The title follows symbolType, and the action text switches with
                    // isDeleteMode. The action sends code 2 in both modes.
                    textView4.setText(if (t9SidebarSymbolsActivity2.symbolType == SidebarSymbolType.PINYIN) R.string.t9_sidebar_symbols_list_pinyin else R.string.t9_sidebar_symbols_list_number)
                    val resourceId = if (t9SidebarSymbolsActivity2.isDeleteMode) {
                        R.string.t9_sidebar_symbols_done
                    } else {
                        R.string.t9_sidebar_symbols_edit
                    }
                    val textView5 = viewBinding3.actionText as TextView
                    textView5.setText(resourceId)
                    textView5.setOnClickListener(T9SidebarClickListener(t9SidebarSymbolsActivity2, 2))
                } else if (recyclerViewHolder is T9SidebarLinearRowHolder) {
                    val t9SidebarSymbolsActivity3 = adapter as T9SidebarSymbolsActivity
                    val list = t9SidebarSymbolsActivity3.symbols
                    // toSymbolPosition turns the adapter position into an index into symbols. On
                    // null the row keeps its previous content.
                    val symbolPosition = t9SidebarSymbolsActivity3.toSymbolPosition(position)
                    if (symbolPosition != null) {
                        val str = list[symbolPosition]
                        val viewBinding4 = recyclerViewHolder.binding
                        val textView6 = viewBinding4.label as TextView
                        textView6.setText(str)
                        val symbolLabelTextView = viewBinding4.label as TextView
                        // Horizontal padding that centres the visible glyph rather than its advance width
                        var left = 0
                        var right = 0
                        // An empty symbol is not measured and gets zero padding on both sides.
                        if (str.length > 0) {
                            val textBounds = Rect()
                            val paint = symbolLabelTextView.getPaint()
                            paint.getTextBounds(str, 0, str.length, textBounds)
                            val text2WidthMeasure = symbolLabelTextView.getPaint().measureText(str)
                            // A symbol whose ink bounds are empty or whose advance is 0 also keeps
                            // zero padding.
                            if (text2WidthMeasure > 0.0f && !textBounds.isEmpty) {
                                // This is the offset between the centre of the advance width and
                                // the centre of the ink. For example, an advance of 20 and bounds
                                // from 2 to 14 give 10 minus 8, an offset of 2, so the left
                                // padding is 4 and the right 0. Padding twice the offset on one
                                // side moves the middle of the content area, and with it a centred
                                // label, by the offset.
                                val incorrectCharacter = (text2WidthMeasure / 2.0f) - ((textBounds.left + textBounds.right) / 2.0f)
                                val abs = Math.abs(incorrectCharacter) * 2.0f
                                val roundTo2 = Math.round(abs)
                                if (incorrectCharacter > 0.0f) {
                                    left = roundTo2
                                } else if (incorrectCharacter < 0.0f) {
                                    right = roundTo2
                                }
                            }
                        }
                        // Top and bottom padding from the layout are kept, while both side
                        // paddings are overwritten on every bind.
                        val symbolLabelPaddingTop = symbolLabelTextView.getPaddingTop()
                        val symbolLabelPaddingBottom = symbolLabelTextView.getPaddingBottom()
                        symbolLabelTextView.setPadding(left, symbolLabelPaddingTop, right, symbolLabelPaddingBottom)
                        // The raw symbol also serves as the spoken description.
                        symbolLabelTextView.setContentDescription(str)
                        val holderActivity = recyclerViewHolder.activity
                        val isDeleteMode = holderActivity.isDeleteMode
                        val iconDeleteImageView = viewBinding4.deleteIcon as ImageView
                        // In delete mode the delete icon replaces the drag handle, and outside it
                        // the handle shows and the icon is gone.
                        iconDeleteImageView.setVisibility(if (isDeleteMode) 0 else gone)
                        val isDeleteMode2 = holderActivity.isDeleteMode
                        val dragHandleImageView2 = viewBinding4.dragHandle as ImageView
                        dragHandleImageView2.setVisibility(if (!isDeleteMode2) 0 else gone)
                        val linearLayoutContainer4 = viewBinding4.root as LinearLayout
                        // In delete mode the row itself takes no clicks; otherwise it sends code 0
                        // with this holder.
                        if (holderActivity.isDeleteMode) {
                            linearLayoutContainer4.setOnClickListener(null)
                            linearLayoutContainer4.setClickable(false)
                        } else {
                            val keyboardItemClickListener = KeyboardItemClickListener(holderActivity, recyclerViewHolder, 0)
                            linearLayoutContainer4.setOnClickListener(keyboardItemClickListener)
                        }
                        // The delete listener, code 1, is attached in both modes but can only be
                        // tapped while the icon is visible.
                        val keyboardItemClickListener2 = KeyboardItemClickListener(holderActivity, recyclerViewHolder, 1)
                        iconDeleteImageView.setOnClickListener(keyboardItemClickListener2)
                        if (holderActivity.isDeleteMode) {
                            // Fails if the drag helper has not been initialised yet
                            holderActivity.dragHelper
                            dragHandleImageView2.setOnTouchListener(null)
                        } else {
                            // Drag touches are wired only outside delete mode, so symbols cannot
                            // be reordered while deleting.
                            val dragHandle2: SwipeTouchHelperCallback = holderActivity.dragHelper
                            dragHandleImageView2.setOnTouchListener(MultiTouchListener(3, dragHandle2, recyclerViewHolder))
                        }
                    }
                } else if (recyclerViewHolder is T9SidebarFrameHolder) {
                    // The add row is hidden in delete mode and sends code 1 when tapped, and the
                    // reset row below only gets its code 3 listener attached again.
                    val container = recyclerViewHolder.binding
                    val linearLayoutAddRemoveContainer2 = container.content as LinearLayout
                    linearLayoutAddRemoveContainer2.setVisibility(if (!recyclerViewHolder.activity.isDeleteMode) 0 else gone)
                    linearLayoutAddRemoveContainer2.setOnClickListener(T9SidebarClickListener(recyclerViewHolder.activity, 1))
                } else if (recyclerViewHolder is T9SidebarRowHolder) {
                    (recyclerViewHolder.binding.content as TextView).setOnClickListener(T9SidebarClickListener(recyclerViewHolder.activity, 3))
                }
                return
            }
        }
    }

    /**
     * Each holder keeps the host activity next to its binding, and the bind code reads state
     * through that reference.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (adapterType) {
            0 -> {
                val from = LayoutInflater.from(viewGroup.context)
                val keyboardLayoutAndSelectionActivity = adapter as KeyboardLayoutAndSelectionActivity
                // Type 2 is the trailing add row. The header (0) and the keyboard rows (1) share
                // one layout and differ only in how they are bound.
                if (viewType == 2) {
                    val viewInflate = from.inflate(R.layout.item_keyboard_add, viewGroup, false)
                    return KeyboardFrameHolder(keyboardLayoutAndSelectionActivity, ItemKeyboardAddBinding.bind(viewInflate))
                }
                val viewInflate2 = from.inflate(R.layout.item_keyboard_layout, viewGroup, false)
                return KeyboardSwitchHolder(keyboardLayoutAndSelectionActivity, ItemKeyboardLayoutBinding.bind(viewInflate2))
            }
            else -> {
                val from2 = LayoutInflater.from(viewGroup.context)
                val t9SidebarSymbolsActivity = adapter as T9SidebarSymbolsActivity
                // Each row's views are looked up through its layout's view binding.
                if (viewType == 0) {
                    val viewInflate3 = from2.inflate(R.layout.item_t9_sidebar_type, viewGroup, false)
                    return T9SidebarSwitchHolder(t9SidebarSymbolsActivity, ItemT9SidebarTypeBinding.bind(viewInflate3))
                }
                if (viewType == 1) {
                    val viewInflate4 = from2.inflate(R.layout.item_t9_sidebar_header, viewGroup, false)
                    return T9SidebarLinearHolder(t9SidebarSymbolsActivity, ItemT9SidebarHeaderBinding.bind(viewInflate4))
                }
                if (viewType == 3) {
                    val viewInflate5 = from2.inflate(R.layout.item_t9_sidebar_add, viewGroup, false)
                    return T9SidebarFrameHolder(t9SidebarSymbolsActivity, ItemT9SidebarAddBinding.bind(viewInflate5))
                }
                // Any type not matched above, which getItemViewType gives as 2, gets the symbol
                // layout.
                if (viewType != 4) {
                    val viewInflate6 = from2.inflate(R.layout.item_t9_sidebar_symbol, viewGroup, false)
                    return T9SidebarLinearRowHolder(t9SidebarSymbolsActivity, ItemT9SidebarSymbolBinding.bind(viewInflate6))
                }
                val viewInflate7 = from2.inflate(R.layout.item_t9_sidebar_reset, viewGroup, false)
                return T9SidebarRowHolder(t9SidebarSymbolsActivity, ItemT9SidebarResetBinding.bind(viewInflate7))
            }
        }
    }
}
