/*
 * Performs the service's repeat action and then, when the voice panel exists and haptics are
 * enabled, a keyboard-tap haptic. Kind 0 then calls scheduleNextRepeat so the repetition
 * continues, while any other kind stops after one action. The holder's target must be the service,
 * or the cast fails.
 */
package com.velriria.funaudio.cosyvoice;

import android.view.View;

import bridge.ServiceHandle;
import settings.AppSettings;

public final class HapticFeedbackTask implements Runnable {
    public final int kind;
    public final ServiceHandle serviceHolder;

    public HapticFeedbackTask(ServiceHandle serviceHolder, int kind) {
        this.kind = kind;
        this.serviceHolder = serviceHolder;
    }

    @Override
    public void run() {
        ServiceHandle holder = serviceHolder;
        switch (kind) {
            case 0: {
                FunAudioInputMethodService service = (FunAudioInputMethodService) holder.target;
                service.performRepeatAction();
                View panel = service.voicePanel;
                if (panel != null && AppSettings.hapticEnabled) {
                    // 3 is HapticFeedbackConstants.KEYBOARD_TAP.
                    panel.performHapticFeedback(3);
                }
                // Queue the next repeat
                service.scheduleNextRepeat();
                return;
            }
            default: {
                FunAudioInputMethodService service = (FunAudioInputMethodService) holder.target;
                service.performRepeatAction();
                View panel = service.voicePanel;
                if (panel != null && AppSettings.hapticEnabled) {
                    panel.performHapticFeedback(3);
                }
                return;
            }
        }
    }
}
