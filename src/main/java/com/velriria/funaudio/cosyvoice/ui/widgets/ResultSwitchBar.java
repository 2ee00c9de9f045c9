/*
 * Builds the result page from its view binding and routes its taps. The close, action, organize
 * and options buttons each get a ResultActionClickListener told apart by an int. The four
 * result-type options call onOptionClick with their type string. Every display setter walks the
 * same four types. onOptionClick acts only while the host's ResultSwitchController has this bar as
 * its organizeView, and it reads and updates that controller's display state.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velriria.funaudio.cosyvoice.AppPreferences;
import com.velriria.funaudio.cosyvoice.R;
import com.velriria.funaudio.cosyvoice.ResultSwitchController;
import com.velriria.funaudio.cosyvoice.ResultSwitchPageHost;
import com.velriria.funaudio.cosyvoice.TranslateResultHandler;
import com.velriria.funaudio.cosyvoice.VoiceImeController;
import com.velriria.funaudio.cosyvoice.VoiceInputManager;
import com.velriria.funaudio.cosyvoice.databinding.ResultSwitchBarBinding;

import java.util.List;

/**
 * The result page over the voice panel: the round's results (original, polished, translated,
 * rewritten) to switch between, smart organize (tap again to undo), follow / lock of the round,
 * the editor's action and back. The result switch controller keeps its state.
 */
public class ResultSwitchBar extends LinearLayout {

    /**
     * The binding is inflated with this bar as its parent and attached at once, so the layout's
     * views are its children.
     */
    public final ResultSwitchBarBinding binding;
    private Object host;
    /**
     * Both flags start true; applyVisibility reads them, so set them before calling it.
     */
    public boolean optionsVisible = true;
    public boolean organizeVisible = true;
    public int visibilityMode;
    public final int activeColor;
    public final int normalColor;
    public final ImageView optionsIcon;
    public final TextView optionsLabel;
    public final View optionsButton;
    public final OrganizeButtonViews organizeButton;
    /** The editor's action key (send, search, go ...), labelled as the keyboard's return key. */
    public final TextView actionView;

    public ResultSwitchBar(Context context) {
        super(context);
        binding = ResultSwitchBarBinding.inflate(LayoutInflater.from(context), this, true);
        activeColor = context.getColor(R.color.result_switch_active);
        normalColor = context.getColor(R.color.result_switch_normal);
        optionsIcon = binding.optionsIcon;
        optionsLabel = binding.optionsLabel;
        optionsButton = binding.optionsButton;
        organizeButton = new OrganizeButtonViews(binding.organizeButton, binding.organizeIcon,
                binding.organizeLabel, binding.organizeProgress);
        binding.closeButton.setOnClickListener(new ResultActionClickListener(this, 0));
        binding.organizeButton.setOnClickListener(new ResultActionClickListener(this, 2));
        actionView = binding.actionButton;
        actionView.setOnClickListener(new ResultActionClickListener(this, 1));
        optionsButton.setOnClickListener(new ResultActionClickListener(this, 3));
        for (String type : new String[] {"asr", "polish", "translation", "rewrite"}) {
            // Each lambda captures its own loop value, so every option reports its own type.
            optionView(type).setOnClickListener(v -> onOptionClick(type));
        }
    }

    public void setActionLabel(String label) {
        actionView.setText(label);
    }

    /** A go, search or send action rests, faded, while the field is known to be empty. */
    public void setActionEnabled(boolean enabled) {
        actionView.setEnabled(enabled);
        actionView.setAlpha(enabled ? 1f : 0.4f);
    }

    public Object getHost() {
        return host;
    }

    /**
     * The host is expected to be a ResultSwitchPageHost, because onOptionClick casts it without
     * checking.
     */
    public void setHost(Object host) {
        this.host = host;
    }

    public Context context() {
        return getContext();
    }

    private TextView optionView(String type) {
        switch (type) {
            case "asr": return binding.optionAsr;
            case "polish": return binding.optionPolish;
            case "translation": return binding.optionTranslation;
            // Any other string maps to the rewrite option.
            default: return binding.optionRewrite;
        }
    }

