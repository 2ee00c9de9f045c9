/*
 * Lets the user type one sidebar symbol in a dialog that must belong to T9SidebarSymbolsActivity.
 * The position travels in the fragment arguments, and TextSymbols parses the text; a valid result
 * is merged into the activity's list and handed to its saveSymbols. Whether the dialog edits or
 * adds is worked out again on submit, from the activity's current list.
 */
package com.velriria.funaudio.cosyvoice.ui.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.SymbolParseResult
import com.velriria.funaudio.cosyvoice.TextSymbols
import com.velriria.funaudio.cosyvoice.databinding.DialogT9SidebarSymbolInputBinding

/**
 * Enters one sidebar symbol: a new one at the end (position -1) or the one at its position. Blank
 * input and more than one symbol are refused; a symbol already in the list is not kept twice.
 */
class T9SidebarSymbolInputDialog : DialogFragment() {

    /**
     * Read from the arguments on each access, so it survives re-creation; a missing argument
     * counts as -1, a new symbol.
     */
    private val position: Int get() = requireArguments().getInt("position", -1)
    private var binding: DialogT9SidebarSymbolInputBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val activity = requireActivity() as T9SidebarSymbolsActivity
        val b = DialogT9SidebarSymbolInputBinding.inflate(inflater, container, false)
        // Any position outside the list's indices, -1 included, means add; e.g. with three
        // symbols, position 2 edits the last one and position 3 adds.
        val editing = position in activity.symbols.indices
        b.dialogTitle.setText(if (editing) R.string.t9_sidebar_symbols_input_edit else R.string.t9_sidebar_symbols_input_add)
        if (editing) b.symbolInput.setText(activity.symbols[position])
        binding = b
        b.btnCancel.setOnClickListener(DialogClickListener(this, 0))
        b.btnConfirm.setOnClickListener(DialogClickListener(this, 2))
        b.symbolInput.setOnEditorActionListener(ImeDoneListener(this))
        return b.root
    }

    fun submitSymbol() {
        // Without a binding, before the view exists, nothing is submitted.
        val b = binding ?: return
        val activity = requireActivity() as T9SidebarSymbolsActivity
        val editing = position in activity.symbols.indices
        when (val result = TextSymbols.parseSymbol(b.symbolInput.text.toString()) { TextSymbols.countGraphemes(it) }) {
            is SymbolParseResult.Ok -> {
                val list = activity.symbols.toMutableList()
                if (editing) list[position] = result.symbol!! else list.add(result.symbol!!)
                // distinct keeps the first occurrence, so an edit that repeats an earlier symbol
                // drops the edited slot; e.g. [a, b, c] with c edited to a saves [a, b] and
                // reports deduped as true.
                val distinct = list.distinct()
                activity.saveSymbols(distinct, if (editing) "edit" else "add", distinct.size < list.size, true)
                dismiss()
            }
            else -> {
                // On a failed parse the dialog stays open, so the user can correct the text.
                b.errorText.setText(if (result == SymbolParseResult.BadCharacter) R.string.t9_sidebar_symbols_input_empty else R.string.t9_sidebar_symbols_input_single)
                b.errorText.visibility = View.VISIBLE
            }
        }
    }

    companion object {
        fun newInstance(position: Int) = T9SidebarSymbolInputDialog().apply {
            arguments = Bundle().apply { putInt("position", position) }
        }
    }
}
