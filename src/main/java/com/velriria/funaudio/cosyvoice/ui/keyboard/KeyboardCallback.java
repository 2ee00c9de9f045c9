/*
 * Serves as one callback for two keyboard events, picked by kind, and always answers Unit. Kind 0
 * takes an integer; when the owner view has a host, it prepares input on the service and, only if
 * an input session exists and is active, queues an InputConnectionTask for that value. Any other
 * kind takes a Boolean from a cancelled delete swipe and logs its direction.
 */
package com.velriria.funaudio.cosyvoice.ui.keyboard;

import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService;
import com.velriria.funaudio.cosyvoice.InputConnectionTask;
import com.velriria.funaudio.cosyvoice.InputController;

import functions.ValueCallback2;

import app.input.TextEditor;

import java.util.concurrent.ExecutorService;

import kotlin.Unit;

import listeners.ActivityListener;

public final class KeyboardCallback implements ValueCallback2 {
    public final int kind;
    public final KeyboardView2 owner;

    @Override
    public final Object onValue(Object obj) {
        Unit unit = Unit.INSTANCE;
        KeyboardView2 keyboardView2 = this.owner;
        switch (this.kind) {
            case 0: {
                int intValue = (Integer) obj;
                KeyboardHost keyboardHost = keyboardView2.host;
                if (keyboardHost != null) {
                    // These casts assume the host is an ActivityListener whose service is the
                    // input method service; any other host type throws ClassCastException.
                    ActivityListener listener = (ActivityListener) keyboardHost;
                    ExecutorService executorService = FunAudioInputMethodService.ioExecutor;
                    FunAudioInputMethodService service = (FunAudioInputMethodService) listener.service;
                    // prepareInput runs before the session check, so it happens even when no
                    // session is active.
                    service.prepareInput();
                    InputController controller = service.inputSession;
                    if (controller != null && controller.delegate.isSessionActive()) {
                        TextEditor taskQueue = controller.taskQueue;
                        if (taskQueue != null) {
                            // The task, built from the queue, the value and 0, is handed to the
                            // main thread rather than run inline.
                            taskQueue.runOnMainThread(new InputConnectionTask(taskQueue, intValue, 0));
                        }
                    }
                }
                break;
            }
            default: {
                // true means the cancelled delete swipe was upward; logged as the voice panel's is.
                boolean booleanValue = (Boolean) obj;
                // Logging needs only a non-null host; the host itself is never used on this path.
                if (keyboardView2.host != null) {
                    String str = booleanValue ? "up" : "down";
                    com.velriria.funaudio.cosyvoice.tools.Logger.INSTANCE.i("FunAudioIME", "gesture keyboard_delete_swipe_cancel " + str);
                }
                break;
            }
        }
        return unit;
    }

    public KeyboardCallback(KeyboardView2 keyboardView2, int i) {
        this.kind = i;
        this.owner = keyboardView2;
    }
}
