/*
 * UiState carrying the list of words that failed. toString, equals and hashCode all delegate to
 * that list, so two states with equal lists compare equal.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments;

import java.util.ArrayList;

public final class PartialFailedState extends UiState {
    /**
     * Raw list stored as passed, not copied, so later changes by the caller show up in equality
     * and hashing.
     */
    public final ArrayList failedWords;

    public PartialFailedState(ArrayList failedWords) {
        super();
        this.failedWords = failedWords;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("PartialFailed(failedWords=");
        return builder.append(this.failedWords).append(")").toString();
    }

    @Override
    public final int hashCode() {
        return this.failedWords.hashCode();
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PartialFailedState)) {
            return false;
        }
        PartialFailedState that = (PartialFailedState) other;
        return this.failedWords.equals(that.failedWords);
    }
}
