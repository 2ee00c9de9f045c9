/*
 * Owns one keyboard-engine session id and mirrors engine state into an InputController. After keys
 * or candidate selections, pullEngineState pulls the commit text, a display form of the preedit,
 * the candidate texts and the T9 prefix segments, and pushes them to the view and its callbacks.
 * The mode setters adjust the Chinese, Japanese, Korean, Latin-override and traditional-schema
 * fields against each other. applyEngineSchema turns those fields into one engine schema, and the
 * engine is then cleared with Escape. Candidate notifications come in through the relay and are
 * refreshed on mainHandler. destroy unregisters the listener if this is the active instance, drops
 * queued posts and frees the session.
 */
package com.velriria.funaudio.cosyvoice;

import android.os.Handler;
import android.os.Looper;

import com.velriria.funaudio.cosyvoice.tools.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Manages the keyboard engine input session and pushes its state to the candidate view.
 */
public final class FunaudioInputDelegate {

    /**
     * The relay compares against this instance, so queued notifications for a delegate that is no
     * longer active are dropped.
     */
    public static FunaudioInputDelegate activeInstance;

    /**
     * Zero means no engine session; many methods below return early in that case.
     */
    public long sessionId = 0;

    /** Chinese mode flag; cleared by {@link #setLatinSchema}, set by {@link #setTraditionalChineseSchema}. */
    public boolean chineseMode = true;

    public InputController candidateView;

    public boolean japaneseMode = false;
    public boolean koreanMode = false;
    public String latinSchema = null;
    public String traditionalSchema = null;

    /** True when the engine reported candidates in the last update. */
    public boolean hasCandidates = false;
    /** Set when a commit arrived together with new candidates. */
    public boolean commitPending = false;

