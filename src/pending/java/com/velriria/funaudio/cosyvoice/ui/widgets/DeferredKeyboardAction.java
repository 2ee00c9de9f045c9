/*
 * A deferred action whose payload type depends on kind. Kind 0 clears a KeyboardView. Kind 1 takes
 * the input method service from an ActivityListener, commits a space if text is composing, records
 * the click, and opens MainActivity on the pinyin T9 sidebar symbols screen before hiding the
 * keyboard. Any other kind decodes a bitmap from a SoundWaveView's resources and returns it. The
 * other kinds return Unit. A payload that does not match its kind throws ClassCastException.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import android.content.Intent;
import android.graphics.BitmapFactory;

import callbacks.ActivityListener;

import com.velriria.funaudio.cosyvoice.AppSupportUtils;
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService;
import com.velriria.funaudio.cosyvoice.FunaudioInputDelegate;
import com.velriria.funaudio.cosyvoice.InputController;
import com.velriria.funaudio.cosyvoice.tools.Logger;
import com.velriria.funaudio.cosyvoice.ui.MainActivity;
import com.velriria.funaudio.cosyvoice.ui.activities.T9SidebarSymbolsActivity;
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyboardView;

/** Generic deferred action; the kind selects the operation. */
public final class DeferredKeyboardAction implements x4.a_2 {
    public final int kind;
    public final Object payload;

    public DeferredKeyboardAction(int kind, Object payload) {
        this.kind = kind; this.payload = payload;
    }

    @Override
    public final Object a() {
        kotlin.Unit result = kotlin.Unit.INSTANCE;
        switch (kind) {
            case 0: ((KeyboardView) payload).clear(); return result;
            case 1: {
                // The ActivityListener's owner must be the input method service for this cast to
                // succeed.
                FunAudioInputMethodService service =
                        (FunAudioInputMethodService) ((ActivityListener) payload).owner;
                FunaudioInputDelegate session = service.inputSession;
                if (session != null) {
                    InputController controller = session.inputController;
                    // Both the session and its controller are null-checked before commitSpace
                    // runs; it runs only when a composition is active, and always before any
                    // navigation.
                    if (controller != null && controller.hasComposition()) {
                        service.inputSession.inputController.commitSpace();
                    }
                }
                FunAudioInputMethodService.trackClickPosition("keyboard_t9_sidebar_customize");
                // If the symbols activity is already on top, nothing is launched and the keyboard
                // stays shown; only the skip is logged.
                if (AppSupportUtils.topActivity() instanceof T9SidebarSymbolsActivity) {
                    Logger.INSTANCE.i("FunAudioIME", "openSidebarSymbols: type=pinyin skip, cause=already_on_top");
                } else {
                    Logger.INSTANCE.i("FunAudioIME",
                            "openSidebarSymbols: type=pinyin navigate=t9_sidebar_symbols cause=ke_sidebar");
                    Intent intent = new Intent(service, MainActivity.class);
                    intent.putExtra("navigate_to", "t9_sidebar_symbols");
                    intent.putExtra("sidebar_type", "pinyin");
                    service.startActivityFromKeyboard(intent);
                    // Hiding follows the launch, so the keyboard gives way to the opened screen.
                    service.requestHideSelf(0);
                }
                return result;
            }
            default: {
                // Unlike the other kinds, this branch returns the decoded Bitmap itself rather
                // than Unit.
                return BitmapFactory.decodeResource(((SoundWaveView) payload).getResources(), 2131165902);
            }
        }
    }
}
