/*
 * Shows a dialog whose title and prefilled text depend on whether action is a WordEditAction:
 * editing puts the word in the field with the cursor at its end, and adding leaves it empty. The
 * binding exists from onCreateView until onDestroyView. Submit and cancel clicks both go to
 * HotWordDialogClickListener, told apart by its number argument.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.DialogFragment
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.databinding.DialogHotWordInputBinding

/**
 * Input dialog for adding hot words (comma or line separated) or editing one hot word.
 */
class HotWordInputDialogFragment(
    val action: HotWordAction = HotWordAction.ResetState,
    val submitCallback: (suspend (List<String>) -> Any?)? = null,
    val editCallback: ((String) -> Any?)? = null,
) : DialogFragment() {

    /**
     * Non-null only between onCreateView and onDestroyView, so prepareDismiss does nothing outside
     * that span.
     */
    var binding: DialogHotWordInputBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = DialogHotWordInputBinding.inflate(inflater, container, false)
        binding = b
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Recreated by the system (a rotation), the dialog has lost its word and callbacks: it closes.
        if (submitCallback == null && editCallback == null) return dismiss()
        // onCreateView has just set the binding, so the assertion holds here.
        val b = binding!!
        val edit = action as? HotWordAction.WordEditAction
        b.tvTitle.setText(if (edit == null) R.string.hotword_add_title else R.string.hotword_edit_title)
        if (edit != null) {
            b.etInput.setText(edit.word)
            // Puts the cursor after the last character, for example at index 5 for "hello".
            b.etInput.setSelection(edit.word.length)
        }
        // 0 marks submit and 1 marks cancel for the shared listener class.
        b.btnSubmit.setOnClickListener(HotWordDialogClickListener(this, 0))
        b.btnCancel.setOnClickListener(HotWordDialogClickListener(this, 1))
    }

    /** Hides the soft keyboard before the dialog goes. */
    fun prepareDismiss() {
        val input = binding?.etInput ?: return
        val imm = input.context.getSystemService(InputMethodManager::class.java)
        imm?.hideSoftInputFromWindow(input.windowToken, 0)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the fragment keeps no reference to the destroyed views.
        binding = null
    }
}
