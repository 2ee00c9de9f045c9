/*
 * Runs when a smart-organize request times out and moves it from pending back to idle: kind 0
 * handles the segment request and any other kind handles the selection-scoped one. Each branch
 * reads the request id first, then logs, cancels the callback registered under that id, clears the
 * controller's pending state and refreshes the organize view. Only when the request still belongs
 * to the shown session does it also show a timeout toast and report failure.
 */
package com.velriria.funaudio.cosyvoice;

import com.velriria.funaudio.cosyvoice.tools.Logger;

public final class OrganizeTimeoutTask implements Runnable {
    public final int kind;
    public final ResultSwitchController organizer;

    public OrganizeTimeoutTask(ResultSwitchController organizer, int kind) {
        this.kind = kind;
        this.organizer = organizer;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                ResultSwitchController controller = this.organizer;
                long requestId = controller.organizeRequestId;
                // A negative request id is treated as nothing pending, and the task returns
                // without any change.
                if (requestId >= 0L) {
                    VoiceImeController displayState = controller.displayState;
                    ImeSessionHelper bridge = controller.controller;
                    boolean sameSession;
                    // With a stored organizeRequest, the match goes through sameContext with the
                    // source key and the current input target. Without one, only the task id is
                    // compared to the session note, and a null task id counts as a different
                    // session.
                    if (controller.organizeRequest != null) {
                        sameSession = ResultSwitchController.sameContext(controller.sourceKey,
                                controller.organizeTaskId, bridge.getInputTargetKey(), displayState.session.note);
                    } else {
                        String taskId = controller.organizeTaskId;
                        sameSession = taskId != null && taskId.equals(displayState.session.note);
                    }
                    // ageMs is logged as a fixed 30000, not measured.
                    Logger.INSTANCE.e("FunAudioIME",
                            "result switch organize: from=pending to=idle reason=timeout requestId=" + requestId
                            + " taskId=" + controller.organizeTaskId + " ageMs=30000 sameSession=" + sameSession);
                    // requestId was copied into a local before clearPending, so the cancel and the
                    // log still use it after the controller's fields are reset.
                    VoiceInputManager.cancelOrganizeCallback(requestId);
                    controller.clearPending();
                    // With no organize view the pending state is still cleared; only the UI
                    // refresh and the user-facing report are skipped.
                    if (controller.organizeView != null) {
                        controller.updateOrganizeView();
                        // A timeout for a request from another input target or session is cleared
                        // silently, without a toast or failure report.
                        if (sameSession) {
                            controller.organizeView.showToast(R.string.organize_timeout);
                            bridge.reportSmartOrganizeResult("failed");
                        }
                    }
                }
                return;
            }
            default: {
                ResultSwitchController controller = this.organizer;
                long requestId = controller.organizeRequestId;
                // The selection branch also requires a selection snapshot; without one the timeout
                // is ignored even if an id is pending.
                if (requestId >= 0L && controller.selectionSnapshot != null) {
                    String sessionId = controller.sourceKey;
                    String taskId = controller.organizeTaskId;
                    ImeSessionHelper bridge = controller.controller;
                    // Unlike kind 0, sameContext is used here whether or not organizeRequest is
                    // set.
                    boolean sameSession = ResultSwitchController.sameContext(sessionId, taskId,
                            bridge.getInputTargetKey(), controller.displayState.session.note);
                    Logger.INSTANCE.e("FunAudioIME",
                            "result switch organize: from=pending to=idle reason=timeout scope=selection requestId="
                            + requestId + " taskId=" + controller.organizeTaskId + " ageMs=30000 sameSession="
                            + sameSession);
                    VoiceInputManager.cancelOrganizeCallback(requestId);
                    controller.clearPending();
                    if (controller.organizeView != null) {
                        controller.updateOrganizeView();
                        if (sameSession) {
                            controller.organizeView.showToast(R.string.organize_timeout);
                            // Failure is reported with the selection scope through
                            // reportSwitchSmartOrganize instead of reportSmartOrganizeResult.
                            bridge.reportSwitchSmartOrganize("failed", "selection");
                        }
                    }
                }
                return;
            }
        }
    }
}
