/*
 * Click listener for the Japanese layout picker sheet: index 0 selects the "kana" layout and any
 * other index selects "romaji", both through the sheet's selectLayout.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments;

import android.view.View;

public final class KeyboardModeClickListener implements View.OnClickListener {
    public final int index;
    public final JapaneseLayoutPickerBottomSheet sheet;

    public KeyboardModeClickListener(JapaneseLayoutPickerBottomSheet sheet, int index) {
        this.index = index;
        this.sheet = sheet;
    }

    @Override
    public final void onClick(View view) {
        switch (this.index) {
            case 0:
                this.sheet.selectLayout("kana");
                break;
            default:
                this.sheet.selectLayout("romaji");
                break;
        }
    }
}
