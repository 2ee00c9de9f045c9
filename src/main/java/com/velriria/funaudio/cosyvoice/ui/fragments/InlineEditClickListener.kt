/*
 * Handles the save and cancel buttons of an inline editor for one TagDetailItem inside a
 * TagStarmapView, with mode 0 meaning save and any other value meaning cancel. Both paths hide the
 * soft keyboard first. Save compares the typed text with the stored content. Unchanged text just
 * swaps the edit layout back to the display layout. Changed text goes through
 * DailyReviewApi.updateItem: a non-zero return code counts as failure and restores the display
 * layout, while success hands control to the host's refresh. Cancel restores the stored text and
 * swaps the layouts.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.velriria.funaudio.cosyvoice.DailyReviewApi
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.TagDetailItem
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils

/** 内容编辑区 确认保存/取消 按钮共用的 inline-edit 处理器, mode 区分点击的按钮. */
class InlineEditClickListener(
    private val host: TagStarmapView,
    private val item: TagDetailItem,
    private val input: EditText,
    private val displayLayout: View,
    private val editLayout: View,
    private val mode: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        host.let { host ->
            val item = item
            when (mode) {
                // 保存
                0 -> {
                    val imm = host.context.getSystemService(
                        android.content.Context.INPUT_METHOD_SERVICE
                    ) as? InputMethodManager
                    // A missing InputMethodManager is skipped, and the keyboard is then left as it
                    // is.
                    imm?.hideSoftInputFromWindow(input.windowToken, 0)
                    val newContent = input.text.toString()
                    val summaryId = item.summaryId
                    // The comparison is an exact string match, so "abc " against "abc" counts as a
                    // change and calls updateItem.
                    if (newContent == item.content) {
                        Logger.i("TagStarmapModuleView", "edit unchanged summaryId=$summaryId")
                        editLayout.visibility = View.GONE
                        displayLayout.visibility = View.VISIBLE
                    } else {
                        // The update runs synchronously inside the click handler, and only a
                        // return code of 0 is treated as success.
                        val rc = DailyReviewApi.updateItem(summaryId, newContent)
                        if (rc != 0) {
                            Logger.e(
                                "TagStarmapModuleView",
                                "updateItem failed rc=$rc summaryId=$summaryId"
                            )
                            ToastUtils.showResourceText(
                                host.context,
                                R.string.toast_failed_to_generate_speech,
                                style = ToastUtils.Style.ERROR
                            )
                            // 编辑失败时恢复原样
                            editLayout.visibility = View.GONE
                            // On failure the input still holds the edited text, because only
                            // cancel resets it.
                            displayLayout.visibility = View.VISIBLE
                        } else {
                            Logger.i("TagStarmapModuleView", "updateItem success summaryId=$summaryId")
                            // On success the layouts are not toggled here, and the host's refresh
                            // with reason "edit" is left to update the display.
                            host.refresh("edit")
                        }
                    }
                }

                // 取消
                else -> {
                    val imm = host.context.getSystemService(
                        android.content.Context.INPUT_METHOD_SERVICE
                    ) as? InputMethodManager
                    imm?.hideSoftInputFromWindow(input.windowToken, 0)
                    // The input is reset to the stored content so the next edit starts from the
                    // saved text.
                    input.setText(item.content)
                    editLayout.visibility = View.GONE
                    displayLayout.visibility = View.VISIBLE
                    Logger.i("TagStarmapModuleView", "cancel inline edit summaryId=${item.summaryId}")
                }
            }
        }
    }
}
