/*
 * Small helpers that read or act on the input method service's state: an identifying key for the
 * focused editor, the voice panel's completion state, smart-organize analytics events, and
 * abandoning a hotword round on the service's modification tracker.
 */
package com.velriria.funaudio.cosyvoice;

import android.view.inputmethod.EditorInfo;

import com.velriria.funaudio.cosyvoice.tools.Logger;
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView;

import java.util.HashMap;
import java.util.Map;

public final class ImeSessionHelper {

    public final FunAudioInputMethodService service;

    public ImeSessionHelper(FunAudioInputMethodService service) {
        this.service = service;
    }

    public String getInputTargetKey() {
        EditorInfo editorInfo = service.getCurrentInputEditorInfo();
        if (editorInfo == null) {
            return "";
        }
        // Joins fieldId and package name with a bar, e.g. fieldId 7 in package a.b gives 7|a.b;
        // with no editor the result is the empty string.
        return editorInfo.fieldId + "|" + editorInfo.packageName;
    }

    public boolean isPanelCompleted() {
        VoiceInputPanelView view = service.voicePanel;
        return view != null && view.getPanelState() == VoiceInputPanelView.PanelState.COMPLETED;
    }

    public void reportSmartOrganizeResult(String result) {
        // Organize scope 1 reports as document; any other value reports as segment.
        String scope = VoiceInputManager.getOrganizeScope() == 1 ?
                "document" :
                "segment";
        reportSwitchSmartOrganize(result, scope);
    }

    public void reportSwitchSmartOrganize(String result, String scope) {
        Map<String, Object> params = new HashMap<>();
        params.put("result", result);
        params.put("scope", scope);
        FunAudioInputMethodService.reportEvent(
                "keyboard_result_switch_smart_organize",
                params);
    }

    public void abandonHotwordRound(String taskId, String reason) {
        ModificationTracker tracker = service.modificationTracker;
        if (tracker == null) {
            return;
        }
        // An active round is discarded first; if its result was already reported, the tracker is
        // fully reset and no rebase happens.
        if (tracker.roundActive) {
            Logger.INSTANCE.i(
                    "FunAudioIME",
                    "ModificationTracker: hotword round abandoned reason=document_self_replace taskId=" +
                            (taskId == null ? "" : taskId));
            tracker.roundActive = false;
            tracker.roundSnapshot = null;
            tracker.roundFinal = null;
            if (tracker.reported) {
                tracker.reset();
                return;
            }
        }
        // Reached when no round was active or it was not yet reported; the rebase gets the task id
        // and reason with a null second argument.
        tracker.rebaseOnSelfReplace(taskId, null, reason);
    }
}
