/*
 * Runnable that performs one deferred UI step on a target fragment, chosen by kind. Kind 0
 * refreshes a HomeFragment, kind 1 clears the hot-words hint flag and hides its hint tip, kind 2
 * dismisses an option sheet, and any other kind scrolls a weekly range picker to the month of its
 * range end. The target is cast to the class its kind expects, so a mismatched pair throws
 * ClassCastException when run.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments;

import android.view.View;

import com.velriria.funaudio.cosyvoice.tools.DateKeyUtils;

import androidx.fragment.app.Fragment;

import com.velriria.funaudio.cosyvoice.databinding.FragmentHotWordsV2Binding;

public final class FragmentDispatchRunnable implements Runnable {
    public final int kind;
    public final Fragment target;

    public FragmentDispatchRunnable(Fragment target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        Fragment self = this.target;
        switch (this.kind) {
            case 0:
                HomeFragment home = (HomeFragment) self;
                home.refreshView();
                break;
            case 1:
                HotWordsFragment hotWords = (HotWordsFragment) self;
                hotWords.setHintVisible(false);
                FragmentHotWordsV2Binding binding = hotWords.getBinding();
                if (binding != null) {
                    View hintBanner = binding.addHintTip;
                    if (hintBanner != null) {
                        // 8 is View.GONE; the binding check skips this step once the view is
                        // destroyed.
                        hintBanner.setVisibility(8);
                    }
                }
                break;
            case 2:
                OptionListSheetFragment optionSheet = (OptionListSheetFragment) self;
                optionSheet.dismissAllowingStateLoss();
                break;
            default:
                // Build copy: kind 3 (the review date picker) stays in src/pending.
                WeeklyRangePickerSheetFragment rangePicker = (WeeklyRangePickerSheetFragment) self;
                rangePicker.scrollToMonth(DateKeyUtils.toMonthKey(rangePicker.getRangeEnd()), false);
                break;
        }
    }
}
