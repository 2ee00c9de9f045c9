package com.velriria.funaudio.cosyvoice;

import com.velriria.funaudio.cosyvoice.tools.Logger;

import com.velriria.funaudio.cosyvoice.ui.widgets.FloatingPanelContainer;
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView;

/**
 * (Build copy: only kind 4, the floating bubble's relayout, kind 6, the offline recording's
 * network watch, and kind 7, the automatic hot words' share notice; the other kinds stay in the full file in src/pending.)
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
            case 7: {
                FunAudioInputMethodService service = ((AutoHotwordResultHandler) obj).service;
                String title = service.getString(2131886940);
                service.showNotice(title, service.getString(2131886930), new CandidateClickActions(1, service), "limit");
                break;
            }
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
