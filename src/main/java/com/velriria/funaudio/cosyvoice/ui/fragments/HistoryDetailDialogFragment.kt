/*
 * Builds a DictationRecord from the fragment arguments, shows its time and text, and swaps the
 * text view for an editor through switchToState, the one place where the views follow editState.
 * Edits live in editedContent, and toggleEditMode leaves the editor without saving. The save
 * button, the done button and the more menu go through DialogActionListener. onCreate must run
 * before any view code because it fills record and editedContent, and the binding exists only
 * between onCreateView and onDestroyView.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.core.view.isVisible
import app.ui.lists.DictationRecord
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.databinding.DialogHistoryDetailBinding

/**
 * One input-method history record as a full-height sheet: its text, an edit mode whose save goes back
 * to the list through "request_edit_record", and a menu (edit, copy, ink note); done saves and closes.
 */
class HistoryDetailDialogFragment : BottomSheetDialogFragment() {

    /** What the text area shows: the stored text (edited or not), the text just saved, or the editor. */
    enum class EditState { VIEW_UNEDITED, VIEW_EDITED, JUST_EDITED, EDITING }

    val logTag = "HistoryDetailDialog"
    var _binding: DialogHistoryDetailBinding? = null
    /**
     * Throws outside the view lifecycle; switchToState and exitEditModeAndCursor use the nullable
     * field instead.
     */
    val binding: DialogHistoryDetailBinding get() = _binding!!
    lateinit var record: DictationRecord
    var position = 0
    /** The text as last saved in this dialog; starts as the record's. */
    var editedContent = ""
    var editState = EditState.VIEW_UNEDITED
    val content: String get() = editedContent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing string arguments become empty strings, and missing numbers and flags take the
        // Bundle defaults of 0 and false.
        val args = requireArguments()
        record = DictationRecord(
            content = args.getString("arg_record_content").orEmpty(),
            time = args.getString("arg_record_time").orEmpty(),
            dbId = args.getLong("arg_db_id"),
            isMock = args.getBoolean("arg_is_mock"),
            resultStatus = args.getInt("arg_result_status"),
            taskId = args.getString("arg_task_id").orEmpty(),
            isLiked = args.getBoolean("arg_is_liked"),
            itemStatus = args.getInt("arg_item_status"),
            audioPath = args.getString("arg_audio_path").orEmpty(),
            createdAtMs = args.getLong("arg_created_at_ms"),
        )
        position = args.getInt("arg_position")
        // Until a save happens, the editor opens on the stored text.
        editedContent = record.content
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.setOnShowListener(BottomSheetShowListener(dialog, resources.displayMetrics.heightPixels, this))
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = DialogHistoryDetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding
        b.timeText.text = record.time
        b.textView.text = record.displayContent(requireContext())
        // The menu and done buttons each wrap their action in a kind-1 DialogActionListener, while
        // the save button uses kind 0 with the fragment itself.
        b.historyDetailMore.setOnClickListener(DialogActionListener(1, HistoryDetailClickListener(0, this, view)))
        b.saveButton.setOnClickListener(DialogActionListener(0, this))
        b.doneButton.setOnClickListener(DialogActionListener(1, HistoryDetailAction(this, 1)))
        // Result status 1 opens in VIEW_EDITED, which shows the edited label; any other status
        // opens in VIEW_UNEDITED.
        switchToState(if (record.resultStatus != 1) EditState.VIEW_UNEDITED else EditState.VIEW_EDITED)
        // The editor is opened only after the first state is set, so leaving it without saving
        // returns to that state.
        if (requireArguments().getBoolean("arg_start_editing")) toggleEditMode()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    fun switchToState(state: EditState) {
        // The state is stored even when there is no view, so the next toggle still sees it.
        editState = state
        val b = _binding ?: return
        val editing = state == EditState.EDITING
        b.textView.isVisible = !editing
        b.editText.isVisible = editing
        b.saveButton.isVisible = editing
        // Example: JUST_EDITED shows the label with the saved text, VIEW_EDITED shows it with the
        // edited text, and the other two states hide it.
        b.editedLabel.isVisible = state == EditState.VIEW_EDITED || state == EditState.JUST_EDITED
        b.editedLabel.setText(if (state == EditState.JUST_EDITED) R.string.history_edit_saved else R.string.history_detail_edited)
    }

    /** Opens the editor on the current text, or leaves it without saving. */
    fun toggleEditMode() {
        if (editState == EditState.EDITING) {
            exitEditModeAndCursor()
            // Example: with the text unchanged and status 0 the view returns to unedited; with
            // status 1, or after any saved change, it stays edited.
            switchToState(
                if (editedContent == record.content && record.resultStatus != 1) EditState.VIEW_UNEDITED
                else EditState.VIEW_EDITED
            )
            // Turns back on the outside-touch dismissal that entering the editor turned off.
            dialog?.setCanceledOnTouchOutside(true)
            return
        }
        val edit = binding.editText
        // The editor reloads editedContent on each entry, so text typed and then left without
        // saving is dropped.
        edit.setText(editedContent)
        switchToState(EditState.EDITING)
        edit.requestFocus()
        edit.setSelection(edit.length())
        // Edit mode blocks outside-touch dismissal, so a stray tap does not drop the edit.
        dialog?.setCanceledOnTouchOutside(false)
    }

    /** Saves the edit in progress as the save button does; outside edit mode nothing is pending. */
    fun saveChanges() {
        // Goes through the same kind-0 listener as the save button, so both paths save the same
        // way.
        if (editState == EditState.EDITING) DialogActionListener(0, this).onClick(binding.saveButton)
    }

    fun exitEditModeAndCursor() {
        val edit = _binding?.editText ?: return
        edit.clearFocus()
        (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(edit.windowToken, 0)
    }

    companion object {
        /** The detail's download reports its result as the list's does. */
        @JvmStatic
        fun trackDownloadResult(result: String) = InputMethodHistoryFragment.trackDownloadResult(result)
    }
}
