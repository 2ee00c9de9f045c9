/*
 * Runs one function panel action for a fixed index. Mode 0 switches the panel to that page. Any
 * other mode treats the index as a keyboard layout choice (0 qwerty, 1 t9, 2 kana). It reaches the
 * input method service through the panel's searchCallback, which must be a BridgeRegistry holding
 * a FunAudioInputMethodService. Each choice is saved in AppPreferences, and then the input mode is
 * switched or only the preference kept.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import com.velriria.funaudio.cosyvoice.AppPreferences;
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService;
import com.velriria.funaudio.cosyvoice.InputController;
import com.velriria.funaudio.cosyvoice.tools.Logger;
import com.velriria.funaudio.cosyvoice.ui.keyboard.InputMode;
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyboardTab;

import bridge.BridgeRegistry;
import functions.ActionCallback;
import kotlin.Unit;

public final class LayoutSwitchAction implements ActionCallback {
    public final int index;
    public final int mode;
    public final FunctionPanelView owner;

    public LayoutSwitchAction(FunctionPanelView functionPanelView, int i, int i2) {
        this.mode = i2;
        this.owner = functionPanelView;
        this.index = i;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        int i = this.index;
        FunctionPanelView functionPanelView = this.owner;
        switch (this.mode) {
            case 0:
                functionPanelView.switchPage(i);
                return unit;
            default:
                // The index must lie within tabs and its tab must be enabled; with 3 tabs, index 3
                // or -1 does nothing. A null searchCallback also turns every branch into a no-op.
                if (i >= 0 && i < functionPanelView.tabs.size() && functionPanelView.enabledTabs.contains(functionPanelView.tabs.get(i))) {
                    SearchCallback searchCallback = functionPanelView.searchCallback;
                    if (i != 0) {
                        if (i != 1) {
                            if (i == 2 && searchCallback != null) {
                                // Kana skips the zh-tab check: it is saved and switched to from
                                // whichever tab is selected.
                                FunAudioInputMethodService source2 = (FunAudioInputMethodService) ((BridgeRegistry) searchCallback).service;
                                AppPreferences.INSTANCE.setKeyboardLayout(source2, "kana");
                                source2.switchInputMode(InputMode.KANA, false);
                            }
                        } else if (searchCallback != null) {
                            FunAudioInputMethodService source3 = (FunAudioInputMethodService) ((BridgeRegistry) searchCallback).service;
                            KeyboardTab keyboardItemAt3 = source3.getKeyboardItemAt(source3.selectedTabIndex);
                            // A missing tab counts as off the zh tab. In that case t9 is saved
                            // only as the Chinese layout and the panel closes, without changing
                            // the current input mode.
                            if (keyboardItemAt3 == null || !"zh".equals(keyboardItemAt3.tabId)) {
                                AppPreferences.INSTANCE.setChineseKeyboardLayoutOnly(source3, "t9");
                                Logger.INSTANCE.i("FunAudioIME", "function panel layout remembered only: cause=off_zh_tab tab=" + source3.getCurrentModeLabel() + " layout=t9");
                                FunAudioInputMethodService.closeFunctionPanelIfOpen(source3);
                            } else {
                                AppPreferences.INSTANCE.setKeyboardLayout(source3, "t9");
                                // t9 also activates the input session, if one exists, before the
                                // mode switch; qwerty skips this step.
                                InputController inputController = source3.inputSession;
                                if (inputController != null) {
                                    inputController.setActive(true);
                                }
                                source3.switchInputMode(InputMode.T9, false);
                            }
                        }
                    } else if (searchCallback != null) {
                        FunAudioInputMethodService source4 = (FunAudioInputMethodService) ((BridgeRegistry) searchCallback).service;
                        KeyboardTab keyboardItemAt4 = source4.getKeyboardItemAt(source4.selectedTabIndex);
                        // Same rule as t9: off the zh tab, qwerty is only remembered for the
                        // Chinese keyboard and the panel closes.
                        if (keyboardItemAt4 == null || !"zh".equals(keyboardItemAt4.tabId)) {
                            AppPreferences.INSTANCE.setChineseKeyboardLayoutOnly(source4, "qwerty");
                            Logger.INSTANCE.i("FunAudioIME", "function panel layout remembered only: cause=off_zh_tab tab=" + source4.getCurrentModeLabel() + " layout=qwerty");
                            FunAudioInputMethodService.closeFunctionPanelIfOpen(source4);
                        } else {
                            AppPreferences.INSTANCE.setKeyboardLayout(source4, "qwerty");
                            source4.switchInputMode(InputMode.QWERTY, false);
                        }
                    }
                }
                return unit;
        }
    }
}
