/*
 * Click handler whose kind picks the action on a target and argument: kind 1 flips the translation
 * sheet's display mode and its switch, kind 2 stores a chosen language, reports it and closes the
 * sheet, and every other kind, 0 included, passes an annotation to a MarkerCallback. Both objects
 * are cast per kind, so wrong types fail on click.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.velriria.funaudio.cosyvoice.TranslationLanguageOption;

import com.velriria.funaudio.cosyvoice.selretra.models.SelreTraAnnotation;
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.TranslationSelectionListener;

/**
 * Kind selects the action: 0 reports an annotation, 1 toggles display mode, 2 picks a language,
 * any other kind reveals and focuses an editor.
 * Build copy: kinds 0 to 2, the marker sheet's locate and the translation sheet's; the editor
 * reveal stays in the whole file in src/pending.
 */
public final class SheetActionClickListener implements View.OnClickListener {

    public final Object argument;

    public final Object target;

    public final int kind;

    public SheetActionClickListener(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 1:
                SelreTraTranslationSheetFragment selreTraTranslationSheetFragment = (SelreTraTranslationSheetFragment) this.target;
                // Mode 0 becomes 1 and any other mode becomes 0; the switch ends checked exactly
                // when the new mode is 1, so mode 0 gives mode 1 and a checked switch.
                boolean wasZero = selreTraTranslationSheetFragment.displayMode == 0;
                selreTraTranslationSheetFragment.displayMode = wasZero ? 1 : 0;
                ((SwitchCompat) this.argument).setChecked(!wasZero);
                // With no listener the mode still changes locally.
                TranslationSelectionListener translationSelectionListener = selreTraTranslationSheetFragment.secondPicker;
                if (translationSelectionListener != null) {
                    translationSelectionListener.invoke(selreTraTranslationSheetFragment.displayMode);
                    break;
                }
                break;
            case 2:
                SelreTraTranslationSheetFragment selreTraTranslationSheetFragment2 = (SelreTraTranslationSheetFragment) this.target;
                TranslationLanguageOption translationLanguageOption = (TranslationLanguageOption) this.argument;
                // The language is stored before the listener hears it, and the sheet closes even
                // when no listener is set.
                selreTraTranslationSheetFragment2.selectedLanguage = translationLanguageOption;
                TranslationSelectionListener translationSelectionListener2 = selreTraTranslationSheetFragment2.firstPicker;
                if (translationSelectionListener2 != null) {
                    translationSelectionListener2.invoke(translationLanguageOption);
                }
                selreTraTranslationSheetFragment2.dismiss();
                break;
            default:
                ((MarkerCallback) this.target).invoke((SelreTraAnnotation) this.argument);
                break;
        }
    }
}
