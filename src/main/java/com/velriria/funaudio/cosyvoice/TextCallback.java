/*
 * Callback interface that receives one string of text.
 */
package com.velriria.funaudio.cosyvoice;

public interface TextCallback {
    void onText(String str);
}
