/*
 * Callback that receives the index of a selected tab.
 */
package com.velriria.funaudio.cosyvoice;

public interface TabSelectionListener {
    void onTabSelected(int i);
}
