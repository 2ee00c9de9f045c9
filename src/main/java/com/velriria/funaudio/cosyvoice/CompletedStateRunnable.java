/*
 * Finishes a voice input round once the final text is known, acting only when the service has a
 * voice panel in PROCESSING state. Empty text just resets the commit context. Non-empty text is
 * stored with the editor state and tracked as a result event. The service's ModificationTracker,
 * created lazily, is then re-armed to watch the committed text for later edits, and decides
 * whether this commit joins the current round or restarts its task list. The panel then moves to
 * COMPLETED. Separately, when AppSupportUtils is running with a reporter, the tutorial host's
 * submit button is enabled.
 */
package com.velriria.funaudio.cosyvoice;

import com.velriria.funaudio.cosyvoice.tools.Logger;
import com.velriria.funaudio.cosyvoice.ui.tutorial.VoiceInputTutorialActivity;
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView.PanelState;

import app.brabetix.DispatchTask;
import app.brabetix.StringFormatter;
import app.ime.bridge.BridgeRequest;
import app.result.ResultListener;
import tracking.DefaultRoundConsolidationListener;

public final class CompletedStateRunnable implements Runnable {
    public final FunAudioInputMethodService service;
    public final String text;

    public CompletedStateRunnable(FunAudioInputMethodService funAudioInputMethodService, String str) {
        this.service = funAudioInputMethodService;
        this.text = str;
    }