    /** Shows the organize and follow buttons as their flags say. */
    public void applyVisibility(int mode) {
        visibilityMode = mode;
        organizeButton.root.setVisibility(organizeVisible ? VISIBLE : GONE);
        optionsButton.setVisibility(optionsVisible ? VISIBLE : GONE);
    }

    /** Only the result types offered for this round are shown. */
    public void setOptions(List<String> types) {
        for (String type : new String[] {"asr", "polish", "translation", "rewrite"}) {
            // Types missing from the list are hidden, and list entries that match none of the four
            // are ignored.
            optionView(type).setVisibility(types.contains(type) ? VISIBLE : GONE);
        }
    }

    /** The type shown in the field is highlighted; null highlights none (an organized result). */
    public void setSelected(String selectedType) {
        for (String type : new String[] {"asr", "polish", "translation", "rewrite"}) {
            boolean selected = type.equals(selectedType);
            optionView(type).setSelected(selected);
            optionView(type).setTextColor(selected ? activeColor : normalColor);
        }
    }

    /** The type whose result is being fetched is dimmed until it comes. */
    public void setPending(String pendingType) {
        for (String type : new String[] {"asr", "polish", "translation", "rewrite"}) {
            // At most one type is dimmed; null or an unknown type restores full opacity on all
            // four.
            optionView(type).setAlpha(type.equals(pendingType) ? 0.5f : 1f);
        }
    }

    public void setOptionsEnabled(boolean enabled) {
        for (String type : new String[] {"asr", "polish", "translation", "rewrite"}) {
            // onOptionClick also refuses disabled options through its own isEnabled check.
            optionView(type).setEnabled(enabled);
        }
    }

    public void showToast(int resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * A tapped result type replaces the committed text: a result the round holds at once, a
     * translation when the server has answered it (TranslateResultHandler).
     */
    private void onOptionClick(String type) {
        // With no host or no controller, the tap is dropped.
        ResultSwitchController controller = host == null ? null
                : ((ResultSwitchPageHost) host).service.resultSwitchController;
        // The tap is ignored unless the controller's organizeView is this bar and the option is
        // enabled.
        if (controller == null || controller.organizeView != this || !optionView(type).isEnabled()) return;
        VoiceImeController state = controller.displayState;
        String taskId = state.session.note;
        // Re-tapping the shown type does nothing, except on an organized result, where it brings
        // that type's own text back.
        if (type.equals(state.selectedType) && !controller.isCurrentOrganized()) return;
        // An empty string means the round holds no result of that type.
        String text = VoiceInputManager.getAlternativeText(taskId, type);
        if (text.isEmpty() && type.equals("translation")) {
            // A non-negative id marks a translation already in flight, so a second tap starts no
            // new request.
            if (controller.translateCallbackId >= 0) return;
            // The translation uses the editor's text snapshot, not a stored result.
            String source = controller.editorSnapshot.text;
            long requestId = VoiceInputManager.nextTranslateRequestId();
            // The id, source round and start time are recorded before the call so the handler can
            // match the reply; elapsedRealtime is monotonic and ignores wall-clock changes.
            controller.translateCallbackId = requestId;
            controller.translateSource = taskId;
            controller.translateTime = android.os.SystemClock.elapsedRealtime();
            setPending(type);
            VoiceInputManager.translateAsync(requestId, source, "",
                    AppPreferences.INSTANCE.getTranslationLanguageCode(getContext()),
                    new TranslateResultHandler(controller));
            // TranslateResultHandler applies the result later, not this method.
            return;
        }
        // Any other type with no text cannot be fetched, so the user is told the switch failed.
        if (text.isEmpty()) {
            showToast(R.string.switch_result_failed);
            return;
        }
        // The controller applies the text first, then the display state records the type, and the
        // options are redrawn last, after both changes.
        controller.applySwitchResult(type, text);
        state.switchDisplayedResult(type);
        controller.refreshOptions();
    }
}
