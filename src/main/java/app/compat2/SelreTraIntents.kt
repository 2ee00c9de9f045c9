package app.compat2

import android.content.Context
import android.content.Intent

import com.velriria.funaudio.cosyvoice.selretra.ui.activities.SelreTraDetailActivity

/**
 * SelreTra Intent 构建工具。
 * Build copy: the detail intent only; the whole class (its login, menu and profile callbacks) is in src/pending.
 */
class SelreTraIntents {

    companion object {
        const val EXTRA_RECORD_ID = "record_id"
        const val EXTRA_TITLE = "title"
        const val EXTRA_FROM_NEW_RECORD = "from_new_record"
        const val EXTRA_PAGE_SOURCE = "page_source"
        const val EXTRA_INITIAL_TAB = "initial_tab"

        /**
         * 打开录音详情页的 Intent。
         *
         * @param initialTab 不传时默认 1。
         */
        @JvmStatic
        fun createDetailIntent(
            context: Context,
            recordId: String,
            title: String,
            initialTab: Int = 1,
            pageSource: String?
        ): Intent {
            // from_new_record is always false here. A null pageSource is stored as a null extra.
            return Intent(context, SelreTraDetailActivity::class.java).apply {
                putExtra(EXTRA_RECORD_ID, recordId)
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_FROM_NEW_RECORD, false)
                putExtra(EXTRA_INITIAL_TAB, initialTab)
                putExtra(EXTRA_PAGE_SOURCE, pageSource)
            }
        }
    }
}
