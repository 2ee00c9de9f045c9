/*
 * Click handler for UiLayoutSettingsActivity. 0 closes it, 1 and 2 set the "pinyin_display"
 * preference to "input" or "candidate", 3 opens the pinyin sidebar symbol settings, and any other
 * code opens the number ones.
 */
package com.velriria.funaudio.cosyvoice.ui.activities;

import android.view.View;

import com.velriria.funaudio.cosyvoice.AppPreferences;
import com.velriria.funaudio.cosyvoice.SidebarSymbolType;

public final class UiLayoutClickListener implements View.OnClickListener {
    public final int action;
    public final UiLayoutSettingsActivity activity;

    public UiLayoutClickListener(UiLayoutSettingsActivity uiLayoutSettingsActivity, int action) {
        this.action = action;
        this.activity = uiLayoutSettingsActivity;
    }

    @Override
    public final void onClick(View view) {
        UiLayoutSettingsActivity uiLayoutSettingsActivity = this.activity;
        switch (this.action) {
            case 0:
                uiLayoutSettingsActivity.finish();
                return;
            case 1:
                // Writes the value and refreshes the icons only when it actually changes, so
                // tapping the mode that is already selected does nothing. apply saves
                // asynchronously to the private "keyboard_settings" file.
                if (!AppPreferences.getPinyinDisplay(uiLayoutSettingsActivity).equals("input")) {
                    uiLayoutSettingsActivity.getSharedPreferences("keyboard_settings", 0).edit().putString("pinyin_display", "input").apply();
                    uiLayoutSettingsActivity.updateInputModeIcons();
                    return;
                }
                return;
            case 2:
                // The same guard as above, for the "candidate" value.
                if (!AppPreferences.getPinyinDisplay(uiLayoutSettingsActivity).equals("candidate")) {
                    uiLayoutSettingsActivity.getSharedPreferences("keyboard_settings", 0).edit().putString("pinyin_display", "candidate").apply();
                    uiLayoutSettingsActivity.updateInputModeIcons();
                    return;
                }
                return;
            case 3:
                uiLayoutSettingsActivity.openSidebarSymbolSettings(SidebarSymbolType.PINYIN);
                return;
            // Reached by any code other than 0 to 3, negatives included.
            default:
                uiLayoutSettingsActivity.openSidebarSymbolSettings(SidebarSymbolType.NUMBER);
                return;
        }
    }
}
