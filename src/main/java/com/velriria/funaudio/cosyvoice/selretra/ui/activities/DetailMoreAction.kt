/*
 * Runs one more-menu entry, picked by kind, against the detail activity passed in as target. Kind
 * 0 calls its reload. Kind 1 builds a two-field dialog that asks the shown tab's fragment to
 * replace every match. Kind 2 shows a confirm dialog whose answer goes to the activity's
 * request_delete_record listener.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.SelreTraOriginalFragment
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.SelreTraSummaryFragment
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.fragments.FragmentFactory

/**
 * The detail's more-menu entries: 0 reloads the record, 1 replaces a text in the shown tab (the
 * tab then shows the result in its edit mode, kept by Save or dropped by Cancel), 2 asks before
 * deleting it.
 */
class DetailMoreAction(private val target: Any, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        // target must be a SelreTraDetailActivity, or the cast throws ClassCastException.
        val e = target as SelreTraDetailActivity
        // A kind other than 0, 1 or 2 does nothing and still returns Unit.
        when (kind) {
            0 -> e.loadDetail()
            1 -> {
                val find = EditText(e).apply { setHint(R.string.memo_replace_find_hint) }
                val replacement = EditText(e).apply { setHint(R.string.memo_replace_with_hint) }
                val fields = LinearLayout(e).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(find)
                    addView(replacement)
                }
                AlertDialog.Builder(e)
                    .setView(fields)
                    .setPositiveButton(R.string.selretra_detail_more_replace) { _, _ ->
                        val text = find.text.toString()
                        val with = replacement.text.toString()
                        // An empty find text closes the dialog with no change and no toast.
                        if (text.isEmpty()) return@setPositiveButton
                        // A tab without the text (or the locked summary) stays as it was.
                        val replaced = when (val f = e.getCurrentEditableFragment()) {
                            is SelreTraOriginalFragment -> f.replaceAll(text, with)
                            is SelreTraSummaryFragment -> !e.isMasked() && f.replaceAll(text, with)
                            else -> false
                        }
                        if (!replaced) ToastUtils.showResourceText(e, R.string.memo_replace_not_found)
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            }
            // The result key matches the one SelreTraDetailActivity registers in onCreate, so a
            // confirm here reaches that listener.
            2 -> FragmentFactory.newConfirmDialog(
                e.getString(R.string.selretra_detail_delete_title),
                e.getString(R.string.selretra_detail_delete_message),
                e.getString(R.string.selretra_detail_more_delete),
                e.getString(R.string.common_confirm_cancel),
                "request_delete_record",
            ).show(e.supportFragmentManager, "delete_confirm")
        }
        return Unit
    }
}
