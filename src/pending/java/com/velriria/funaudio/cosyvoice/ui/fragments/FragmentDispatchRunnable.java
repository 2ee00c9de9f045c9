/*
 * Runnable that performs one deferred UI step on a target fragment, chosen by kind. Kind 0
 * refreshes the home content, kind 1 clears the hot-words hint flag and hides its banner, and kind
 * 2 dismisses an option sheet. Kind 3 scrolls the review date picker to its selected day's month,
 * and any other kind scrolls the weekly range picker to its range end's month. The target is cast
 * per kind, so a mismatched pair throws ClassCastException.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.velriria.funaudio.cosyvoice.tools.DateKeyUtils;

import java.util.TimeZone;

import databinding.FragmentBinding;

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
                home.refreshContent();
                break;
            case 1:
                HotWordsFragment hotWords = (HotWordsFragment) self;
                // The flag is cleared even when the binding is already gone.
                hotWords.hintBannerScheduled = false;
                FragmentBinding binding = hotWords.binding;
                if (binding != null) {
                    View hintBanner = binding.hintBanner;
                    if (hintBanner != null) {
                        hintBanner.setVisibility(8);
                    }
                }
                break;
            case 2:
                OptionListSheetFragment optionSheet = (OptionListSheetFragment) self;
                // Allowing state loss lets the dismissal run after the host has saved its state,
                // where a plain dismiss would throw.
                optionSheet.dismissAllowingStateLoss();
                break;
            case 3:
                TimeZone dateZone = DateKeyUtils.gmt8Zone;
                ReviewDatePickerSheetFragment reviewPicker = (ReviewDatePickerSheetFragment) self;
                reviewPicker.scrollToMonth(DateKeyUtils.toMonthKey(reviewPicker.selectedDay), false);
                break;
            default:
                TimeZone rangeZone = WeeklyRangePickerSheetFragment.gmt8TimeZone;
                TimeZone keyZone = DateKeyUtils.gmt8Zone;
                WeeklyRangePickerSheetFragment rangePicker = (WeeklyRangePickerSheetFragment) self;
                rangePicker.scrollToMonth(DateKeyUtils.toMonthKey(rangePicker.rangeEnd), false);
                break;
        }
    }
}
