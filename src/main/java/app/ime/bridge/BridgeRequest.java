package app.ime.bridge;

import app.ui.lists.DictationRecord;
import com.velriria.funaudio.cosyvoice.AutoHotwordResultHandler;
import com.velriria.funaudio.cosyvoice.CompletedStateRunnable;
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService;
import com.velriria.funaudio.cosyvoice.HotwordManager;
import com.velriria.funaudio.cosyvoice.VoiceInputManager;
import com.velriria.funaudio.cosyvoice.tools.Logger;
import com.velriria.funaudio.cosyvoice.ui.fragments.InputMethodHistoryFragment;
import session.SessionResolvedListener;

/**
 * mValue holds a different object for each use of this class, and every method casts it to the
 * type it expects. Build copy: only the history list's use (mValue is the InputMethodHistoryFragment)
 * and the automatic hot words of a tracked round (mValue is the CompletedStateRunnable); the whole
 * file, with the network and bridge uses, stays in src/pending.
 */
public final class BridgeRequest implements SessionResolvedListener {
    public Object mValue;

    public BridgeRequest() {
    }

    public BridgeRequest(Object obj) {
        this.mValue = obj;
    }

    public void retryHistory(DictationRecord dictationRecord) {
        InputMethodHistoryFragment inputMethodHistoryFragment = (InputMethodHistoryFragment) this.mValue;
        // The flag blocks repeated taps from starting a second retry, and an empty task id has
        // nothing to retry. The flag is not cleared here.
        if (dictationRecord.isRetrying() || dictationRecord.getTaskId().length() == 0) {
            return;
        }
        dictationRecord.setRetrying(true);
        inputMethodHistoryFragment.scrollToRecord(dictationRecord);
        VoiceInputManager.retryHistoryData(dictationRecord.getTaskId());
    }

    @Override
    public void onSessionResolved(String finalText, String signal, String sessionSnapshot, String sessionFinal) {
        CompletedStateRunnable completedStateRunnable = (CompletedStateRunnable) this.mValue;
        FunAudioInputMethodService funAudioInputMethodService = completedStateRunnable.service;
        // hotwords are reported only for these round-end signals and a non-empty utterance
        if (("P0".equals(signal) || "P0P".equals(signal) || "NL".equals(signal) || "AC".equals(signal)) && !sessionSnapshot.isEmpty()) {
            Logger logger = Logger.INSTANCE;
            logger.i("FunAudioIME", "AutoHotword: round end signal=" + signal + ", utteranceLen=" + sessionSnapshot.length() + ", finalLen=" + (finalText != null ? finalText.length() : 0));
            int iReportAutoHotwordAsync = HotwordManager.reportAutoHotwordAsync(sessionSnapshot, sessionFinal, finalText == null ? "" : finalText, new AutoHotwordResultHandler(funAudioInputMethodService, signal));
            // A non-zero dispatch code is only logged, and no retry follows.
            if (iReportAutoHotwordAsync != 0) {
                logger.w("FunAudioIME", "AutoHotword: report dispatch failed rc=" + iReportAutoHotwordAsync);
            }
        }
    }
}
