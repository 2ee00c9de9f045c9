/*
 * Adapts a dictation-style callback to SkillStyleEditorActivity.onSaveResult. It passes on the
 * style key and tag captured at construction, plus a flag that is true only for action 0.
 */
package com.velriria.funaudio.cosyvoice.ui.activities;

import com.velriria.funaudio.cosyvoice.VoiceInputManager;

public final class DictationResultHandler implements VoiceInputManager.DictationStyleCallback {
    public final int action;
    public final SkillStyleEditorActivity activity;
    public final String styleKey;
    public final String styleTag;

    public DictationResultHandler(SkillStyleEditorActivity skillStyleEditorActivity, String styleKey, String styleTag, int action) {
        this.action = action;
        this.activity = skillStyleEditorActivity;
        this.styleKey = styleKey;
        this.styleTag = styleTag;
    }

    @Override
    public final void onResult(int code, String str) {
        switch (this.action) {
            case 0:
                // The argument order is swapped: the callback delivers code then text, but
                // onSaveResult takes text then code.
                this.activity.onSaveResult(str, code, this.styleKey, this.styleTag, true);
                return;
            default:
                this.activity.onSaveResult(str, code, this.styleKey, this.styleTag, false);
                return;
        }
    }
}
