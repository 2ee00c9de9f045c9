package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ui.fragments.FragmentFactory

/** The detail's more-menu entries: 0 reloads the record, 2 asks before deleting it. */
class DetailMoreAction(private val target: Any, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        val e = target as SelreTraDetailActivity
        when (kind) {
            0 -> e.loadDetail()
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
