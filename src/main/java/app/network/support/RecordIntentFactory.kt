package app.network.support

import android.content.Context
import android.content.Intent
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.NewRecordActivity

/**
 * Build copy: only the recording page's intent; the network strategy parts of the merged class are
 * in the full file in src/pending.
 */
class RecordIntentFactory(@JvmField val strategyType: Int) {
    // 封装录制页面的 Intent 创建
    companion object {
        @JvmStatic
        fun createRecordIntent(
            context: Context,
            recordTitle: String = "",
            pageSource: String? = null
        ): Intent {

            // The title extra is always set, even to an empty string, while the page source extra
            // is added only when it is non-null.
            val i = Intent(context, NewRecordActivity::class.java).apply {
                putExtra("record_title", recordTitle)
                pageSource?.let { putExtra("page_source", it) }
            }

            return i
        }
    }
}
