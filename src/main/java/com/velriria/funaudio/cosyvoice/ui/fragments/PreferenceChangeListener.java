/*
 * Shared-preference listener serving two fragments, chosen by index. Index 0, for the hot-words
 * fragment, refreshes its skill style and custom dictation style lists only when the changed key
 * is "output_mode", "polish_style" or "polish_level". Any other index posts SettingsTask kind 3
 * onto the settings fragment's root view whenever any key changes. The fragment is cast to the
 * class its index expects, so a mismatched pair throws ClassCastException.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments;

import android.content.SharedPreferences;
import android.view.View;

import app.ui.lists.DictationStyleAdapter;
import app.ui.lists.SkillStyleAdapter;

public final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final int index;
    public final BaseFragment fragment;

    public PreferenceChangeListener(BaseFragment fragment, int index) {
        this.index = index;
        this.fragment = fragment;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        switch (this.index) {
            case 0: {
                // Android reports a null key when the preferences are cleared, so index 0 ignores
                // that case.
                if (key == null) break;
                // Only the output and polish settings affect the style lists
                boolean affectsStyles;
                // Switches on the string hash first and then confirms with equals, because
                // distinct strings can share a hash; keys with any other hash give false.
                switch (key.hashCode()) {
                    case -824618463:
                        affectsStyles = key.equals("output_mode");
                        break;
                    case -1673144573:
                        affectsStyles = key.equals("polish_style");
                        break;
                    case -1680059178:
                        affectsStyles = key.equals("polish_level");
                        break;
                    default:
                        affectsStyles = false;
                        break;
                }
                if (affectsStyles) {
                    HotWordsFragment hotWords = (HotWordsFragment) this.fragment;
                    SkillStyleAdapter skillStyleAdapter = hotWords.getStyleAdapter();
                    // Each adapter is null-checked and skipped when absent.
                    if (skillStyleAdapter != null) {
                        skillStyleAdapter.refreshSelection();
                    }
                    DictationStyleAdapter dictationStyleAdapter = hotWords.getCustomStyleAdapter();
                    if (dictationStyleAdapter != null) {
                        dictationStyleAdapter.refreshIfChanged();
                    }
                }
                break;
            }
            default: {
                SettingsFragment settings = (SettingsFragment) this.fragment;
                View root = settings.getView();
                // A null root means no view exists, so no task is posted.
                if (root != null) {
                    SettingsTask task = new SettingsTask(settings, 3);
                    root.post(task);
                }
                break;
            }
        }
    }
}
