/*
 * Builds constant lookup tables in a static initializer, each sized by the number of
 * PanelStateUpdate or OutputMode values.
 */
package com.velriria.funaudio.cosyvoice.globalvoice;

import com.velriria.funaudio.cosyvoice.AppPreferences;
import com.velriria.funaudio.cosyvoice.VoiceSessionCoordinator;

/**
 * 针对 PanelStateUpdate 与 OutputMode 的 switch 序数映射表。
 */
public abstract class PanelStateSwitchMaps {
    public static final int[] $SwitchMap$com$tongyi$funaudio$cosyvoice$VoiceSessionCoordinator$PanelStateUpdate;

    static {
        // Indices not written below stay 0, while index 1 maps to 1 and index 2 maps to 2.
        int[] panelStates = new int[VoiceSessionCoordinator.PanelStateUpdate.values().length];
        try {
            panelStates[1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            panelStates[2] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$tongyi$funaudio$cosyvoice$VoiceSessionCoordinator$PanelStateUpdate = panelStates;
        // The output-mode table gets 1 at index 0 and 2 at index 2, and every other entry stays 0.
        int[] outputModes = new int[AppPreferences.OutputMode.values().length];
        try {
            outputModes[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            AppPreferences.OutputMode.Companion companion = AppPreferences.OutputMode.Companion;
            outputModes[2] = 2;
        } catch (NoSuchFieldError e) {}
    }
}
