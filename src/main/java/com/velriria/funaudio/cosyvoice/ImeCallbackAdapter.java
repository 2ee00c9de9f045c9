package com.velriria.funaudio.cosyvoice;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velriria.funaudio.cosyvoice.tools.Logger;

/**
 * IME 回调中继器 —— 将各 UI 控件的回调归聚在单个适配器中。
 * 持有 FunAudioInputMethodService 引用，在各回调方法中直接访问 IME 内部状态。
 *
 * Build copy: the service it relays to, which the editor's IME role reads, and the undo of the
 * automatic hot words (HotwordManager.DeleteCallback). The whole file stays in src/pending/java
 * until its panel, toast and scroll callbacks join.
 */
public final class ImeCallbackAdapter implements HotwordManager.DeleteCallback {
    /**
     * Non-null back-reference whose internal state every callback below reads and mutates
     * directly.
     */
    public final FunAudioInputMethodService ime;

    public ImeCallbackAdapter(FunAudioInputMethodService ime) {
        this.ime = ime;
    }

    @Override
    public void onResult(int rc) {
        FunAudioInputMethodService svc = ime;
        // Logs the undo-delete result code with the "FunAudioIME" tag.
        Logger.INSTANCE.i("FunAudioIME", "AutoHotword: undo delete rc=" + rc);
        // Only rc == 0 broadcasts the change, so the hotword list is refreshed after a successful
        // undo only.
        if (rc == 0) {
            LocalBroadcastManager.getInstance(svc).sendBroadcast(new Intent("com.velriria.funaudio.cosyvoice.AUTO_HOTWORD_LIST_CHANGED"));
        }
    }
}
