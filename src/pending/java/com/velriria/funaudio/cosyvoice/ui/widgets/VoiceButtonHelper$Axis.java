/*
 * Names two axes, horizontal and vertical, as an enum for VoiceButtonHelper.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

enum VoiceButtonHelper$Axis {
    HORIZONTAL,
    VERTICAL
}
