/*
 * Click listener for the Chinese layout picker sheet, dispatching on index: 0 and 1 select the
 * "qwerty" and "t9" layouts, 2 opens the T9 sidebar symbols screen with sidebar_type "pinyin", and
 * any other index opens it with "number".
 */
package com.velriria.funaudio.cosyvoice.ui.fragments;

import android.content.Intent;
import android.view.View;

import com.velriria.funaudio.cosyvoice.ui.activities.T9SidebarSymbolsActivity;

public final class LayoutPickerClickListener implements View.OnClickListener {
    public final int index;
    public final ChineseLayoutPickerBottomSheet sheet;

    public LayoutPickerClickListener(ChineseLayoutPickerBottomSheet sheet, int index) {
        this.index = index;
        this.sheet = sheet;
    }

    @Override
    public final void onClick(View view) {
        ChineseLayoutPickerBottomSheet layoutSheet = this.sheet;
        switch (this.index) {
            case 0:
                layoutSheet.selectLayout("qwerty");
                break;
            case 1:
                layoutSheet.selectLayout("t9");
                break;
            case 2: {
                // requireContext throws IllegalStateException if the sheet is not attached to a
                // context when the click arrives.
                layoutSheet.startActivity(new Intent(layoutSheet.requireContext(), T9SidebarSymbolsActivity.class).putExtra("sidebar_type", "pinyin"));
                break;
            }
            default: {
                layoutSheet.startActivity(new Intent(layoutSheet.requireContext(), T9SidebarSymbolsActivity.class).putExtra("sidebar_type", "number"));
                break;
            }
        }
    }
}
