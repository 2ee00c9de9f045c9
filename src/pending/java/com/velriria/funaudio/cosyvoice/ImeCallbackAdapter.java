/*
 * Relays callbacks from several keyboard widgets to the input method service it wraps, reading and
 * acting on the service's state directly. Key events are routed by state: they are forwarded as
 * text when a bubble is requested or in symbol or number mode, and otherwise used to pick a
 * matching candidate. The adapter also answers whether a panel may open, and broadcasts a hot-word
 * list change after a successful undo.
 */
package com.velriria.funaudio.cosyvoice;

import android.content.Intent;

import broadcast.LocalBroadcaster;
import com.velriria.funaudio.cosyvoice.tools.Logger;
import com.velriria.funaudio.cosyvoice.ui.keyboard.InputMode;
import com.velriria.funaudio.cosyvoice.ui.widgets.PanelCallback;
import com.velriria.funaudio.cosyvoice.ui.widgets.ScrollCallback;
import com.velriria.funaudio.cosyvoice.ui.widgets.ToastCallback;
import symbols.RecentSymbols;

/**
 * IME 回调中继器 —— 将各 UI 控件的回调归聚在单个适配器中。
 * 持有 FunAudioInputMethodService 引用，在各回调方法中直接访问 IME 内部状态。
 */
public final class ImeCallbackAdapter
        implements
        CallbackMarker,
        PanelCallback,
        ToastCallback,
        HotwordManager.DeleteCallback,
        InputEnabledCallback,
        ScrollCallback,
        ResultCallback {
    public final FunAudioInputMethodService ime;

    public ImeCallbackAdapter(FunAudioInputMethodService ime) {
        this.ime = ime;
    }

    @Override
    public void onEvent(int type, String message) {
        // onKeyboardEdit runs first for every event, before any branch returns.
        ime.onKeyboardEdit();
        if (ime.bubbleRequested) {
            FunAudioInputMethodService svc = ime;
            svc.forwardText(message);
            VoiceStateController.onTextCommitted();
            svc.dismissCandidateBar();
            return;
        }

        // 符号/数字模式下按钮是直接输入，不应注入候选 composition
        FunAudioInputMethodService svc = ime;
        // In symbol mode the symbol is recorded among recent symbols and the symbol tab refreshed
        // before the text goes out; number mode only forwards the text.
        if (svc.inputMode == InputMode.SYMBOL || svc.inputMode == InputMode.NUMBER) {
            if (svc.inputMode == InputMode.SYMBOL) {
                RecentSymbols.record(message);
                svc.refreshSymbolTab();
            }
            svc.forwardText(message);
            VoiceStateController.onTextCommitted();
            return;
        }

        // 其他模式：存在组合文本或候选时，按文本选择候选
        FunAudioInputMethodService svc2 = ime;
        // Without an input session, or with neither a composition nor candidates, the event ends
        // here with no further effect.
        if (svc2.inputSession != null) {
            FunaudioInputDelegate delegate = svc2.inputSession.delegate;
            if (delegate.hasComposition() || delegate.hasCandidates) {
                delegate.selectCandidateByText(message);
            }
        }
    }

    @Override
    public boolean isEnabled() {
        FunAudioInputMethodService svc = ime;
        if (svc.voicePanel != null) {
            svc.voicePanel.isInFloatingContainer();
        }
        // The answer is whatever canOpenPanel returns.
        return svc.canOpenPanel();
    }

    @Override
    public void onResult(int rc) {
        FunAudioInputMethodService svc = ime;
        androidx.window.embedding.b_2.A("AutoHotword: undo delete rc=", rc, Logger.INSTANCE, "FunAudioIME");
        // Only rc 0 sends the broadcast; any other code is just logged.
        if (rc == 0) {
            // Sent through the app-local broadcaster, so receivers registered for this action
            // within the app are notified.
            LocalBroadcaster.getInstance(svc).sendBroadcast(new Intent("com.velriria.funaudio.cosyvoice.AUTO_HOTWORD_LIST_CHANGED"));
        }
    }
}
