/*
 * Option sheet for picking the build environment. The title and option list are fixed, and the
 * current value comes from BuildInfo. A pick is sent to the parent fragment manager under result
 * key "env_selection_result", with the chosen option id stored under "env".
 */
package com.velriria.funaudio.cosyvoice.ui.fragments;

import android.os.Bundle;

import com.velriria.funaudio.cosyvoice.BuildInfo;

import java.util.List;

import kotlin.Pair;

public final class EnvSelectionSheetFragment extends OptionListSheetFragment {
    public final int titleResId = com.velriria.funaudio.cosyvoice.R.string.settings_environment;
    /**
     * Built on first access and cached afterwards.
     */
    public final kotlin.Lazy options = kotlin.LazyKt.lazy(new FragmentActionTask(2, this));

    @Override
    public final int getTitleResId() {
        return this.titleResId;
    }

    @Override
    public final List getOptions() {
        return (List) this.options.getValue();
    }

    @Override
    public final String getCurrentValue() {
        return BuildInfo.INSTANCE.getEnv();
    }

    @Override
    public final void onOptionSelected(SheetOption option) {
        Bundle result = androidx.core.os.BundleKt.bundleOf(new Pair<>("env", option.getOptionId()));
        this.getParentFragmentManager().setFragmentResult("env_selection_result", result);
    }
}
