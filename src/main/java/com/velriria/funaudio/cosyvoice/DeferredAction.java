/*
 * Packages one deferred job and its arguments as a Runnable, so the work runs on whatever thread
 * executes it. The same four fields carry different meanings depending on kind, and run casts
 * target without checks, so each constructor call must pair the right target type with its kind.
 * Kind 1 does its API calls where it runs and then posts the outcome to the controller's main
 * handler.
 */
package com.velriria.funaudio.cosyvoice;

import com.velriria.funaudio.cosyvoice.tools.Logger;

import app.tasks.DispatchTask;

public final class DeferredAction implements Runnable {

    /** 任务类别：0=反馈结果分发，1=结果切换关注，其余=历史结果更新。 */
    public final int kind;
    /**
     * In kind 1 this says whether the result is currently focused. In the default kind it chooses
     * between a translation update and a display selection.
     */
    public final boolean flag;
    public final String taskId;
    /**
     * Holds a ResultSwitchController, a feedback callback or a String, depending on kind.
     */
    public final Object target;
    public final String extra;

    /**
     * This constructor always produces kind 1, with the controller as target.
     */
    public DeferredAction(ResultSwitchController controller, boolean flag, String taskId, String extra) {
        this.kind = 1;
        this.target = controller;
        this.flag = flag;
        this.taskId = taskId;
        this.extra = extra;
    }

    /**
     * For kind 0 target must be the feedback callback, a (FeedbackResult) -> Unit; for any other kind but 1, target is a String.
     */
    public DeferredAction(boolean flag, String taskId, String extra, Object target, int kind) {
        this.kind = kind;
        this.flag = flag;
        this.taskId = taskId;
        this.extra = extra;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                String str = this.extra;
                String str2 = this.taskId;
                FeedbackManager.dispatchResult(this.flag, str2, str, (kotlin.jvm.functions.Function1<FeedbackManager.FeedbackResult, kotlin.Unit>) this.target);
                return;
            }
            case 1: {
                ResultSwitchController controller = (ResultSwitchController) this.target;
                boolean wasFocused = this.flag;
                String handle = this.taskId;
                String outcome = "failed";
                // Every DailyReviewApi call here uses source 3. A nonzero rc leaves outcome at
                // failed and is logged.
                if (wasFocused) {
                    int rc = DailyReviewApi.INSTANCE.unfocusBySource(3, handle);
                    if (rc != 0) {
                        Logger.INSTANCE.e("FunAudioIME", "result switch focus: unfollow failed rc=" + rc + " taskId=" + handle);
                    } else {
                        outcome = "removed";
                    }
                } else {
                    AttentionState status = DailyReviewApi.INSTANCE.getAttentionState(3, handle);
                    boolean exists = status.getExists();
                    // An entry that exists but is inactive is added again, which the log reports
                    // as reactivate=true. An active entry is reported as already, with no call
                    // made.
                    if (exists && status.getActive()) {
                        outcome = "already";
                    } else {
                        int rc2 = DailyReviewApi.INSTANCE.addAttention(3, handle, this.extra);
                        if (rc2 != 0) {
                            Logger.INSTANCE.e("FunAudioIME",
                                    "result switch focus: add failed rc=" + rc2 + " taskId=" + handle + " reactivate="
                                    + exists);
                        } else {
                            outcome = "added";
                        }
                    }
                }
                // The outcome is one of failed, removed, already or added, and it is handled on
                // the main handler's thread whatever thread ran this task.
                controller.mainHandler.post(new DispatchTask(9, controller, handle, outcome));
                return;
            }
            default: {
                String taskId = this.taskId;
                String taskToUpdate = (String) this.target;
                // When flag is true, extra is written as the translation result for taskId; when
                // false, target is selected as the displayed result type. In both cases a nonzero
                // rc is only logged.
                int rc = this.flag
                        ? VoiceInputManager.updateTypedResult(taskId, "translation", this.extra, true)
                        : VoiceInputManager.selectDisplayedResult(taskId, taskToUpdate);
                if (rc != 0) {
                    Logger.INSTANCE.e("FunAudioIME", "one-shot history update failed taskId=" + taskId + " type=" + taskToUpdate + " rc=" + rc);
                    return;
                }
                return;
            }
        }
    }
}
