/*
 * Reports a clicked phrase with its index to the candidate bar's primary row callback. The
 * callback is read at click time, so a click while that row is null is ignored. The phrase is
 * trimmed unless it is a single space.
 */
package com.velriria.funaudio.cosyvoice;

import android.view.View;

public final class PhraseClickListener implements View.OnClickListener {

    public final CandidateBarController candidateBar;
    public final int index; // index of the phrase, reported together with the phrase on click
    public final String phrase;

    public PhraseClickListener(CandidateBarController candidateBar, String phrase, int index) {
        this.candidateBar = candidateBar;
        this.phrase = phrase;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        ImeCallbackAdapter callback = candidateBar.primaryRow;
        if (callback == null) {
            return;
        }
        String phraseStr = this.phrase;
        String phraseContent = " ".equalsIgnoreCase(phraseStr) ? " " : phraseStr.trim();
        callback.onEvent(index, phraseContent);
    }
}
