/*
 * One void method with no parameters, usable as a lambda target.
 */
package com.velriria.funaudio.cosyvoice;

// 无参数的完成回调。
public interface VoidCallback {
    void onDone();
}
