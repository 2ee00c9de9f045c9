/*
 * Builds the voice panel from its view binding and wires its controls to VoiceInputPanelAction
 * objects told apart by a kind number, so the panel itself mostly holds state and layout.
 * panelState is the shared state, and setPanelState is the one place that writes it and redraws
 * the microphone, wave, long-press zones and undo button. The session feeds it through
 * applyPanelState, onStart, onStop and reset. Two touch paths read it: the voice area's listener
 * acts only in long-press states, and the panel's own touch handling turns a slide into a page
 * change on the mode tab strip. The tab strip, keyboard container, height manager and swipe
 * listener are assigned from outside after construction and must be set before paging or height
 * calls.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velriria.funaudio.cosyvoice.AppPreferences;
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService;
import com.velriria.funaudio.cosyvoice.ModeTabSwitcherView;
import com.velriria.funaudio.cosyvoice.R;
import com.velriria.funaudio.cosyvoice.ShortcutBar;
import com.velriria.funaudio.cosyvoice.VoiceInputManager;
import com.velriria.funaudio.cosyvoice.VoiceInputView;
import com.velriria.funaudio.cosyvoice.VoiceSessionCoordinator;
import com.velriria.funaudio.cosyvoice.databinding.VoicePanelBinding;
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyboardView2;
import kotlin.jvm.internal.Ref;

/**
 * The keyboard's voice panel: the voice area (tap to record, tap again to stop; hold to record,
 * release to send, or slide onto the cancel, translation or lock zone shown above it), the
 * microphone and the wave that follow the volume, the status line, and undo / redo of the committed
 * result.
 * The voice session drives its state.
 */
