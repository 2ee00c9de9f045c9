package com.velriria.funaudio.cosyvoice;

import com.velriria.funaudio.cosyvoice.tools.Logger;

import com.velriria.funaudio.cosyvoice.ui.widgets.FloatingPanelContainer;
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView;

/**
 * (Build copy: only kind 4, the floating bubble's relayout, and kind 6, the offline recording's
 * network watch; the other kinds stay in the full file in src/pending.)
 */
public final class DeferredAction2 implements Runnable {
    public final int kind;
    public final Object target;

    public DeferredAction2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        Object obj = target;
        switch (kind) {
            case 4: ((FloatingPanelContainer) obj).requestLayout(); break;
            case 6: {
                NetworkWatcher watcher = (NetworkWatcher) obj;
                Logger.INSTANCE.i("FunAudioIME", "offline watch: network available, hide offline toast");
                VoiceInputPanelView panel = watcher.service.voicePanel;
                if (panel != null) {
                    panel.hideOfflineToast();
                }
                break;
            }
            default:
                break;
        }
    }
}
