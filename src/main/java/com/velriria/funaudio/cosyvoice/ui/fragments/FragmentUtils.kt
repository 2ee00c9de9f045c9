/*
 * Builds and styles a three-tab text strip and creates the feedback and history-detail fragments
 * with their arguments. buildTabs clears the container, creates one TextView per entry of
 * labelResIds, attaches a listener carrying the tab's index, and returns the views. highlightTab
 * restyles that returned list for a chosen index. createFeedbackSheet and
 * createHistoryDetailDialog copy their inputs into a Bundle and set it as the fragment's
 * arguments.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import callbacks.ValueCallback2
import com.velriria.funaudio.cosyvoice.DispatchingClickListener
import com.velriria.funaudio.cosyvoice.R
import app.ui.lists.DictationRecord

abstract class FragmentUtils {
    companion object {
        /**
         * Array order fixes the tab indices: today is 0, week is 1 and month is 2.
         */
        private val labelResIds = intArrayOf(
            R.string.ai_record_review_tab_today,
            R.string.ai_record_review_tab_week,
            R.string.ai_record_review_tab_month
        )

        /**
         * 构建 Tab 列表（纯文本样式，无背景）
         *
         * @param container 底部面板的 Tab 容器
         * @param onTabSelected Tab 切换回调
         * @return 构建好的 Tab 视图列表
         */
        fun buildTabs(container: LinearLayout, onTabSelected: ValueCallback2): ArrayList<TextView> {
            val ctx = container.context
            val density = ctx.resources.displayMetrics.density
            // Clearing first lets buildTabs run again on the same container without stacking
            // duplicate tabs.
            container.removeAllViews()

            val tabViews = ArrayList<TextView>(3)
            // The count 3 is written here and in the listener below and must match labelResIds;
            // adding a label means changing all three.
            for (i in 0 until 3) {
                val resId = labelResIds[i]
                val tv = TextView(ctx)
                tv.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                tv.gravity = Gravity.CENTER
                // Padding converts dp to pixels and truncates: at density 2.0 it is 24 px
                // horizontal and 12 px vertical, and at 1.5 it is 18 px and 9 px.
                val hPad = (12 * density).toInt()
                val vPad = (6 * density).toInt()
                tv.setPadding(hPad, vPad, hPad, vPad)
                tv.setText(resId)
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                tv.isClickable = true
                tv.isFocusable = true

                // Each tab gets its own listener built from the callback, its index i and the tab
                // count 3.
                val clickListener = DispatchingClickListener(onTabSelected, i, 3)
                tv.setOnClickListener(clickListener)
                tabViews.add(tv)
            }
            // 按顺序添加到容器
            for (tv in tabViews) {
                container.addView(tv)
            }
            return tabViews
        }

        /**
         * Tab 视觉切换
         *
         * 当前选中的 Tab 文字高亮加粗，其他 Tab 恢复默认样式。
         *
         * @param tabViews Tab 视图列表
         * @param selectedIdx 当前选中的 Tab 索引
         */
        fun highlightTab(tabViews: List<TextView?>, selectedIdx: Int) {
            // Every entry must be non-null, because the !! below throws NullPointerException; a
            // selectedIdx outside 0 until size leaves every tab in the unselected style.
            val size = tabViews.size
            for (i in 0 until size) {
                val tv = tabViews[i]!!
                val ctx: Context = tv.context
                // The selected tab gets the pill background and the medium typeface; all others
                // get the plain typeface.
                if (i == selectedIdx) {
                    tv.setBackgroundResource(R.drawable.bg_rr_tab_pill)
                    tv.setTextColor(ContextCompat.getColor(ctx, R.color.page_rr_tab_unselected_color))
                    tv.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL))
                } else {
                    // Clearing the background removes the pill from whichever tab was selected
                    // before, so one call is enough to switch tabs.
                    tv.setBackground(null)
                    tv.setTextColor(ContextCompat.getColor(ctx, R.color.page_rr_tab_selected_color))
                    tv.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL))
                }
            }
        }

        /**
         * 工厂化反馈弹窗，内部处理 Bundle 构造。
         */
        fun createFeedbackSheet(mode: Int, sessionId: String, quoteContent: String): FeedbackBottomSheetFragment {
            val sheet = FeedbackBottomSheetFragment()
            // Stores the session id, the quoted content and the int mode under separate keys.
            val args = Bundle()
            args.putString("session_id", sessionId)
            args.putString("quote_content", quoteContent)
            args.putInt("mode", mode)
            sheet.setArguments(args)
            return sheet
        }

        fun createHistoryDetailDialog(
            record: DictationRecord,
            position: Int,
            shouldStartEditing: Boolean
        ): HistoryDetailDialogFragment {
            val dialog = HistoryDetailDialogFragment()
            // Each DictationRecord field is copied under its own key, so a new field on the record
            // is not passed on unless a line is added here; position and the start-editing flag
            // are stored with them.
            val args = Bundle()
            args.putString("arg_record_content", record.content)
            args.putString("arg_record_time", record.time)
            args.putLong("arg_db_id", record.dbId)
            args.putBoolean("arg_is_mock", record.isMock)
            args.putInt("arg_result_status", record.resultStatus)
            args.putString("arg_task_id", record.taskId)
            args.putBoolean("arg_is_liked", record.isLiked)
            args.putInt("arg_item_status", record.itemStatus)
            args.putString("arg_audio_path", record.audioPath)
            args.putLong("arg_created_at_ms", record.createdAtMs)
            args.putInt("arg_position", position)
            args.putBoolean("arg_start_editing", shouldStartEditing)
            dialog.setArguments(args)
            return dialog
        }
    }
}
