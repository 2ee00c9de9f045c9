/*
 * Single-method interface whose implementation triggers haptic feedback.
 */
package com.velriria.funaudio.cosyvoice;

/**
 * ShortcutBar 所持有的回调对象的标记接口。
 */
public interface Marker {
    void performHaptic();
}
