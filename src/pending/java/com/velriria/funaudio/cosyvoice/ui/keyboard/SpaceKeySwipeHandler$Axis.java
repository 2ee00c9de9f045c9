/*
 * The two swipe axes, HORIZONTAL and VERTICAL, which SpaceSwipeAxisSwitchMap maps to case numbers.
 */
package com.velriria.funaudio.cosyvoice.ui.keyboard;

enum SpaceKeySwipeHandler$Axis {
    HORIZONTAL,
    VERTICAL
}