    /**
     * Bound to the main looper; the relay posts refreshes here, and destroy removes everything
     * still queued.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final CandidatesNotificationRelay candidateListener;

    public FunaudioInputDelegate() {
        candidateListener = new CandidatesNotificationRelay(this);
    }

    public boolean isSessionActive() {
        return sessionId != 0;
    }

    /**
     * Builds the preedit shown to the user. Raw input containing an uppercase ASCII letter is
     * returned as is, or, in T9 mode, only the part after " → ". Segmented mode joins the
     * committed prefix and the unconfirmed syllables with apostrophes: segments [ni, hao, ma] with
     * 1 confirmed and an empty prefix give "hao'ma".
     */
    public String buildDisplayInput() {
        String raw = KeyboardEngine.getInput(sessionId);
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c >= 'A' && c <= 'Z') {
                int arrow;
                // The offset of 3 skips the space-arrow-space separator, so "abc → Hello" yields
                // "Hello".
                return (KeyboardEngine.isT9Mode(sessionId)
                        && (arrow = raw.indexOf(" → ")) >= 0)
                        ? raw.substring(arrow + 3) : raw;
            }
        }

        if (KeyboardEngine.isSegmentedMode(sessionId)) {
            List<String> computed = KeyboardEngine.getSyllableSegments(sessionId);
            List<String> segments = (computed != null) ? computed : new ArrayList<>();
            // A null segment list is treated as empty and logged, so only the committed prefix is
            // shown.
            if (computed == null) {
                Logger.INSTANCE.w("FunaudioInputDelegate", "buildDisplayInput: getSyllableSegments returned null in segmented mode, cause=engine_state_inconsistent");
            }
            StringBuilder sb = new StringBuilder();
            // The first element of the progress pair is taken as the number of confirmed segments,
            // and the loop starts after them; it must be an Integer or the cast throws.
            int confirmed = (Integer) KeyboardEngine.getSegmentProgress(sessionId).getFirst();
            String committedPrefix = KeyboardEngine.getCommittedSentence(sessionId);
            if (!committedPrefix.isEmpty()) {
                sb.append(committedPrefix);
            }
            for (int i = confirmed; i < segments.size(); i++) {
                // The separator is added only once something precedes it, so the output never
                // starts with an apostrophe.
                if (sb.length() > 0) sb.append("'");
                sb.append(segments.get(i));
            }
            return sb.toString();
        }
        if (KeyboardEngine.isT9Mode(sessionId)) {
            int arrow = raw.indexOf(" → ");
            if (arrow >= 0) {
                return raw.substring(arrow + 3);
            }
        }
        return raw;
    }

    /** Pulls engine state into the active candidate view. */
    public void pullEngineState() {
        if (candidateView == null || sessionId == 0) return;

        // Commit text goes to the view before the composing text is updated, so the editor
        // receives the finished text first.
        String commit = KeyboardEngine.getCommitText(sessionId);
        if (commit != null && !commit.isEmpty()) {
            Logger.INSTANCE.d("FunaudioInputDelegate", "pullEngineState: commit='" + commit + "'");
            candidateView.commitText(commit);
        }

        String displayInput = buildDisplayInput();
        if (candidateView.callbacks != null) {
            candidateView.callbacks.updateComposingText(displayInput);
        }

        List<Candidate> candObjs = KeyboardEngine.getCandidates(sessionId);
        List<String> candTexts = new ArrayList<>(candObjs.size());
        for (Candidate c : candObjs) candTexts.add(c.getText());
        // hasCandidates records whether the list is non-empty; the view gets the list in both
        // cases, so an empty list clears the bar.
        if (!candTexts.isEmpty()) {
            hasCandidates = true;
            candidateView.setCandidates(candTexts);
        } else {
            hasCandidates = false;
            candidateView.setCandidates(candTexts);
        }

        // Marks a commit that arrived together with new candidates, such as predictions that
        // follow a committed word.
        if (commit != null && !commit.isEmpty() && hasCandidates) {
            commitPending = true;
        }

        if (KeyboardEngine.isT9Mode(sessionId)) {
            List<String> prefixSegs = KeyboardEngine.getT9PrefixSegments(sessionId);
            if (candidateView.callbacks != null) {
                candidateView.callbacks.onT9PrefixSegmentsUpdated(prefixSegs);
            }
        } else {
            // Outside T9 an empty list is pushed, so segments left from an earlier T9 state do not
            // stay visible.
            if (candidateView.callbacks != null) {
                candidateView.callbacks.onT9PrefixSegmentsUpdated(Collections.emptyList());
            }
        }
    }

    /** Releases the engine session and drops pending main-thread callbacks. */
    public void destroy() {
        // The global listener is cleared only by the active instance, so destroying an older
        // delegate leaves the current one's notifications intact.
        if (FunaudioInputDelegate.activeInstance == this) {
            KeyboardEngine.setNotificationListener(null);
            FunaudioInputDelegate.activeInstance = null;
        }
        // Drops queued relay refreshes, which would otherwise run after the session id is reset.
        mainHandler.removeCallbacksAndMessages(null);
        if (sessionId != 0) {
            KeyboardEngine.destroySession(sessionId);
            Logger.INSTANCE.d("FunaudioInputDelegate", "Session destroyed: " + sessionId);
            sessionId = 0;
        }
    }

    /**
     * Lighter than pullEngineState: it commits nothing, pushes the preedit only when asked, and
     * always replaces the candidate list.
     */
    public void refreshCandidates(String reason, boolean pushPreedit) {
        if (candidateView == null || sessionId == 0) return;
        List<Candidate> candObjs = KeyboardEngine.getCandidates(sessionId);
        List<String> candTexts = new ArrayList<>(candObjs.size());
        for (Candidate c : candObjs) candTexts.add(c.getText());
        hasCandidates = !candTexts.isEmpty();

        Logger.INSTANCE.d("FunaudioInputDelegate", reason + ": refresh candidates=" + candTexts.size() + " sid=" + sessionId);
        if (pushPreedit) {
            String preedit = buildDisplayInput();
            if (candidateView.callbacks != null) {
                candidateView.callbacks.updateComposingText(preedit);
            }
        }
        candidateView.setCandidates(candTexts);
    }

    public void selectCandidateByText(String candidateText) {
        if (sessionId == 0 || candidateText == null || candidateText.isEmpty()) return;
        boolean ok;
        if (KeyboardEngine.isSegmentedMode(sessionId)) {
            Logger.INSTANCE.d("FunaudioInputDelegate", "selectCandidateByText: segmented mode, text='" + candidateText + "'");
            ok = KeyboardEngine.selectCandidateSegment(sessionId, candidateText);
        } else {
            Logger.INSTANCE.d("FunaudioInputDelegate", "selectCandidateByText: normal mode, text='" + candidateText + "'");
            ok = KeyboardEngine.selectCandidateByText(sessionId, candidateText);
        }
        // Cleared before resyncing, so either path below recomputes it from the engine.
        hasCandidates = false;
        if (ok) {
            pullEngineState();
        } else {
            Logger.INSTANCE.e("FunaudioInputDelegate",
                "selectCandidateByText: rejected by engine, resync candidate bar text='" + candidateText
                + "' sid=" + sessionId
                + " preeditLen=" + KeyboardEngine.getInput(sessionId).length()
                + " cause=candidate_not_found");
            // On rejection the bar is rebuilt from the engine's current list, replacing the one
            // the user picked from.
            refreshCandidates("select-failed", true);
        }
    }

    public void clearEngineState(String reason) {
        if (sessionId == 0) return;
        if (KeyboardEngine.isSegmentedMode(sessionId)) {
            KeyboardEngine.exitSegmentedMode(sessionId);
        }
        // reason must be non-null because concat is called on it.
        Logger.INSTANCE.i("FunaudioInputDelegate", reason.concat(": clearing engine state with Escape (discard preedit, no commit)"));
        // Key code 65307 is sent as Escape, which discards the preedit without committing it.
        KeyboardEngine.processKey(65307, sessionId);
        pullEngineState();
    }

    public boolean isJapaneseMode() {
        return japaneseMode;
    }

    public boolean isKoreanMode() {
        return koreanMode;
    }

    /**
     * Any Latin override is always cleared. If the mode is unchanged but an override was set, the
     * schema is still reapplied so the engine leaves the Latin layout. Enabling Japanese turns off
     * Korean and the traditional schema.
     */
    public void setJapaneseMode(boolean enabled) {
        boolean wasLatinOverride = latinSchema != null;
        latinSchema = null;
        if (japaneseMode == enabled) {
            if (wasLatinOverride) {
                applyEngineSchema();
                clearEngineState("setJapaneseMode_latin_exit");
            }
            return;
        }
        japaneseMode = enabled;
        if (enabled) {
            traditionalSchema = null;
            koreanMode = false;
        }
        applyEngineSchema();
        clearEngineState("setJapaneseMode");
        Logger.INSTANCE.d("FunaudioInputDelegate", "Japanese mode set: " + enabled);
    }

    public void setKoreanMode(boolean enabled) {
        // Mirrors setJapaneseMode: enabling Korean turns off Japanese and the traditional schema.
        boolean wasLatinOverride = latinSchema != null;
        latinSchema = null;
        if (koreanMode == enabled) {
            if (wasLatinOverride) {
                applyEngineSchema();
                clearEngineState("setKoreanMode_latin_exit");
            }
            return;
        }
        koreanMode = enabled;
        if (enabled) {
            traditionalSchema = null;
            japaneseMode = false;
        }
        applyEngineSchema();
        clearEngineState("setKoreanMode");
        Logger.INSTANCE.d("FunaudioInputDelegate", "Korean mode set: " + enabled);
    }

    public void setLatinSchema(String schema) {
        if (Objects.equals(latinSchema, schema)) {
            return;
        }
        // Captured before the fields are overwritten, since chineseMode is cleared just below.
        boolean wasNonEnglish = chineseMode || traditionalSchema != null;
        latinSchema = schema;
        if (schema != null) {
            // Entering a Latin layout implicitly overrides Chinese/Japanese/Korean schemas.
            japaneseMode = false;
            koreanMode   = false;
            traditionalSchema = null;
            chineseMode  = false;
            if (wasNonEnglish) {
                // The typed preedit is committed as plain text before clearEngineState escapes it,
                // so switching to a Latin layout keeps what was typed.
                commitPreeditIfComposing("setLatinSchema_to_english");
            }
        }
        applyEngineSchema();
        clearEngineState("setLatinSchema");
        Logger.INSTANCE.d("FunaudioInputDelegate", "Latin schema set: " + schema);
    }

    public void setTraditionalChineseSchema(String schema) {
        if (schema == null) {
            if (traditionalSchema != null) {
                traditionalSchema = null;
                applyEngineSchema();
                clearEngineState("setTraditionalChineseSchema_null");
                Logger.INSTANCE.d("FunaudioInputDelegate", "Traditional Chinese schema cleared");
            }
            return;
        }
        // Only "cangjie" and "sucheng" are accepted; any other value is logged and leaves all
        // state unchanged.
        if (!"cangjie".equals(schema) && !"sucheng".equals(schema)) {
            Logger.INSTANCE.e("FunaudioInputDelegate", "setTraditionalChineseSchema: invalid schema=" + schema);
            return;
        }
        if (Objects.equals(traditionalSchema, schema)) {
            return;
        }
        traditionalSchema = schema;
        japaneseMode = false;
        koreanMode = false;
        latinSchema = null;
        // chineseMode is forced on because applyEngineSchema chooses the traditional schema only
        // inside its Chinese branch.
        chineseMode = true;
        applyEngineSchema();
        clearEngineState("setTraditionalChineseSchema");
        Logger.INSTANCE.d("FunaudioInputDelegate", "Traditional Chinese schema set: " + schema);
    }

    public void commitSpace() {
        if (!isSessionActive()) return;
        if (!hasComposition()) {
            return;
        }
        // Key code 32 is space; it is sent only while a preedit exists.
        KeyboardEngine.processKey(32, sessionId);
        pullEngineState();
    }

    public void commitPreeditIfComposing(String reason) {
        if (!isSessionActive()) {
            return;
        }
        String raw = "";
        if (isSessionActive()) {
            String composing = buildDisplayInput();
            // Segment separators are stripped, so a display of "ni'hao" commits "nihao".
            raw = composing.replace("'", "");
        }
        if (raw.isEmpty()) {
            return;
        }
        Logger.INSTANCE.i("FunaudioInputDelegate", "commitPreeditIfComposing: '" + raw + "' reason=" + reason);
        if (candidateView != null) {
            candidateView.commitText(raw);
        }
    }

    /** Syncs preceding editor context into the engine. */
    public void replaceComposition(CharSequence text) {
        if (sessionId == 0) return;
        // A null text is sent to the engine as an empty string.
        KeyboardEngine.setPrecedingText(sessionId, text != null ? text.toString() : "");
    }

    public void dismissPredictions() {
        if (!isSessionActive()) {
            return;
        }
        Logger.INSTANCE.i("FunaudioInputDelegate", "dismissPredictions: clearing prediction candidates");
        KeyboardEngine.processKey(65307, sessionId);
        // In Korean mode, Escape is followed by a space key code.
        if (koreanMode) {
            KeyboardEngine.processKey(32, sessionId);
        }
        hasCandidates = false;
        if (candidateView != null) {
            candidateView.setCandidates(new ArrayList<>());
        }
    }

    public void clearComposing() {
        if (!isSessionActive() || (!hasComposition() && !hasCandidates)) {
            return;
        }
        // On the Korean path the engine's commit text is read and discarded after Escape, and the
        // view is cleared directly instead of through pullEngineState.
        if (koreanMode) {
            KeyboardEngine.processKey(65307, sessionId);
            KeyboardEngine.getCommitText(sessionId);
            hasCandidates = false;
            if (candidateView != null) {
                if (candidateView.callbacks != null) {
                    candidateView.callbacks.updateComposingText("");
                }
                candidateView.setCandidates(new ArrayList<>());
                if (candidateView.callbacks != null) {
                    candidateView.callbacks.onT9PrefixSegmentsUpdated(Collections.emptyList());
                }
            }
            Logger.INSTANCE.i("FunaudioInputDelegate",
                "clearComposing: korean composition discarded reason=escape_consumed");
            return;
        }
        KeyboardEngine.processKey(65307, sessionId);
        hasCandidates = false;
        if (candidateView != null) {
            if (candidateView.callbacks != null) {
                candidateView.callbacks.updateComposingText("");
            }
            candidateView.setCandidates(new ArrayList<>());
            if (candidateView.callbacks != null) {
                candidateView.callbacks.onT9PrefixSegmentsUpdated(Collections.emptyList());
            }
        }
    }

    /** Whether the engine currently owns a non-empty preedit buffer. */
    public boolean hasComposition() {
        if (!isSessionActive()) return false;
        return !KeyboardEngine.getInput(sessionId).isEmpty();
    }

    /** True only when candidates exist without a corresponding engine preedit. */
    public boolean hasCandidatesWithoutPreedit() {
        // Only true when no preedit exists but candidates are still shown, for example predictions
        // left after a commit.
        return !hasComposition() && hasCandidates;
    }

    /** Flushes an in-progress Hangul syllable before a layout switch. */
    public boolean flushHangulComposition() {
        if (!isSessionActive()) return false;
        // Acts only when the engine's current schema is "korean". It returns whether a syllable
        // was pending, but pullEngineState runs even when nothing was pending.
        if (!"korean".equals(KeyboardEngine.getCurrentSchema(sessionId))) return false;
        boolean pending = hasComposition();
        if (pending) {
            KeyboardEngine.processKey(65307, sessionId);
            Logger.INSTANCE.i("FunaudioInputDelegate",
                "flushHangulComposition: finalize in-group syllable before switch");
        }
        pullEngineState();
        return pending;
    }

    public void applyEngineSchema() {
        if (!isSessionActive()) return;
        // Precedence: a Latin override wins, then Korean, then Japanese, then Chinese (the
        // traditional schema if set, else "funaudio"), and "english" otherwise.
        String schema = latinSchema != null ? latinSchema
            : koreanMode ? "korean"
            : japaneseMode ? "japanese"
            : chineseMode ? (traditionalSchema != null ? traditionalSchema : "funaudio")
            : "english";
        KeyboardEngine.setSchema(sessionId, schema);
        // zh_simp is set only for plain simplified Chinese; this method never turns it off for
        // other schemas.
        if (chineseMode && !japaneseMode && latinSchema == null && traditionalSchema == null) {
            KeyboardEngine.setOption(sessionId, "zh_simp", true);
        }
    }

    public void pushInputText(CharSequence text) {
        if (sessionId == 0) return;
        // Unlike replaceComposition, a null text is passed to the engine as null, not as an empty
        // string.
        KeyboardEngine.autoSpaceSync(sessionId, text != null ? text.toString() : null);
    }
}