public class VoiceInputPanelView extends FrameLayout implements VoiceInputView, BubbleCallback {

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
        /**
         * Keep the LONG_PRESS_ constants last and in this order: every long-press test compares
         * ordinals with LONG_PRESS_RECORDING, and setPanelState maps them by offset onto the
         * overlay's highlight states.
         */
        LONG_PRESS_RECORDING,
        LONG_PRESS_CANCEL,
        LONG_PRESS_TRANSLATION,
        LONG_PRESS_LOCK,
    }

    public final VoicePanelBinding binding;
    /**
     * Written only through setPanelState; starts at IDLE.
     */
    PanelState panelState = PanelState.IDLE;

    /** The keyboard service's bridge (ActionDispatcher mode 10) the panel's actions go through. */
    public KeyboardCallback voiceInputListener;
    public final VoiceStateController voiceStateController;
    private final LongPressOverlayController longPressOverlay;
    /** The toast card over the panel: a failed task's reason and its retry. */
    public final InputPanelController toastController;
    /**
     * Registered with VoiceInputManager only while the panel is attached to a window.
     */
    private final HistoryResultCallback retryResults;
    /** The shortcut bar at the panel's top, with the "copied" chip ({@link com.velriria.funaudio.cosyvoice.ClipboardChangeListener}). */
    private final ShortcutBar shortcutBar;
    /** The keyboard page: the candidate bar and the keys, shown in the panel's place. */
    public KeyboardContainerView keyboardContainer;
    /** The mode tab strip over both pages: the user's keyboards and the voice tab. */
    public ModeTabSwitcherView sharedModeTabSwitcher;
    /** Switches between the voice page and the keyboard pages (the service's KeyboardStateAdapter). */
    public ModeSwipeListener modeSwipeListener;
    /** The keyboard's height, bottom gap and side insets (built by the service). */
    public KeyboardHeightManager heightManager;
    /** The height adjust's overlay over the keys (the function panel's height adjust shows it). */
    public KeyboardHeightAdjustOverlay popupPanel;
    /** The floating keyboard's adjust overlay while it shows over the panel (the floating container opens it). */
    public FloatingKeyboardAdjustOverlay floatingAdjustOverlay;
    /** Set once the height adjust opened: the input view's height is checked against the manager's. */
    public boolean navCompensationCached;
    /** The Q&A entry's tap and its guide's first expansion (the service's ServiceValueSupplier kinds 2 and 4). */
    public kotlin.jvm.functions.Function0<Object> onSearchEntryClick;
    public kotlin.jvm.functions.Function0<Object> onSearchGuideExpandStart;

    public VoiceInputPanelView(Context context) {
        super(context);
        // Inflated against this view without attaching, so the root's layout attributes become
        // FrameLayout params, then added by hand.
        binding = VoicePanelBinding.inflate(LayoutInflater.from(context), this, false);
        addView(binding.getRoot());
        voiceStateController = new VoiceStateController(binding);
        longPressOverlay = new LongPressOverlayController(context, binding);
        // Each zone hint is a separate action, kinds 10 to 13.
        longPressOverlay.setCancelZoneHint(new VoiceInputPanelAction(this, 10));
        longPressOverlay.setTranslationZoneHint(new VoiceInputPanelAction(this, 11));
        longPressOverlay.setLockZoneHint(new VoiceInputPanelAction(this, 12));
        longPressOverlay.setNeutralZoneHint(new VoiceInputPanelAction(this, 13));
        // A long press in a resting state records until the finger lifts.
        binding.voiceArea.setOnLongClickListener(v -> {
            // Kind 16's Boolean gates the long press: when it is false the press is not consumed
            // and kind 19 never runs; when it is true kind 19 runs and the press is consumed.
            if (!(Boolean) new VoiceInputPanelAction(this, 16).invoke()) return false;
            new VoiceInputPanelAction(this, 19).invoke();
            return true;
        });
        // This listener returns false outside long-press states, so the area's normal click and
        // long-click handling still work there.
        binding.voiceArea.setOnTouchListener(this::onVoiceAreaTouch);
        // The state is read at click time: kind 5 in UNDO, where the button reads redo, and kind 4
        // otherwise.
        binding.undoButton.setOnClickListener(v ->
                new VoiceInputPanelAction(this, panelState == PanelState.UNDO ? 5 : 4).invoke());
        toastController = new InputPanelController(context, binding);
        retryResults = new HistoryResultCallback(toastController);
        // The action and retry buttons run the same ClickAction on the toast controller.
        binding.actionButton.setOnClickListener(new ClickAction(0, toastController));
        binding.retryButton.setOnClickListener(new ClickAction(0, toastController));
        binding.qaSearchGuidePill.setOnTap(new VoiceInputPanelAction(this, 0));
        binding.qaSearchGuidePill.setOnExpandStart(new VoiceInputPanelAction(this, 1));
        // This runs before shortcutBar is assigned, so the field is still null here; that is why
        // setPanelState checks it.
        setPanelState(PanelState.IDLE);
        // The bar is inserted at index 0 as the root's first child, 40 dp high (120 px at density
        // 3); showVoicePanel reuses this height as the keyboard frame's top margin.
        shortcutBar = new ShortcutBar(context);
        ((ViewGroup) binding.getRoot()).addView(shortcutBar.root, 0, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                (int) (40 * getResources().getDisplayMetrics().density)));
    }

    /** What the input view holds over the keyboard's height: the mode tab strip. */
    public int getKeyboardContentHeight() {
        // 0 until the tab strip has been assigned.
        return sharedModeTabSwitcher == null ? 0 : sharedModeTabSwitcher.getHeight();
    }

    /** The navigation bar's room under the keyboard: none, the keyboard's window here has no navigation bar. */
    public int getNavBottomCompensation() {
        return 0;
    }

    /** The keyboard takes the height manager's height and gap. */
    public void updateLayoutHeights() {
        // Re-sends the manager's current height through its listener; nothing happens unless both
        // are set.
        if (heightManager != null && heightManager.heightListener != null) {
            heightManager.heightListener.onHeightChanged(heightManager.currentHeight);
        }
    }

    /** Once laid out, the input view's height is checked against the height adjust's (DispatchTask kind 16). */
    public void updateDragOverlayWithinKeyboard(KeyboardHeightManager hm, android.view.ViewGroup parent) {
        // Posted, so it runs after the current layout pass has given the views their sizes.
        post(new app.tasks.DispatchTask(16, this, hm, parent));
    }

    /** Shows the floating keyboard's adjust overlay over the panel, its frame the panel's size. */
    public void showFloatingAdjust() {
        // The cast requires the panel's context to be the input method service itself.
        FloatingKeyboardAdjustOverlay overlay = new FloatingKeyboardAdjustOverlay((FunAudioInputMethodService) getContext());
        overlay.setListener(this);
        // Added last, so it is drawn above the panel's other children and fills the panel.
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        overlay.show(getWidth(), getHeight());
        floatingAdjustOverlay = overlay;
    }

    /** The floating adjust closed: its overlay leaves the panel. */
    public void onAdjustOverlayDismissed() {
        removeView(floatingAdjustOverlay);
        floatingAdjustOverlay = null;
    }

    public ShortcutBar getShortcutBar() {
        return shortcutBar;
    }

    public View getShortcutBarRoot() {
        return shortcutBar.root;
    }

    /** The clipboard history panel in the keyboard's place, once it has opened. */
    public ClipboardHistoryPanel getClipboardPanel() {
        return keyboardContainer != null ? keyboardContainer.getClipboardPanel() : null;
    }

    /** The screen's width, which a page drag's progress is measured against. */
    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public int getSelectedTab() {
        return sharedModeTabSwitcher.selectedTab;
    }

    /**
     * The keyboard's page drag: the strip follows it towards the neighbouring tab (a slide left
     * the next, right the previous; ModeTabSwitchAction). Released past halfway, where the strip
     * marks that tab, the page switches to it (DelayedTabSwitchAction); short of it the strip
     * returns.
     */
    public void onKeyboardPageDrag(boolean released) {
        KeyboardView2 keyboard = keyboardContainer.getSelfDrawKeyboard();
        // A negative offset is a slide left; 0 counts as a slide right.
        float offset = keyboard.dragOffset;
        int from = getSelectedTab();
        // A slide left targets the next tab and a slide right the previous one; at either end of
        // the strip there is no neighbour, and the drag is ignored.
        int to = from + (offset < 0 ? 1 : -1);
        if (to < 0 || to >= sharedModeTabSwitcher.getTabs().size()) return;
        if (!released) {
            new ModeTabSwitchAction(null, keyboard, this, to).invoke();
        } else if (Math.abs(offset) / getScreenWidth() >= 0.5f) {
            // The target goes in an IntRef because DelayedTabSwitchAction takes one; the strip is
            // set at once, and the switch itself is posted to the next loop.
            Ref.IntRef index = new Ref.IntRef();
            index.element = to;
            sharedModeTabSwitcher.setSelectedTabImmediate(to);
            post(() -> new DelayedTabSwitchAction(modeSwipeListener, index, offset).invoke());
        } else {
            // Progress 0 returns the strip to the current tab.
            sharedModeTabSwitcher.onTabScrolled(from, 0f, to);
        }
    }

    /** Where a slide on the voice page started. */
    private float pageDragStartX;

    /**
     * A slide right on the voice page drags it towards the keyboard before it (the strip follows);
     * released past halfway it lands there (DelayedTabSwitchAction's commit), else the voice page
     * is restored.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Measured from the down event's x in view coordinates; on a down event this offset is
        // stale and unused.
        int voice = sharedModeTabSwitcher.getVoiceTabIndex();
        float offset = event.getX() - pageDragStartX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pageDragStartX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only a slide right moves the strip, and only when a tab comes before the voice
                // tab; progress is capped at 1, and 270 px on a 1080 px screen gives 0.25.
                if (offset > 0 && voice > 0) sharedModeTabSwitcher.onTabScrolled(voice, Math.min(1f, offset / getScreenWidth()), voice - 1);
                return true;
            case MotionEvent.ACTION_UP:
                Ref.IntRef index = new Ref.IntRef();
                if (offset > 0 && voice > 0 && offset / getScreenWidth() >= 0.5f) {
                    index.element = voice - 1;
                    sharedModeTabSwitcher.setSelectedTabImmediate(voice - 1);
                    post(() -> new DelayedTabSwitchAction(modeSwipeListener, index, offset).invoke());
                } else if (Math.abs(offset) > android.view.ViewConfiguration.get(getContext()).getScaledPagingTouchSlop()) {
                    index.element = voice;
                    sharedModeTabSwitcher.setSelectedTabImmediate(voice);
                    new DelayedTabSwitchAction(modeSwipeListener, offset, index).invoke();
                }
                // Every event is consumed, so the panel keeps the whole gesture; a cancel falls to
                // the default branch and does nothing.
                return true;
            default:
                return true;
        }
    }

    /** The voice page: the panel in the keyboard's place. */
    public void showVoicePanel() {
        setVisibility(View.VISIBLE);
        // The Q&A entry's guide shows until it has once expanded.
        binding.qaSearchGuidePill.setExpanded(!AppPreferences.INSTANCE.getTutorialPrefs(getContext()).getBoolean("qa_search_guide_shown", false));
        // Without a container, only the panel's own visibility and the guide change.
        if (keyboardContainer == null) return;
        if (keyboardContainer.getCandidateBar() != null) keyboardContainer.getCandidateBar().setVisibility(View.GONE);
        if (keyboardContainer.getKeyboardFrame() == null) return;
        keyboardContainer.getKeyboardFrame().setVisibility(View.GONE);
        // A panel in the keyboard's place (the clipboard history) shows under the shortcut bar.
        ((MarginLayoutParams) keyboardContainer.getKeyboardFrame().getLayoutParams()).topMargin = shortcutBar.root.getLayoutParams().height;
    }

    /** The keyboard page: the candidate bar and the keys in the panel's place. */
    public void showKeyboardPanel() {
        setVisibility(View.GONE);
        if (keyboardContainer == null) return;
        if (keyboardContainer.getKeyboardFrame() != null) keyboardContainer.getKeyboardFrame().setVisibility(View.VISIBLE);
        // Removes the top margin that showVoicePanel gave the frame; the candidate bar's
        // visibility is left to the container rather than forced on.
        if (keyboardContainer.getKeyboardFrame() != null) ((MarginLayoutParams) keyboardContainer.getKeyboardFrame().getLayoutParams()).topMargin = 0;
        keyboardContainer.updateCandidateBarVisibility();
    }

    /** While shown, the panel takes the results of the tasks it retries. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the removal on detach, which runs before super.
        VoiceInputManager.addHistoryDataResultListener(retryResults);
    }

    @Override
    protected void onDetachedFromWindow() {
        VoiceInputManager.removeHistoryDataResultListener(retryResults);
        super.onDetachedFromWindow();
    }

    public void setLastFailedTaskId(String taskId) {
        toastController.setLastFailedTaskId(taskId);
    }

    /** A failed task: its reason, with Retry; without a network, with the network settings. */
    public void showErrorCode(int code) {
        // Both branches take their text from errorMessage(code); only -100 gets the
        // network-settings action, and every other code goes to showFailure.
        if (code == -100) {
            toastController.showAction(PanelToastHelper.ToastMode.NETWORK_ERROR, toastController.errorMessage(code), R.string.voice_network_settings);
        } else {
            toastController.showFailure(toastController.errorMessage(code));
        }
    }

    /** While a Q&A round is live the voice button rests. */
    @Override
    public void setQaActive(boolean active) {
        binding.voiceArea.setEnabled(!active);
    }

    /** A sign-in failure: its reason, with Sign in. */
    public void showAuthErrorHint(boolean anonymous, boolean inSelfApp) {
        // The message is always errorMessage(401).
        toastController.showAction(PanelToastHelper.ToastMode.AUTH_FAILED, toastController.errorMessage(401), R.string.voice_sign_in);
    }

    /** A recording kept offline: the card offers to transcribe it (the controller's pendingOfflineTaskId). */
    public void showOfflineTranscribe(String text) {
        toastController.showAction(PanelToastHelper.ToastMode.TRANSCRIBE, text, R.string.voice_transcribe);
    }

    /** The network is back while recording offline: the offline hint gives way to the recording status. */
    public void hideOfflineToast() {
        // Only a recording state, tap or long press, gets its status back; in any other state the
        // status text is left as it is.
        if (panelState == PanelState.RECORDING || panelState.ordinal() >= PanelState.LONG_PRESS_RECORDING.ordinal()) {
            binding.statusText.setText(R.string.aicvc_voice_recording_status);
        }
    }

    /** While a long press records, the finger's moves pick the zone and its release ends the press. */
    private boolean onVoiceAreaTouch(View v, MotionEvent event) {
        // Outside long-press states the event is not consumed, so the area's click and long click
        // handle it.
        if (panelState.ordinal() < PanelState.LONG_PRESS_RECORDING.ordinal()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Raw screen coordinates are used because the zones lie above the voice area,
                // outside its own coordinate space.
                longPressOverlay.onMove(event.getRawX(), event.getRawY());
                break;
            case MotionEvent.ACTION_UP:
                // The press is cleared by hand because consuming up and cancel keeps the view's
                // own handling from running; up ends with kind 14 and cancel with kind 15.
                v.setPressed(false);
                new VoiceInputPanelAction(this, 14).invoke();
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setPressed(false);
                new VoiceInputPanelAction(this, 15).invoke();
                break;
            default:
                break;
        }
        return true;
    }

    public PanelState getPanelState() {
        return panelState;
    }

    /**
     * Shows the state: the microphone's colour, when resting the tap hint, the long-press zones
     * (the one under the finger highlighted) and the undo or redo button after a result.
     */
    public void setPanelState(PanelState state) {
        panelState = state;
        // True for LONG_PRESS_RECORDING and the three zone states after it.
        boolean longPress = state.ordinal() >= PanelState.LONG_PRESS_RECORDING.ordinal();
        binding.micImage.setSelected(state == PanelState.RECORDING || longPress);
        binding.micImage.setEnabled(state != PanelState.PROCESSING);
        // Half alpha only while the finger is over the cancel zone.
        binding.micImage.setAlpha(state == PanelState.LONG_PRESS_CANCEL ? 0.5f : 1f);
        // Only IDLE resets the status text; other states keep whatever the session last wrote.
        if (state == PanelState.IDLE) {
            binding.statusText.setText(R.string.voice_tap_to_speak);
        }
        // Leaving recording also zeroes the controller's smoothedLevel, not only what is drawn,
        // and puts the wave and microphone back at scale 1.
        if (!isRecordingState()) {
            // Out of recording the wave and the microphone rest.
            voiceStateController.smoothedLevel = 0f;
            ((SoundWaveView) binding.waveView).setVolume(0f);
            binding.waveView.setScaleX(1f);
            binding.waveView.setScaleY(1f);
            binding.micImage.setScaleX(1f);
            binding.micImage.setScaleY(1f);
        }
        if (longPress) {
            // The long-press state's offset picks the highlight (LONG_PRESS_RECORDING 0, CANCEL 1,
            // TRANSLATION 2, LOCK 3), so HighlightState must list at least four constants in that
            // order.
            longPressOverlay.show(LongPressGestureOverlay.HighlightState.values()[state.ordinal() - PanelState.LONG_PRESS_RECORDING.ordinal()]);
        } else if (binding.longPressOverlay.getVisibility() == View.VISIBLE) {
            // Leaving long press hides the overlay and stops its highlight's breathing animation;
            // when the overlay is already hidden, nothing is touched.
            binding.longPressOverlay.setVisibility(View.GONE);
            LongPressOverlayView overlay = longPressOverlay.getHighlightView();
            if (overlay != null && overlay.breathingAnimator != null) overlay.breathingAnimator.cancel();
        }
        // The undo button shows only after a result, in COMPLETED or UNDO, and reads redo in UNDO;
        // the result switch entry follows its visibility.
        binding.undoButton.setVisibility(state == PanelState.COMPLETED || state == PanelState.UNDO ? View.VISIBLE : View.GONE);
        binding.undoButton.setText(state == PanelState.UNDO ? R.string.voice_redo : R.string.voice_undo);
        binding.resultSwitchEntry.setVisibility(binding.undoButton.getVisibility());
        if (shortcutBar != null) shortcutBar.refresh();
    }

    /** The session's three states map onto the panel's own; a long press stays on while it records. */
    @Override
    public void applyPanelState(VoiceSessionCoordinator.PanelStateUpdate update) {
        // A RECORDING update during a long press is dropped so the zone state and its overlay
        // stay; onStart while the finger is in the lock zone leaves LONG_PRESS_LOCK.
        if (update == VoiceSessionCoordinator.PanelStateUpdate.RECORDING && panelState.ordinal() >= PanelState.LONG_PRESS_RECORDING.ordinal()) return;
        // valueOf needs each update's constant name to exist in PanelState, or it throws
        // IllegalArgumentException.
        setPanelState(PanelState.valueOf(update.name()));
    }

    @Override
    public void onStart() {
        // Goes through applyPanelState rather than setPanelState, so a long press already under
        // way is kept.
        applyPanelState(VoiceSessionCoordinator.PanelStateUpdate.RECORDING);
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
        // A missing hint comes back as an empty string, never null.
        return hint == null ? "" : hint.toString();
    }

    /** The wave and the microphone follow the volume (0..1), through the keyboard service. */
    @Override
    public void setLevel(float level) {
        ((FunAudioInputMethodService) getContext()).onVolumeChanged(level);
    }

    /** Tap or long-press recording, while the wave follows the volume. */
    public boolean isRecordingState() {
        // Covers all four long-press states, the cancel zone included, as well as tap RECORDING.
        return panelState == PanelState.RECORDING || panelState.ordinal() >= PanelState.LONG_PRESS_RECORDING.ordinal();
    }

    @Override
    public void reset() {
        // The level goes to 0 first, then IDLE resets the wave and the status.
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
