/*
 * Click listener for the traditional Chinese schema picker sheet: index 0 selects the "cangjie"
 * schema and any other index selects "sucheng", through the sheet's selectSchema.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments;

import android.view.View;

public final class SchemaPickerClickListener implements View.OnClickListener {
    public final int index;
    public final TraditionalChineseSchemaPickerBottomSheet sheet;

    public SchemaPickerClickListener(TraditionalChineseSchemaPickerBottomSheet sheet, int index) {
        this.index = index;
        this.sheet = sheet;
    }

    @Override
    public final void onClick(View view) {
        switch (this.index) {
            case 0:
                this.sheet.selectSchema("cangjie");
                break;
            default:
                this.sheet.selectSchema("sucheng");
                break;
        }
    }
}
