/*
 * Text watcher with two modes, chosen by the constructor used. Mode 0 shows a code-point counter
 * against a maximum in a style-editor TextView, coloured by whether the maximum is exceeded. Mode
 * 1 pairs a TextInputLayout with its EditText. After each edit it calls into the layout, then
 * compares the EditText's line count with the last one seen and resets the minimum height when
 * lines were removed. Only afterTextChanged acts.
 */
package com.velriria.funaudio.cosyvoice.ui.activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import java.util.WeakHashMap;

public final class CharCounterWatcher implements TextWatcher {

    public final int mode;
    public final KeyEvent.Callback target;
    public final View view;
    /**
     * In mode 0 this is the maximum length. In mode 1 it is the last observed line count, updated
     * on every change.
     */
    public int limit;

    public CharCounterWatcher(SkillStyleEditorActivity activity, TextView counter, int maxLength) {
        this.mode = 0;
        this.target = activity;
        this.view = counter;
        this.limit = maxLength;
    }

    public CharCounterWatcher(TextInputLayout layout, EditText editText) {
        this.mode = 1;
        this.view = layout;
        this.target = editText;
        // Seeds the line count from the EditText at construction, so the first edit compares
        // against that value.
        this.limit = editText.getLineCount();
    }

    @Override
    public void afterTextChanged(Editable editable) {
        View view = this.view;
        KeyEvent.Callback target = this.target;
        switch (this.mode) {
            case 0: {
                String text = editable != null ? editable.toString() : null;
                if (text == null) text = "";
                int rcOk = SkillStyleEditorActivity.RC_OK;
                SkillStyleEditorActivity activity = (SkillStyleEditorActivity)target;
                activity.getClass();
                // Counts code points, so a surrogate pair counts as one; a null editable is
                // treated as empty and shows "0/limit".
                int length = text.codePointCount(0, text.length());
                int i = this.limit;
                String displayText = length + "/" + i;
                TextView counterView = (TextView)view;
                counterView.setText(displayText);
                // The over-limit colour applies only when the count is strictly above the maximum:
                // at limit 10, ten code points keep the normal colour.
                int colorRes = (length > i) ? 2131034257 : 2131034404;
                counterView.setTextColor(ContextCompat.getColor(activity, colorRes));
                return;
            }
            default: {
                TextInputLayout textInputLayout = (TextInputLayout)view;
                textInputLayout.u(!textInputLayout.I0, false);
                if (textInputLayout.k) {
                    textInputLayout.n(editable);
                }
                if (textInputLayout.s) {
                    textInputLayout.v(editable);
                }
                EditText editText = (EditText)target;
                int lineCount = editText.getLineCount();
                if (lineCount != this.limit) {
                    // Only a shrink resets the minimum height. Going from 3 lines to 2 sets it to
                    // the layout's B0_3 value if it differs, while going from 2 to 3 only records
                    // the new count.
                    if (lineCount < this.limit) {
                        WeakHashMap viewMap = androidx.core.view.Q_2.a;
                        int previousMinHeight = editText.getMinimumHeight();
                        int targetMinHeight = textInputLayout.B0_3;
                        if (previousMinHeight != targetMinHeight) {
                            editText.setMinimumHeight(targetMinHeight);
                        }
                    }
                    this.limit = lineCount;
                }
                return;
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        switch (mode) {
            case 0:
            case 1:
                return;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (mode) {
            case 0:
            case 1:
                return;
        }
    }
}
