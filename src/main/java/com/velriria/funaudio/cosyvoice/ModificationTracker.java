package com.velriria.funaudio.cosyvoice;

import android.os.Handler;
import android.os.Looper;
import android.view.inputmethod.InputConnection;

import com.velriria.funaudio.cosyvoice.tools.Logger;

import history.RoundConsolidationListener;
import session.SessionResolvedListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Tracks whether committed text is modified afterwards and reports the
 * outcome ("accepted", or "modified" with a modification type).
 *
 * A snapshot of the editor text is kept as the baseline. Edit signals
 * compare the final text against it and use the longest common substring
 * to tell an edit from a full replacement.
 */
public final class ModificationTracker {
    private static final String TAG = "FunAudioIME";

    public final SessionHolder service;

    // ── Hotword round tracking ──────────────────────────────────

    public boolean roundActive = false;
    public String roundSnapshot;
    public String roundFinal;
    public String baseline;

    public SessionResolvedListener sessionResolvedListener;

    // ── History merge tracking ──────────────────────────────────

    public RoundConsolidationListener roundConsolidationListener;
    public final ArrayList<String> taskIds = new ArrayList<>();

    public String snapshot;
    public int originalLength;
    public long commitTimeMs;
    public String recordId;
    public boolean reported;
    public boolean scheduled = false;
    public long lastEventTime = 0;
    public int pendingCount = 0;
    public int retryCount = 0;
    public Runnable cancelTask;
    public String hostPackage;

    public int lastLength;

    /** Hosts for which a finished round may trigger a history merge. */
    public static final HashSet<String> editHostPackages = new HashSet<>(
            Arrays.asList(
                    "com.tencent.mm",
                    "com.alibaba.android.rimet",
                    "com.alibaba.android.rimet.aliding"
            )
    );

    /** Maximum surrounding text length captured for snapshot and diff. */
    private static final int MAX_DIFF_TEXT_LEN = 8192;

    public ModificationTracker(SessionHolder service) {
        this.service = service;
    }

    // ── Hotword round ───────────────────────────────────────────

    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Clears the tracked record, the pending text, the task ids and all failure and backoff state,
     * and cancels scheduled work. The hotword round fields are left as they are, so code that ends
     * a round clears them itself.
     */
    public final void reset() {
        cancelPending();
        snapshot = null;
        baseline = null;
        pending = null;
        recordId = null;
        taskIds.clear();
        failCount = 0;
        blocked = false;
        suppressUntil = 0;
    }

    /**
     * Zeroes the scheduling counters and removes cancelTask from the main handler. The cancelTask
     * reference itself is kept.
     */
    public final void cancelPending() {
        scheduled = false;
        pendingCount = 0;
        retryCount = 0;
        if (cancelTask != null) {
            handler.removeCallbacks(cancelTask);
        }
    }

    private static final int CIRCUIT_BREAKER_THRESHOLD = 2;

    /** Check if tracking should be suppressed (circuit breaker + backoff). */
    public final boolean isSuppressed() {
        if (suppressUntil > 0 && System.currentTimeMillis() < suppressUntil) {
            return true;
        }
        return failCount >= CIRCUIT_BREAKER_THRESHOLD || blocked;
    }

    public String pending;

    /**
     * Exceptions from the listener are caught and logged, so a failing listener cannot stop
     * onEditSignal before it closes the round. Null round texts are passed on as "".
     */
    public final void notifySessionResolved(String finalText, String signal,
                                            String sessionSnapshot, String sessionFinal) {
        if (sessionResolvedListener != null) {
            try {
                sessionResolvedListener.onSessionResolved(
                        finalText, signal,
                        sessionSnapshot != null ? sessionSnapshot : "",
                        sessionFinal != null ? sessionFinal : "");
            } catch (Throwable e) {
                Logger.INSTANCE.e(TAG, "ModificationTracker: sessionResolvedListener threw: " + e);
            }
        }
    }

