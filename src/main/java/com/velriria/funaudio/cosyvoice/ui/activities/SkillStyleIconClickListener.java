/*
 * On click, advances an emoji icon offset for SkillStyleEditorActivity and then refreshes its
 * label. When enabled is set, the offset is per style and persisted; otherwise the shared static
 * offset is bumped in memory only.
 */
package com.velriria.funaudio.cosyvoice.ui.activities;

import android.content.SharedPreferences;
import android.view.View;

import com.velriria.funaudio.cosyvoice.DictationStyleManager;

public final class SkillStyleIconClickListener implements View.OnClickListener {
    public final boolean enabled;
    public final SkillStyleEditorActivity activity;

    public SkillStyleIconClickListener(boolean enabled, SkillStyleEditorActivity skillStyleEditorActivity) {
        this.enabled = enabled;
        this.activity = skillStyleEditorActivity;
    }

    @Override
    public final void onClick(View view) {
        boolean enabled = this.enabled;
        SkillStyleEditorActivity skillStyleEditorActivity = this.activity;
        if (enabled) {
            String str = skillStyleEditorActivity.styleId;
            // With no style id, the method returns before saving anything or refreshing the label.
            if (str == null) {
                return;
            }
            Object lock = DictationStyleManager.LOCK;
            SharedPreferences sharedPreferences = skillStyleEditorActivity.getSharedPreferences("dictation_style", 0);
            // Reads the stored offset, defaulting to 0 when absent, and wraps it: with five icons
            // a stored 4 becomes 0, and a first click stores 1.
            DictationStyleManager.saveIconOffset(skillStyleEditorActivity, (sharedPreferences.getInt("icon_offset_".concat(str), 0) + 1) % DictationStyleManager.emojiIcons.length, str);
        } else {
            DictationStyleManager.iconOffset++;
        }
        skillStyleEditorActivity.updateIconOffsetLabel(enabled);
    }
}
