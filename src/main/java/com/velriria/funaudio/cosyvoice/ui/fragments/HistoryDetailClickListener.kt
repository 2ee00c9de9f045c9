/*
 * Acts on taps within the history screens and returns a value as an ActionCallback. Kind 0 builds
 * the detail dialog's popup menu and binds its download entry to a new instance of this class with
 * kind 1. Kind 1 downloads that recording, kind 2 opens a weekly range picker seeded with the
 * summary's window, kind 3 looks up a language label and any other kind forwards to a share
 * callback. All state is read from the target fragment or view.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import callbacks.ActionCallback
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.TranslationLanguageOption
import com.velriria.funaudio.cosyvoice.VoiceInputManager
import com.velriria.funaudio.cosyvoice.WeeklySummary
import com.velriria.funaudio.cosyvoice.tools.RecordAudioDownloader
import com.velriria.funaudio.cosyvoice.ui.widgets.PopupMenuItem
import com.velriria.funaudio.cosyvoice.ui.widgets.PopupMenuPanel
import java.io.File

class HistoryDetailClickListener(
    val kind: Int,
    val target: Any,
    val payload: Any
) : ActionCallback {

    /**
     * Every branch returns Unit except kind 3, which returns the localized label string. Callers
     * that need a value can only get one from that branch.
     */
    override fun invoke(): Any {
        return when (kind) {
        0 -> { val view = payload as View
                val moreBtn = view.findViewById<ImageView>(R.id.historyDetailMore)
                with(target as HistoryDetailDialogFragment) {
                    // Any non-zero resultStatus counts as an error. Error records get no edit or
                    // copy entry, but can still get download and ink-note entries.
                    val isError = record.resultStatus != 0
                    val items = mutableListOf<PopupMenuItem>()
                    if (!isError) {
                        // The edit entry is left out while the dialog is already in the editing
                        // state.
                        if (editState != HistoryDetailDialogFragment.EditState.EDITING) {
                            items.add(PopupMenuItem(
                                iconRes = R.drawable.ic_popup_menu_edit,
                                title = getString(R.string.history_detail_menu_edit),
                                onClick = HistoryDetailAction(this, 2),
                            ))
                        }
                        items.add(PopupMenuItem(
                            iconRes = R.drawable.ic_popup_menu_copy,
                            title = getString(R.string.history_detail_menu_copy),
                            onClick = HistoryDetailAction(this, 0),
                        ))
                    }
                    // The download entry is offered only on API 29 (Q) and above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Prefer the locally cached recording of the task, then fall back to the stored audio path
                        val localFile = (if (record.taskId.isNotBlank()) {
                            // Each step must pass: a non-blank taskId, then a non-null, non-blank
                            // native path, then an existing file. Any failure yields null and
                            // moves to audioPath, which gets the same blank and existence checks.
                            // If both fail, no download entry is added.
                            VoiceInputManager.nativeGetLocalOggPath(record.taskId)?.takeIf { it.isNotBlank() }?.let { File(it) }?.takeIf { it.exists() }
                        } else null) ?: record.audioPath.takeIf { it.isNotBlank() }?.let { File(it) }?.takeIf { it.exists() }
                        localFile?.let {
                            items.add(PopupMenuItem(
                                iconRes = R.drawable.ic_popup_menu_download,
                                title = getString(R.string.history_detail_menu_download),
                                onClick = HistoryDetailClickListener(1, this, it)
                            ))
                        }
                    }
                    // The ink-note entry is added for every record, including error records, so
                    // the menu always has at least this item. Items appear in the order edit,
                    // copy, download, ink note.
                    items.add(PopupMenuItem(
                        iconRes = R.drawable.ic_popup_menu_create_ink_note,
                        title = getString(R.string.history_detail_menu_create_ink_note),
                        onClick = HistoryDetailAction(this, 3),
                    ))
                    // The panel is anchored below the end of the historyDetailMore button found
                    // inside the payload view, and is tied to the dialog's view lifecycle.
                    PopupMenuPanel(
                        context = requireContext(),
                        items = items,
                        viewLifecycleOwner = viewLifecycleOwner,
                ).showBelowEnd(moreBtn)
                }
                Unit
            }
        1 -> { Stat.track("click", 110, mapOf("position" to "home_history_download"), Stat.Priority.LOW)
                with(target as HistoryDetailDialogFragment) {
                    // The click is tracked first. If the dialog has no context, the download is
                    // then silently skipped.
                    context?.let { ctx ->
                        RecordAudioDownloader.download(ctx, viewLifecycleOwner.lifecycleScope, payload as File, record.createdAtMs,
                            ToastResultHandler(ctx, this, 0))
                    }
                }
                Unit
            }
        // The picker receives the summary's current window as its start and end arguments. It
        // reports a chosen range through HistoryFragmentAction(fragment, 2) and is shown in
        // HistoryFragment's child fragment manager.
        2 -> { val fragment = target as HistoryFragment
                val summary = payload as WeeklySummaryModuleView
                val windowStart = summary.windowStart
                val windowEnd = summary.windowEnd
                val sheet = WeeklyRangePickerSheetFragment()
                val bundle = Bundle()
                bundle.putString("arg_start_date", windowStart)
                bundle.putString("arg_end_date", windowEnd)
                sheet.arguments = bundle
                sheet.onRangeSelected = HistoryFragmentAction(fragment, 2)
                sheet.show(fragment.childFragmentManager, "weekly_range_picker_sheet")
                Unit
        }
        3 -> { (target as TranslationLanguageSheetFragment).getString((payload as TranslationLanguageOption).labelRes)
        }
        else -> { (target as WeeklySummaryModuleView).onShareTap?.invoke(payload as WeeklySummary)
                Unit
        }
        }
    }

}
