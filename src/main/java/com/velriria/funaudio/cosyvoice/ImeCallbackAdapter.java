package com.velriria.funaudio.cosyvoice;

/**
 * IME 回调中继器 —— 将各 UI 控件的回调归聚在单个适配器中。
 * 持有 FunAudioInputMethodService 引用，在各回调方法中直接访问 IME 内部状态。
 *
 * Build copy: the service it relays to, which the editor's IME role reads. The whole file stays
 * in src/pending/java until its panel, toast and scroll callbacks join.
 */
public final class ImeCallbackAdapter {
    /**
     * Non-null back-reference whose internal state every callback below reads and mutates
     * directly.
     */
    public final FunAudioInputMethodService ime;

    public ImeCallbackAdapter(FunAudioInputMethodService ime) {
        this.ime = ime;
    }
}
