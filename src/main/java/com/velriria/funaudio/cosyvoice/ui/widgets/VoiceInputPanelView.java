package com.velriria.funaudio.cosyvoice.ui.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.velriria.funaudio.cosyvoice.R;
import com.velriria.funaudio.cosyvoice.VoiceInputView;
import com.velriria.funaudio.cosyvoice.VoiceSessionCoordinator;
import com.velriria.funaudio.cosyvoice.databinding.VoicePanelBinding;

/**
 * The keyboard's voice panel: the voice area (tap to record, tap again to stop), the microphone
 * that follows the volume, and the status line. The voice session drives its state.
 */
public class VoiceInputPanelView extends FrameLayout implements VoiceInputView {

    /**
     * 面板状态
     */
    public enum PanelState {
        /**
         * Constants prefixed LONG_PRESS_ belong to the press-and-hold gesture; the others to
         * tap-driven recording.
         */
        IDLE,
        RECORDING,
        PROCESSING,
        COMPLETED,
        UNDO,
        LONG_PRESS_RECORDING,
        LONG_PRESS_CANCEL,
        LONG_PRESS_TRANSLATION,
        LONG_PRESS_LOCK,
    }

    public final VoicePanelBinding binding;
    private PanelState panelState = PanelState.IDLE;

    public VoiceInputPanelView(Context context) {
        super(context);
        binding = VoicePanelBinding.inflate(LayoutInflater.from(context), this, false);
        addView(binding.getRoot());
        setPanelState(PanelState.IDLE);
    }

    public PanelState getPanelState() {
        return panelState;
    }

    /** Shows the state: the microphone's colour and, when resting, the tap hint. */
    public void setPanelState(PanelState state) {
        panelState = state;
        binding.micImage.setSelected(state == PanelState.RECORDING);
        binding.micImage.setEnabled(state != PanelState.PROCESSING);
        if (state == PanelState.IDLE) {
            binding.statusText.setText(R.string.voice_tap_to_speak);
        }
    }

    /** The session's three states map onto the panel's own. */
    @Override
    public void applyPanelState(VoiceSessionCoordinator.PanelStateUpdate update) {
        setPanelState(PanelState.valueOf(update.name()));
    }

    @Override
    public void onStart() {
        setPanelState(PanelState.RECORDING);
    }

    @Override
    public void onStop() {
        setPanelState(PanelState.PROCESSING);
    }

    @Override
    public void setText(String str) {
        binding.statusText.setText(str);
    }

    @Override
    public void setHint(String str) {
        binding.statusText.setHint(str);
    }

    @Override
    public String getHint() {
        CharSequence hint = binding.statusText.getHint();
        return hint == null ? "" : hint.toString();
    }

    /** The microphone grows with the volume (0..1). */
    @Override
    public void setLevel(float level) {
        float scale = 1f + Math.max(0f, Math.min(level, 1f)) * 0.5f;
        binding.micImage.setScaleX(scale);
        binding.micImage.setScaleY(scale);
    }

    @Override
    public void reset() {
        setLevel(0f);
        setPanelState(PanelState.IDLE);
    }

    @Override
    public void showStatus(String str) {
        binding.statusText.setText(str);
    }

    @Override
    public void showFinal(String text) {
        binding.statusText.setText(text);
    }
}
