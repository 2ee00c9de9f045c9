/*
 * Runnable that applies one text update, chosen by an action code, to the voice panel or the
 * editor. Code 0 shows offline transcription text, 1 shows the text as a placeholder in the
 * candidate bar, and 2 shows it as the single candidate. Any other code sets it as composing text
 * in the current input connection. Steps that need the panel or the candidate bar do nothing when
 * either is null.
 */
package com.velriria.funaudio.cosyvoice;

import android.content.Context;
import android.view.ViewGroup;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velriria.funaudio.cosyvoice.ui.keyboard.SelfDrawCandidateView;
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView;
import fonts.FontProvider;

import java.util.Collections;

public final class CandidateUpdateTask implements Runnable {
    public final int action;
    public final FunAudioInputMethodService service;
    public final String text;

    public CandidateUpdateTask(FunAudioInputMethodService funAudioInputMethodService, String str, int i) {
        this.action = i;
        this.service = funAudioInputMethodService;
        this.text = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Starts as null so the checks below skip the work when there is no panel.
        CandidateBarController candidateBar = null;
        switch (this.action) {
            case 0: {
                VoiceInputPanelView panel = this.service.voiceInputPanel;
                if (panel != null) {
                    panel.showOfflineTranscribe(this.text);
                }
                return;
            }
            case 1: {
                VoiceInputPanelView panel = this.service.voiceInputPanel;
                if (panel != null) {
                    candidateBar = panel.getCandidateView();
                }
                if (candidateBar != null) {
                    ViewGroup viewGroup = candidateBar.container;
                    // The row is cleared first so the placeholder is its only child; visibility 0
                    // is VISIBLE.
                    viewGroup.removeAllViews();
                    TextView placeholder = candidateBar.placeholderView;
                    placeholder.setText(this.text);
                    placeholder.setVisibility(0);
                    viewGroup.addView(placeholder);
                }
                return;
            }
            case 2: {
                VoiceInputPanelView panel = this.service.voiceInputPanel;
                if (panel != null) {
                    candidateBar = panel.getCandidateView();
                }
                if (candidateBar != null) {
                    SelfDrawCandidateView keyboardView = candidateBar.keyboardView;
                    // With a self-drawn candidate view, the text goes in as a one-item list with
                    // the first item highlighted; otherwise a TextView is built by hand.
                    if (keyboardView != null) {
                        keyboardView.setHighlightFirst(true);
                        candidateBar.keyboardView.setVoiceCandidates(Collections.singletonList(this.text));
                    } else {
                        ViewGroup viewGroup = candidateBar.container;
                        viewGroup.removeAllViews();
                        // 8 is GONE, which hides the placeholder before the new item is added.
                        candidateBar.placeholderView.setVisibility(8);
                        candidateBar.refreshTextSizes();
                        Context context = candidateBar.context;
                        TextView view = new TextView(context);
                        // -2 and -1 are WRAP_CONTENT width and MATCH_PARENT height.
                        view.setLayoutParams(new LinearLayout.LayoutParams(-2, -1));
                        view.setTypeface(FontProvider.getTypeface(context), 0);
                        // Unit 0 is pixels, so textSize is read as px.
                        view.setTextSize(0, candidateBar.textSize);
                        // Typeface and size are set first so that the paint passed to fitText
                        // measures with them.
                        view.setText(candidateBar.fitText(this.text, view.getPaint()));
                        view.setTextColor(candidateBar.normalColor);
                        // 17 is CENTER.
                        view.setGravity(17);
                        view.setSingleLine(true);
                        view.setMaxWidth(candidateBar.maxItemWidth);
                        view.setBackgroundResource(2131165372);
                        int padding = candidateBar.itemPadding;
                        view.setPadding(padding, 0, padding, 0);
                        view.setClickable(true);
                        view.setFocusable(true);
                        viewGroup.addView(view);
                        // Scrolls back to the start so the new single item is in view.
                        candidateBar.scrollView.scrollTo(0, 0);
                    }
                }
                return;
            }
            default: {
                InputConnection currentInputConnection = this.service.getCurrentInputConnection();
                if (currentInputConnection != null) {
                    // newCursorPosition 1 puts the cursor just after the composing text.
                    currentInputConnection.setComposingText(this.text, 1);
                }
                // This runs even when there is no input connection.
                this.service.refreshComposingState();
                return;
            }
        }
    }
}
