package com.velriria.funaudio.cosyvoice.ui.adapters;

/**
 * Position of a row within its group, one of single, first, middle or last.
 */
public enum HistoryAdapter$PositionInGroup {
    SINGLE,
    FIRST,
    MIDDLE,
    LAST
}
