/*
 * Builds the intent that opens the recording detail screen and looks up a polish style by key. It
 * also acts as a lazily created singleton callback. Its menu and profile callbacks do nothing,
 * while both RPC outcomes log the user out and overwrite one request header.
 */
package app.compat2

import android.content.Context
import android.content.Intent

import com.ali.user.mobile.callback.RpcRequestCallback
import com.ali.user.mobile.rpc.RpcResponse
import com.ali.user.mobile.service.RpcService
import com.ali.user.mobile.service.ServiceFactory
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.SelreTraDetailActivity

import menu.MenuCallback
import menu.MenuModel

import java.io.Serializable
import java.util.concurrent.atomic.AtomicBoolean

/**
 * SelreTra Intent 构建工具。
 */
class SelreTraIntents : RpcRequestCallback, MenuCallback, androidx.profileinstaller.e_2 {

    /**
     * Menu close, the serializable callback and `i()` are deliberate no-ops.
     */
    override fun onCloseMenu(menu: MenuModel?, allMenusAreClosing: Boolean) {}

    override fun e(serializable: Serializable?, code: Int) {}

    override fun onOpenSubMenu(menu: MenuModel?): Boolean {
        return false
    }

    override fun i() {}

    /**
     * Errors take the same path as success, so any response ends in a logout.
     */
    override fun onError(response: RpcResponse?) {
        onSuccess(response)
    }

    /**
     * Each call fetches the RpcService again from ServiceFactory and then overwrites the header
     * value.
     */
    override fun onSuccess(response: RpcResponse?) {
        ServiceFactory.getService(RpcService::class.java).logout()
        ServiceFactory.getService(RpcService::class.java).setHeader("x-disastergrd", "")
    }

    /**
     * Keys under which the detail activity's extras are stored.
     */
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
            return Intent(context, SelreTraDetailActivity::class.java).apply {
                putExtra(EXTRA_RECORD_ID, recordId)
                putExtra(EXTRA_TITLE, title)
                // Always false here, and a null pageSource is still stored as an extra.
                putExtra(EXTRA_FROM_NEW_RECORD, false)
                putExtra(EXTRA_INITIAL_TAB, initialTab)
                putExtra(EXTRA_PAGE_SOURCE, pageSource)
            }
        }

        /**
         * 根据风格名称查找预设风格对象。
         */
        @JvmStatic
        fun findPolishStyle(name: String?): AppPreferences.PolishStyle? {
            // Matches keys by equals, so a null name returns null; if keys repeat, the first
            // declared entry wins.
            return AppPreferences.PolishStyle.entries.firstOrNull { it.key.equals(name) }

        }

        /**
         * 单例实例。
         */
        @Volatile
        @JvmField
        var instance: SelreTraIntents? = null

        @JvmStatic
        fun getInstance(): SelreTraIntents {
            if (instance == null) {
                synchronized(SelreTraIntents::class.java) {
                    if (instance == null) {
                        val intents = SelreTraIntents()
                        AtomicBoolean(false)
                        instance = intents
                    }
                }
            }
            return instance!!
        }
    }
}
