/*
 * Answers delete-key queries and runs delete-key commands for a KeyboardView2 by forwarding them
 * to its host, picked by kind. Kinds 0, 3 and 4 return a Boolean: the delete-swipe setting, a
 * snapshot-host check, and whether text surrounds the cursor. Kinds 1 and 2 and every other kind
 * run an action on the service or host and return Unit. With a null host, actions are skipped and
 * queries fall back to a default.
 */
package com.velriria.funaudio.cosyvoice.ui.keyboard;

import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import listeners.ActivityListener;

public final class KeyboardSupplier implements Function0<Object> {
    public final int kind;
    public final KeyboardView2 owner;

    @Override
    public final Object invoke() {
        // The default answer when there is no host is true for kinds 0 and 4; kind 3 sets it to
        // false instead.
        boolean result = true;
        Unit unit = Unit.INSTANCE;
        int i = this.kind;
        KeyboardView2 keyboardView2 = this.owner;
        switch (i) {
            case 0:
                KeyboardHost keyboardHost = keyboardView2.host;
                if (keyboardHost != null) {
                    result = ((ActivityListener) keyboardHost).isDeleteSwipeEnabled();
                    break;
                }
                break;
            case 1:
                KeyboardHost keyboardHost2 = keyboardView2.host;
                if (keyboardHost2 != null) {
                    ((FunAudioInputMethodService) ((ActivityListener) keyboardHost2).service).clearDeleteSwipe(null);
                }
                return unit;
            case 2:
                KeyboardHost keyboardHost3 = keyboardView2.host;
                if (keyboardHost3 != null) {
                    ((FunAudioInputMethodService) ((ActivityListener) keyboardHost3).service).restoreDeleteSwipe(null);
                }
                return unit;
            case 3:
                KeyboardHost keyboardHost4 = keyboardView2.host;
                if (keyboardHost4 == null) {
                    result = false;
                    break;
                } else {
                    result = ((FunAudioInputMethodService) ((ActivityListener) keyboardHost4).service).validateDeleteSnapshotHost();
                    break;
                }
            case 4:
                KeyboardHost keyboardHost5 = keyboardView2.host;
                if (keyboardHost5 != null) {
                    result = ((FunAudioInputMethodService) ((ActivityListener) keyboardHost5).service).hasTextAroundCursor();
                    break;
                }
                break;
            // Every kind not matched above, including any above 4 or below 0, presses the delete
            // key.
            default:
                KeyboardHost keyboardHost6 = keyboardView2.host;
                if (keyboardHost6 != null) {
                    ((ActivityListener) keyboardHost6).pressDeleteKey();
                    return unit;
                }
                return unit;
        }
        // Only query kinds 0, 3 and 4 reach this line, since the action kinds return Unit earlier.
        return Boolean.valueOf(result);
    }

    public KeyboardSupplier(KeyboardView2 keyboardView2, int i) {
        this.kind = i;
        this.owner = keyboardView2;
    }
}
