/*
 * One click listener class handles many hot-words screen controls by switching on an integer
 * action code fixed per instance: source filter chips, tab switching, the skill-style create and
 * feedback entries, entering and leaving multi-select, batch delete, the hint banner, and the
 * share entries. Most branches log a click with Stat.track before acting on the fragment. Several
 * branches read or change the fragment's adapter selection state and dereference its binding with
 * !!, so they must only run while the fragment's view exists. Batch delete registers a
 * fragment-result listener before showing the confirm dialog, so the dialog's answer reaches
 * FragmentResultHandler2.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.content.Context
import android.content.Intent
import android.view.View
import com.velriria.funaudio.cosyvoice.DictationStyleManager
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.activities.SkillStyleEditorActivity

/**
 * Codes 0 through 14 have branches. Any other value falls through to loadHotwords, so an unmapped
 * code reloads the list rather than failing.
 */
class HotWordsClickListener(val fragment: HotWordsFragment, val action: Int) : View.OnClickListener {
    public override fun onClick(v: View) {
        when (action) {
            0 -> fragment.setSourceFilter(HotWordsFragment.SourceFilter.ALL)

            1 -> fragment.setSourceFilter(HotWordsFragment.SourceFilter.AUTO)
            2 -> fragment.setSourceFilter(HotWordsFragment.SourceFilter.MANUAL)
            3 -> {
                val styleCount: Int = DictationStyleManager.styles.size
                // Creation is capped at three styles. With styles.size == 3 or more, the limit
                // click is tracked and a toast shown instead of opening the editor; with 2 styles
                // the editor opens.
                if (styleCount >= 3) {
                    Stat.track("click", 110,
                        mapOf("position" to "skill_style_create_limit", "source" to "client"),
                        Stat.Priority.LOW)
                    ToastUtils.showResourceText(
                        fragment.requireContext(),
                        R.string.skill_style_limit_toast
                    )
                } else {
                    Stat.track("click", 110, mapOf("position" to "skill_style_create_entry"), Stat.Priority.LOW)
                    fragment.startActivity(Intent(fragment.requireContext(), SkillStyleEditorActivity::class.java))
                }
            }

            4 -> {
                Stat.track("click", 110, mapOf("position" to "skill_style_feedback_more_styles"), Stat.Priority.LOW)
                ToastUtils.showResourceText(fragment.requireContext(), R.string.skill_style_feedback_coming_soon)
            }

            5 -> {
                val adapter = fragment.adapter
                // Tapping delete with nothing selected leaves multi-select instead of asking to
                // confirm an empty delete. The return also skips the tracking below.
                if (adapter.selectedIds.isEmpty()) {
                    Logger.d("HotWordsFragment", "onBatchDeleteTapped: no selection, exit multi-select")
                    fragment.exitMultiSelect()
                    return
                }
                Stat.track("click", 110,
                    mapOf("position" to "hot_words_batch_del_tap", "count" to adapter.selectedIds.size.toString()),
                    Stat.Priority.LOW)
                // The listener is registered under the same request key that is passed to the
                // dialog, and before show, so the confirm result has a receiver. Tying it to the
                // view lifecycle owner drops it when the view is destroyed.
                fragment.getParentFragmentManager().setFragmentResultListener("request_batch_delete_hotword",
                    fragment.getViewLifecycleOwner(), FragmentResultHandler2(fragment))
                val dialog = FragmentFactory.newConfirmDialog(
                    fragment.getString(R.string.hotwords_batch_delete_confirm_title),
                    fragment.getString(R.string.hotwords_batch_delete_confirm_message),
                    fragment.getString(R.string.common_delete),
                    fragment.getString(R.string.common_cancel),
                    "request_batch_delete_hotword", "warning"
                )
                dialog.show(fragment.getParentFragmentManager(), "confirm_batch_delete_hotword")
            }

            6 -> fragment.switchTab(false)
            7 -> fragment.switchTab(true)
            8 -> {
                Stat.track("click", 110, mapOf("position" to "hot_words_batch_enter"), Stat.Priority.LOW)
                val adapter = fragment.adapter
                // The tracking above runs first, so a repeat tap is still counted even though
                // entering multi-select is then a no-op.
                if (adapter.selectionMode) return
                Logger.d("HotWordsFragment", "enterMultiSelect")
                adapter.selectionMode = true
                // Clearing the ids makes every row start unselected in the new mode. The
                // notifyDataSetChanged at the end rebinds all rows against the new selectionMode.
                adapter.selectedIds.clear()
                fragment.binding!!.normalToolbar.setVisibility(View.GONE)
                fragment.binding!!.multiSelectToolbar.setVisibility(View.VISIBLE)
                fragment.binding!!.hintBanner.setVisibility(View.GONE)
                fragment.updateHintBanner()
                fragment.binding!!.multiSelectBar.setVisibility(View.VISIBLE)
                fragment.binding!!.multiSelectActions.setVisibility(View.VISIBLE)
                fragment.updateSelectionCount()
                adapter.notifyDataSetChanged()
            }

            // Codes 9 and 10 take the same path.
            9 -> fragment.onAddHotWordClicked()
            10 -> fragment.onAddHotWordClicked()
            11 -> fragment.exitMultiSelect()
            // Records the dismissal as hotwords_hint_banner_dismissed in the private hotwords_page
            // preferences. apply writes without blocking the click.
            12 -> {
                (fragment.requireContext().getSharedPreferences("hotwords_page", Context.MODE_PRIVATE).edit()
                    .putBoolean("hotwords_hint_banner_dismissed", true)).apply()
                fragment.binding!!.hintBanner.setVisibility(View.GONE)
                Stat.track("click", 110, mapOf("position" to "hot_words_banner_close"), Stat.Priority.LOW)
            }

            // Codes 13 and 14 differ only in the tracked position; both start the same share with
            // the "hotword" tag.
            13 -> {
                Stat.track("click", 110, mapOf("position" to "hot_words_share_entry"), Stat.Priority.LOW)
                fragment.performEquityShare("hotword")
            }

            14 -> {
                Stat.track("click", 110, mapOf("position" to "hot_words_share_persistent"), Stat.Priority.LOW)
                fragment.performEquityShare("hotword")
            }

            else -> fragment.loadHotwords()
        }
    }
}
