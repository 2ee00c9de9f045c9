package app.ime.bridge;

import app.ui.lists.DictationRecord;
import com.velriria.funaudio.cosyvoice.VoiceInputManager;
import com.velriria.funaudio.cosyvoice.ui.fragments.InputMethodHistoryFragment;

/**
 * mValue holds a different object for each use of this class, and every method casts it to the
 * type it expects. Build copy: only the history list's use (mValue is the InputMethodHistoryFragment);
 * the whole file, with the network and bridge uses, stays in src/pending.
 */
public final class BridgeRequest {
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
}
