/*
 * Enumerates the keyboard's input modes, from voice and several letter layouts to the symbol,
 * number, function and clipboard panels.
 */
package com.velriria.funaudio.cosyvoice.ui.keyboard;

public enum InputMode {
    VOICE,
    QWERTY,
    T9,
    SYMBOL,
    NUMBER,
    FUNCTION_PANEL,
    CLIPBOARD_PANEL,
    KANA,
    KANA_ABC,
    KANA_NUMBER,
    AZERTY,
    QWERTZ,
    SPANISH_QWERTY,
    ITALIAN_QWERTY,
    PORTUGUESE_QWERTY,
    HANGUL,
    CANGJIE,
    JAPANESE_QWERTY;

    InputMode() {
    }
}
