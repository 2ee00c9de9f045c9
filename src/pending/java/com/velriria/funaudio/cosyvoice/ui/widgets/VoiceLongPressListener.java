/*
 * Long-click listener that acts only when its condition function returns true. In that case it
 * clears the sound-wave view's pressed state, runs the helper's onLongPress callback if one is
 * set, and consumes the event. When the condition is false it returns false, leaving the long
 * click unconsumed.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import android.view.View;

import com.velriria.funaudio.cosyvoice.tools.Logger;

public final class VoiceLongPressListener implements View.OnLongClickListener {

    public final VoiceInputPanelAction condition;

    public final VoiceButtonHelper helper;

    public VoiceLongPressListener(VoiceInputPanelAction condition, VoiceButtonHelper helper) {
        this.condition = condition;
        this.helper = helper;
    }

    @Override
    public final boolean onLongClick(View it) {
        // The condition's result is cast and unboxed, so it must return a non-null Boolean.
        boolean condition = (Boolean) this.condition.invoke();
        if (condition) {
            Logger.INSTANCE.d("FunAudioIME", "VoiceButtonHelper: long press detected");
            ((SoundWaveView) this.helper.views.soundWaveView).setPressed(false);
            VoiceInputPanelAction action = this.helper.onLongPress;
            if (action != null) {
                action.invoke();
            }
            return true;
        }
        return false;
    }
}