    /** The field was emptied by the keyboard's own delete swipe (its delete snapshot holds the text). */
    public final boolean isUserInitiated() {
        return service.handle.service.deleteSnapshot != null;
    }

    // ── History merge rounds ────────────────────────────────────

    public int failCount = 0;
    public boolean blocked = false;
    public long suppressUntil = 0;

    /** Counts the line breaks in the given text. */
    public static int countNewlines(String text) {
        // Null or empty text gives 0. Only '\n' is counted, so "\r\n" counts once.
        if (text == null || text.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                count++;
            }
        }
        return count;
    }

    /**
     * Any of these signals ends an active round. P0U counts as a commit but is not in the set that
     * triggers a history merge.
     */
    public static boolean isCommitSignal(String signal) {
        return "P0".equals(signal) || "P0P".equals(signal)
                || "P0U".equals(signal) || "NL".equals(signal)
                || "AC".equals(signal);
    }

    /** Length of the longest common substring, comparing at most the first 200 chars of each text. */
    public static int longestCommonSubstringLength(String first, String second) {
        int best = 0;
        if (first != null && second != null && !first.isEmpty() && !second.isEmpty()) {
            int firstLen = Math.min(first.length(), 200);
            int secondLen = Math.min(second.length(), 200);
            int[][] lengths = new int[firstLen + 1][secondLen + 1];
            for (int i = 1; i <= firstLen; i++) {
                for (int j = 1; j <= secondLen; j++) {
                    if (first.charAt(i - 1) == second.charAt(j - 1)) {
                        int len = lengths[i - 1][j - 1] + 1;
                        lengths[i][j] = len;
                        if (len > best) {
                            best = len;
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Joins up to 8192 chars from each side of the cursor. Returns null when there is no
     * connection or when neither side can be read. A side that cannot be read counts as empty.
     */
    public final String readSurroundingText() {
        InputConnection ic = service.handle.service.getCurrentInputConnection();
        if (ic == null) return null;

        CharSequence before = ic.getTextBeforeCursor(MAX_DIFF_TEXT_LEN, 0);
        CharSequence after = ic.getTextAfterCursor(MAX_DIFF_TEXT_LEN, 0);

        if (before == null && after == null) return null;

        return (before != null ? before.toString() : "")
                + (after != null ? after.toString() : "");
    }

    /**
     * Rebases the tracked snapshot onto the editor text after the IME
     * replaced its own committed text for the tracked task.
     */
    public final void rebaseOnSelfReplace(String oldTaskId, String oldCommitted, String newCommitted) {
        // Only the record still being tracked, and only while it is unreported, is rebased.
        if (snapshot == null || reported || oldTaskId == null || !oldTaskId.equals(recordId)) {
            Logger.INSTANCE.d(TAG, "ModificationTracker: rebase skipped taskId="
                    + oldTaskId + " tracking=" + recordId
                    + " reported=" + reported);
            return;
        }
        // Prefer the live editor text; newCommitted is only the fallback
        // when it cannot be read.
        String read = readSurroundingText();
        String current = (read != null && !read.isEmpty()) ? read : newCommitted;
        snapshot = current;
        baseline = current;
        originalLength = snapshot != null ? snapshot.length() : 0;
        // The IME's own replacement resets the failure counter.
        failCount = 0;

        // Keep pending in step with the replaced text.
        if (oldCommitted != null && oldCommitted.equals(pending)) {
            pending = newCommitted;
        }

        // Roll the hotword round forward to the replaced text.
        if (roundActive && oldCommitted != null && oldCommitted.equals(roundSnapshot)) {
            roundSnapshot = newCommitted;
            roundFinal = current;
        }

        Logger.INSTANCE.d(TAG, "ModificationTracker: rebaseOnSelfReplace taskId="
                + oldTaskId + " textLen=" + originalLength);
    }

    /**
     * Only the first call for a record sends the statistic. After that, only commit signals get
     * through, and they only close the round. When isHotwordOnly is false, finalText and snapshot
     * must be non-null.
     */
    public final void onEditSignal(String finalText, String signal, boolean isHotwordOnly) {
        boolean wasReported = reported;
        // Already reported this round, only commit signals are handled further
        if (wasReported && !isCommitSignal(signal)) {
            return;
        }

        // Set before reporting, so any later non-commit signal for this record returns early.
        reported = true;

        String outcome = "modified";
        String modType = "delete";

        // Hotword-round-only records skip the comparison and are reported
        // as "modified".
        if (!isHotwordOnly) {
            if (finalText.equals(snapshot)) {
                outcome = "accepted";
                modType = "";
            } else {
                String base = snapshot;
                String curr = finalText;
                // The containment checks must come before the common-substring check. Any
                // containment also gives a common substring longer than 0, so it would otherwise
                // be classed as "edit".
                if (curr.isEmpty() || base.contains(curr)) {
                    modType = "delete";
                } else if (curr.contains(base)) {
                    modType = "append";
                } else if (longestCommonSubstringLength(base, curr) > 0) {
                    modType = "edit";
                } else {
                    modType = "replace_all";
                }
            }
        }

        if (!wasReported) {
            long elapsed = System.currentTimeMillis() - commitTimeMs;
            HashMap<String, String> props = new HashMap<>();
            props.put("record_id", recordId != null ? recordId : "");
            props.put("original_length", String.valueOf(originalLength));
            props.put("outcome", outcome);
            props.put("modification_type", modType);
            props.put("time_since_commit_ms", String.valueOf(elapsed));
            Stat.track("text_modification", 115, props, Stat.Priority.LOW);
        }

        Logger.INSTANCE.d(TAG, "EditDetectDiag: signal=" + signal
                + " outcome=" + outcome + " type=" + modType
                + " snapshotLen=" + (snapshot != null ? snapshot.length() : 0)
                + " finalLen=" + (finalText != null ? finalText.length() : 0)
                + " taskId=" + (recordId != null ? recordId : "")
                + (wasReported ? " (hotword-round-only)" : ""));

        // Notify the listener with the hotword round's snapshot and final text.
        notifySessionResolved(finalText, signal, roundSnapshot, roundFinal);

        if (roundActive && isCommitSignal(signal)) {
            // A merge needs a non-P0U commit, one of the listed hosts and at least two task ids.
            // The work runs on the background executor, and an exception raised while handing it
            // over is caught and logged.
            if (roundConsolidationListener != null
                    && ("P0".equals(signal) || "P0P".equals(signal)
                        || "NL".equals(signal) || "AC".equals(signal))
                    && hostPackage != null && editHostPackages.contains(hostPackage)
                    && taskIds.size() >= 2 && finalText != null) {
                try {
                    String[] ids = taskIds.toArray(new String[0]);
                    FunAudioInputMethodService.backgroundExecutor.execute(new TaskRunnable(6, ids, finalText));
                    Logger.INSTANCE.i(TAG, "HistoryMergeDiag: trigger host=" + hostPackage
                            + " taskIdCount=" + taskIds.size()
                            + " signal=" + signal + " finalLen=" + finalText.length());
                } catch (Throwable e) {
                    Logger.INSTANCE.e(TAG, "ModificationTracker: roundConsolidationListener threw: " + e);
                }
            }

            // Any commit signal during an active round ends the round and fully resets tracking.
            roundActive = false;
            roundSnapshot = null;
            roundFinal = null;
            reset();
        } else if (!wasReported) {
            // The round stays open. The snapshot goes back to the round baseline, so the next
            // signal is compared with the text from the round's start.
            if (roundActive) {
                // Keep the hotword round open: restore the baseline and
                // clear the failure state.
                snapshot = baseline;
                originalLength = snapshot != null ? snapshot.length() : 0;
                failCount = 0;
                blocked = false;
                suppressUntil = 0;
                pendingCount = 0;
            } else {
                reset();
            }
        }
    }
}
