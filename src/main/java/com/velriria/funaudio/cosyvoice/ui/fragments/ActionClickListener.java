/*
 * Click handler for two controls of a WeeklySummaryModuleView, told apart by index: index 0
 * reloads the module's current window, and any other index runs the owner's onCalendarTap callback
 * if one is set.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class ActionClickListener implements View.OnClickListener {
    public final int index;
    public final WeeklySummaryModuleView owner;

    public ActionClickListener(int index, WeeklySummaryModuleView owner) {
        this.index = index;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (this.index) {
            case 0: {
                WeeklySummaryModuleView module = this.owner;
                // Passes the module's own stored bounds back in, so the same window is fetched
                // again.
                module.loadWindow(module.windowStart, module.windowEnd);
                break;
            }
            default: {
                Function0<?> onCalendarTap = this.owner.onCalendarTap;
                if (onCalendarTap != null) {
                    onCalendarTap.invoke();
                }
                break;
            }
        }
    }
}