    @Override
    public final void run() {
        if (this.service.voicePanel != null) {
            PanelState currentPanelState = this.service.voicePanel.getPanelState();
            // Any state other than PROCESSING leaves the commit context, tracker and panel
            // untouched and only logs the skip.
            if (currentPanelState != PanelState.PROCESSING) {
                Logger.INSTANCE.d("FunAudioIME", "setCompletedState: panel update skipped, panel is " + currentPanelState);
            } else {
                // Null or empty text resets the commit context and skips tracking. The panel still
                // switches to COMPLETED below.
                if (this.text == null || this.text.isEmpty()) {
                    this.service.commitContext.reset();
                } else {
                    // The text is set before captureEditorState so the captured state pairs with
                    // this commit's text.
                    this.service.commitContext.text = this.text;
                    this.service.commitContext.captureEditorState();
                    // Event attributes are position, text length, output mode, punctuation mode
                    // and polish level. TRANSLATE adds the language code, and STYLE adds the style
                    // only when it is non-empty.
                    java.util.HashMap hashMap = new java.util.HashMap();
                    hashMap.put("position", "keyboard_record_finish");
                    hashMap.put("text_length", java.lang.String.valueOf(this.text.length()));
                    com.velriria.funaudio.cosyvoice.AppPreferences.OutputMode outputMode = this.service.engineListener.outputMode;
                    hashMap.put("output_mode", outputMode.getValue());
                    com.velriria.funaudio.cosyvoice.AppPreferences appPreferences = com.velriria.funaudio.cosyvoice.AppPreferences.INSTANCE;
                    hashMap.put("punctuation_mode", String.valueOf(appPreferences.getPunctuationMode(this.service.getApplicationContext()).getValue()));
                    hashMap.put("polish_level", String.valueOf(appPreferences.getPolishLevel(this.service.getApplicationContext()).getValue()));
                    if (outputMode == com.velriria.funaudio.cosyvoice.AppPreferences.OutputMode.TRANSLATE) {
                        hashMap.put("translation_language", appPreferences.getTranslationLanguageCode(this.service.getApplicationContext()));
                    } else if (outputMode == com.velriria.funaudio.cosyvoice.AppPreferences.OutputMode.STYLE) {
                        String polishStyle = appPreferences.getPolishStyle(this.service.getApplicationContext());
                        if (polishStyle != null && !polishStyle.isEmpty()) {
                            hashMap.put("polish_style", polishStyle);
                        }
                    }
                    Stat.track("result", 114, hashMap, Stat.Priority.LOW);
                    // The tracker is created once per service and reused afterwards. Its
                    // session-resolved and round-consolidation listeners are attached only at
                    // creation.
                    if (this.service.modificationTracker == null) {
                        this.service.modificationTracker = new ModificationTracker(new com.velriria.funaudio.cosyvoice.SessionHolder(this));
                        com.velriria.funaudio.cosyvoice.ModificationTracker modificationTracker = this.service.modificationTracker;
                        modificationTracker.sessionResolvedListener = new BridgeRequest(this);
                        DefaultRoundConsolidationListener roundListener = new DefaultRoundConsolidationListener();
                        modificationTracker.roundConsolidationListener = roundListener;
                    }
                    com.velriria.funaudio.cosyvoice.ModificationTracker modificationTracker2 = this.service.modificationTracker;
                    // The session note serves as this commit's record id and as the task id added
                    // to the round list.
                    java.lang.String str = this.service.engineListener.session.note;
                    java.lang.String str2 = this.text;
                    int i = 0;
                    android.view.inputmethod.EditorInfo currentInputEditorInfo = this.service.getCurrentInputEditorInfo();
                    // A previous snapshot that was never reported is flushed as a P4 edit signal
                    // against its baseline before the fields below overwrite it.
                    if (modificationTracker2.snapshot != null && !modificationTracker2.reported) {
                        com.velriria.funaudio.cosyvoice.tools.Logger logger = com.velriria.funaudio.cosyvoice.tools.Logger.INSTANCE;
                        java.lang.String str3 = modificationTracker2.recordId;
                        logger.d("FunAudioIME", "EditDetectDiag: session overwritten, reporting last frame as P4, prevTaskId=".concat(str3 == null ? "" : str3));
                        modificationTracker2.onEditSignal(modificationTracker2.baseline, "P4", false);
                    }
                    // Whether a round was already active is captured before the per-commit reset,
                    // and it decides between starting and continuing a round below.
                    boolean z = modificationTracker2.roundActive;
                    modificationTracker2.cancelPending();
                    // Per-commit fields reset here: commit time, record id, reported flag, failure
                    // and block state, suppression time and the pending text.
                    modificationTracker2.commitTimeMs = java.lang.System.currentTimeMillis();
                    modificationTracker2.recordId = str;
                    modificationTracker2.reported = false;
                    modificationTracker2.lastLength = currentInputEditorInfo != null ? currentInputEditorInfo.fieldId : 0;
                    modificationTracker2.hostPackage = currentInputEditorInfo != null ? currentInputEditorInfo.packageName : null;
                    modificationTracker2.failCount = 0;
                    modificationTracker2.blocked = false;
                    modificationTracker2.suppressUntil = 0L;
                    modificationTracker2.pending = str2;
                    // Non-empty surrounding text from the editor becomes the snapshot, logged as
                    // source=fulltext. Otherwise the committed text itself is used, logged as
                    // source=delta.
                    java.lang.String readSurroundingText = modificationTracker2.readSurroundingText();
                    boolean z2 = (readSurroundingText == null || readSurroundingText.isEmpty()) ? false : true;
                    if (z2) {
                        str2 = readSurroundingText;
                    }
                    modificationTracker2.snapshot = str2;
                    modificationTracker2.baseline = modificationTracker2.snapshot;
                    // The baseline and originalLength both follow the snapshot chosen just above.
                    modificationTracker2.originalLength = modificationTracker2.snapshot != null ? modificationTracker2.snapshot.length() : 0;
                    java.util.ArrayList arrayList = modificationTracker2.taskIds;
                    // No active round: a round starts here, anchored on this utterance's text,
                    // with roundFinal set to the snapshot and the task list holding only this id.
                    if (!z) {
                        modificationTracker2.roundActive = true;
                        modificationTracker2.roundSnapshot = this.text;
                        modificationTracker2.roundFinal = modificationTracker2.snapshot;
                        arrayList.clear();
                        if (str != null) {
                            arrayList.add(str);
                        }
                    } else {
                        // Active round: the snapshot is compared with the round's first utterance
                        // and with this utterance. A null anchor is treated as empty.
                        java.lang.String str4 = modificationTracker2.roundSnapshot;
                        if (str4 == null) {
                            str4 = "";
                        }
                        java.lang.String str5 = str2;
                        if (str5 == null) {
                            str5 = this.text;
                        }
                        int longestCommonSubstringLength = com.velriria.funaudio.cosyvoice.ModificationTracker.longestCommonSubstringLength(str4, str5);
                        int longestCommonSubstringLength2 = com.velriria.funaudio.cosyvoice.ModificationTracker.longestCommonSubstringLength(this.text, str5);
                        // A latest overlap no larger than the first keeps the round and appends
                        // the id, for example lcsFirst=11 and lcsLatest=2. A larger latest
                        // overlap, for example 3 against 8, clears the list to this id alone and
                        // leaves the round anchor fields unchanged.
                        if (longestCommonSubstringLength2 <= longestCommonSubstringLength) {
                            if (str != null) {
                                arrayList.add(str);
                            }
                            com.velriria.funaudio.cosyvoice.tools.Logger logger2 = com.velriria.funaudio.cosyvoice.tools.Logger.INSTANCE;
                            logger2.d("FunAudioIME", new StringBuilder("ModificationTracker: D20 hotword round continues (voice #").append(str != null ? str : "").append(" merged, keep first utterance anchor) roundTaskIds=").append(arrayList.size()).toString());
                        } else {
                            arrayList.clear();
                            if (str != null) {
                                arrayList.add(str);
                            }
                            com.velriria.funaudio.cosyvoice.tools.Logger logger3 = com.velriria.funaudio.cosyvoice.tools.Logger.INSTANCE;
                            logger3.i("FunAudioIME", "ModificationTracker: HistoryMergeDiag: round demoted to new (cross-message guard, lcsFirst=" + longestCommonSubstringLength + " lcsLatest=" + longestCommonSubstringLength2 + ")");
                        }
                    }
                    com.velriria.funaudio.cosyvoice.tools.Logger logger4 = com.velriria.funaudio.cosyvoice.tools.Logger.INSTANCE;
                    java.lang.StringBuilder x = StringFormatter.withString("ModificationTracker: startMonitoring taskId=", str, " textLen=");
                    x.append(modificationTracker2.originalLength);
                    // i only picks the source label in the log line, 1 meaning the surrounding
                    // text was used.
                    if (z2) {
                        i = 1;
                    }
                    logger4.d("FunAudioIME", x.append(i != 0 ? " source=fulltext" : " source=delta").toString());
                    // Polling starts only when it is not already scheduled, a snapshot exists, and
                    // the session is unreported or inside an active round.
                    if (!modificationTracker2.scheduled && (!modificationTracker2.reported || modificationTracker2.roundActive) && modificationTracker2.snapshot != null) {
                        modificationTracker2.scheduled = true;
                        modificationTracker2.lastEventTime = java.lang.System.currentTimeMillis();
                        modificationTracker2.pendingCount = 0;
                        modificationTracker2.retryCount = 0;
                        // The event time and counters are reset, then a kind-19 DispatchTask is
                        // posted 500 ms later and kept in cancelTask.
                        DispatchTask stateRunnable = new DispatchTask(19, modificationTracker2);
                        modificationTracker2.cancelTask = stateRunnable;
                        modificationTracker2.handler.postDelayed(stateRunnable, 500L);
                        com.velriria.funaudio.cosyvoice.tools.Logger logger5 = com.velriria.funaudio.cosyvoice.tools.Logger.INSTANCE;
                        java.lang.String str7 = modificationTracker2.recordId;
                        logger5.d("FunAudioIME", "EditDetectDiag: polling started taskId=".concat(str7 != null ? str7 : ""));
                    }
                }
                // Reached for both empty and non-empty text once the panel was in PROCESSING.
                this.service.voicePanel.setPanelState(PanelState.COMPLETED);
            }
        }
        // Runs even when the panel is missing or not in PROCESSING. The reporter's host is cast to
        // VoiceInputTutorialActivity.
        if (AppSupportUtils.running) {
            ResultListener reporter = AppSupportUtils.reporter;
            if (reporter != null) {
                ((VoiceInputTutorialActivity) reporter.getHost()).setSubmitEnabled(true);
            }
        }
    }
}
