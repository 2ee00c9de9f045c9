/*
 * Runnable that carries one VoiceInputPanelView call, chosen by kind, so a single class can be
 * posted for several deferred steps on the same panel.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

public final class DeferredOwnerAction implements Runnable {

    public final int kind;

    public final VoiceInputPanelView owner;

    public DeferredOwnerAction(VoiceInputPanelView owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        VoiceInputPanelView panelView = this.owner;
        // Kinds 0 to 4 refresh the locale strings, resume recording, toggle the voice area, and
        // run the action-button and symbol-action haptics, in that order. Any other kind
        // recomputes the bottom margin.
        switch (this.kind) {
            case 0:
                panelView.refreshLocaleStrings();
                break;
            case 1:
                VoiceInputPanelView.resumeRecordingIfActive(panelView);
                break;
            case 2:
                VoiceInputPanelView.toggleVoiceArea(panelView);
                break;
            case 3:
                VoiceInputPanelView.hapticOnActionButton(panelView);
                break;
            case 4:
                VoiceInputPanelView.hapticOnSymbolAction(panelView);
                break;
            default:
                int n = VoiceInputPanelView.DEFAULT_OFFSET;
                panelView.updateBottomMargin();
                break;
        }
    }
}
