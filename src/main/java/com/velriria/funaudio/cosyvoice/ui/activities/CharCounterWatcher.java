/*
 * Only mode 0 is reachable, because the single constructor fixes it. afterTextChanged formats
 * "count/limit" and picks the counter colour, while the other two callbacks do nothing.
 */
package com.velriria.funaudio.cosyvoice.ui.activities;

import com.velriria.funaudio.cosyvoice.R;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Text watcher with two modes: 0 shows a code point counter, 1 updates a text input layout and
 * tracks line count.
 * (Build copy: mode 0, the style editor's counter; mode 1 stays in the full file in src/pending.)
 */
public final class CharCounterWatcher implements TextWatcher {

    public final int mode;
    public final KeyEvent.Callback target;
    public final View view;
    /**
     * Maximum number of code points before the counter switches to the over-limit colour; set once
     * by the constructor.
     */
    public int limit;

    public CharCounterWatcher(SkillStyleEditorActivity activity, TextView counter, int maxLength) {
        this.mode = 0;
        this.target = activity;
        this.view = counter;
        this.limit = maxLength;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        View view = this.view;
        KeyEvent.Callback target = this.target;
        switch (this.mode) {
            case 0: {
                // A null editable is treated as empty text, giving "0/limit".
                String text = editable != null ? editable.toString() : null;
                if (text == null) text = "";
                SkillStyleEditorActivity activity = (SkillStyleEditorActivity)target;
                activity.getClass();
                // Counts code points, not chars, so a surrogate-pair emoji counts as one: a letter
                // followed by one such emoji has length 3 but shows as 2.
                int length = text.codePointCount(0, text.length());
                int i = this.limit;
                String displayText = length + "/" + i;
                TextView counterView = (TextView)view;
                counterView.setText(displayText);
                // The over-limit colour applies only when the count is strictly above the limit:
                // with limit 10, ten code points stay normal and eleven switch colour.
                int colorRes = (length > i) ? R.color.skill_style_counter_over : R.color.skill_style_counter_normal;
                counterView.setTextColor(ContextCompat.getColor(activity, colorRes));
                return;
            }
            default:
                return;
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
