package com.velriria.funaudio.cosyvoice;

/** Runs a {@link VoiceImeController} action selected by a command code. */
public final class ControllerCommandRunnable implements Runnable {
    public final int command;
    public final VoiceImeController controller;

    public ControllerCommandRunnable(VoiceImeController controller, int command) {
        this.command = command;
        this.controller = controller;
    }

    @Override
    public void run() {
        // Commands 0 and 1 both flush the pending LLM result; any other code tells the core which
        // result type is shown.
        switch (command) {
            case 0:
                controller.flushPendingLlmResult();
                return;
            case 1:
                controller.flushPendingLlmResult();
                return;
            default:
                controller.selectDisplayedResultType();
                return;
        }
    }
}
