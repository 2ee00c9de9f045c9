package com.velriria.funaudio.cosyvoice.ui.widgets;

/**
 * Long-press zones; NEUTRAL triggers no action.
 */
enum LongPressZonePolicy$Zone {
    NEUTRAL,
    CANCEL,
    TRANSLATION,
    LOCK,
}
