package com.velriria.funaudio.cosyvoice;

/**
 * Which action chip the shortcut bar shows.
 */
public enum ShortcutBarView$ActionChipState {
    NONE,
    UNDO,
    RESTORE
}
