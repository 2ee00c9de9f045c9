/*
 * Reports the outcome of a save by showing a toast and recording the result, with kind choosing
 * where the result is recorded: 0 records it through HistoryDetailDialogFragment and any other
 * value through InputMethodHistoryFragment. Apart from that, both branches behave the same. A
 * SaveResultSuccess shows the success string in success style and records "success", and a Failure
 * shows the failure string in error style and records "fail".
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Failure
import com.velriria.funaudio.cosyvoice.tools.Result
import com.velriria.funaudio.cosyvoice.tools.SaveResultSuccess
import com.velriria.funaudio.cosyvoice.tools.ToastUtils

/**
 * Toasts are shown through the stored context, so that context must still be usable when the
 * result is delivered.
 */
class ToastResultHandler(
    val context: Context,
    fragment: Fragment,
    val kind: Int
) : (Result) -> Unit {

    /**
     * Only SaveResultSuccess and Failure are handled. Any other Result shows no toast and records
     * nothing.
     */
    override fun invoke(result: Result): Unit {
        when (kind) {
            0 -> {
                val style = ToastUtils.Style.SUCCESS
                when (result) {
                    is SaveResultSuccess -> {
                        // A null anchor view is passed, so the toast relies only on the context
                        // and on no fragment view.
                        ToastUtils.showResourceText(
                            context,
                            R.string.save_success,
                            null as View?,
                            style
                        )
                        HistoryDetailDialogFragment.trackDownloadResult(
                            "success"
                        )
                    }
                    is Failure -> {
                        ToastUtils.showResourceText(
                            context,
                            R.string.save_failure,
                            null as View?,
                            ToastUtils.Style.ERROR
                        )
                        HistoryDetailDialogFragment.trackDownloadResult(
                            "fail"
                        )
                    }
                }
            }
            else -> {
                val style = ToastUtils.Style.SUCCESS
                when (result) {
                    is SaveResultSuccess -> {
                        ToastUtils.showResourceText(
                            context,
                            R.string.save_success,
                            null as View?,
                            style
                        )
                        // Identical to kind 0 except that the result is recorded through
                        // InputMethodHistoryFragment.
                        InputMethodHistoryFragment.trackDownloadResult(
                            "success"
                        )
                    }
                    is Failure -> {
                        ToastUtils.showResourceText(
                            context,
                            R.string.save_failure,
                            null as View?,
                            ToastUtils.Style.ERROR
                        )
                        InputMethodHistoryFragment.trackDownloadResult(
                            "fail"
                        )
                    }
                }
            }
        }
    }
}
