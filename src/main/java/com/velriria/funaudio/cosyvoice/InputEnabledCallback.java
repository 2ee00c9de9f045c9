/*
 * Single-method callback that reports whether input may be opened right now.
 */
package com.velriria.funaudio.cosyvoice;

/** 回调接口：输入是否允许开启。 */
public interface InputEnabledCallback {
    boolean isEnabled();
}
