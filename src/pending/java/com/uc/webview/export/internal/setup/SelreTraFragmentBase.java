/*
 * Reacts to setup events through one ValueCallback class whose int kind picks the action taken on
 * the target object given at construction. Kinds 0 and 1 log each value, rethrow a
 * UCSetupException, and act on a TaskInfo with status 2: kind 0 verifies files after the
 * old-kernel check, and kind 1 queues follow-up checks after the SDK shell loads and verifies
 * files after the core jar step. Kind 2 finishes a SetupWorker, kind 3 copies a result pair, and
 * every other kind logs the error, records a stat and clears the core directory.
 */
package com.uc.webview.export.internal.setup;

import android.util.Pair;
import android.webkit.ValueCallback;
import app.range.NetworkUtils;
import com.uc.webview.export.internal.utility.ContextUtil;
import com.uc.webview.export.internal.utility.SetupLog;
import com.uc.webview.export.internal.utility.ValueUtil;

public final class SelreTraFragmentBase implements ValueCallback {

    /**
     * Kinds 0 to 3 have their own case and any other number goes to the default branch; target
     * must match the type that case casts it to.
     */
    public final int kind;
    public final Object target;

    public SelreTraFragmentBase(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceiveValue(Object value) {
        // kind selects which setup task this observer serves
        switch (kind) {
            case 0:
                SetupLog.log("ThickSetupTask", "task observer : " + value);
                // Rethrowing here sends the setup failure back to whoever delivered the value.
                if (value instanceof UCSetupException) {
                    throw (UCSetupException) value;
                } else if (value instanceof TaskInfo) {
                    TaskInfo info = (TaskInfo) value;
                    // A TaskInfo with any other status or type, and any other value, is only
                    // logged.
                    if (info.status == 2 && SetupPhase.CHECK_OLD_KERNEL.equals(info.type)) {
                        CheckSetupStep checkSetupStep = (CheckSetupStep) target;
                        checkSetupStep.verifyFiles();
                    }
                }
                break;
            case 1:
                SetupLog.log("ThinSetupTask", "task observer : " + value);
                if (value instanceof UCSetupException) {
                    throw (UCSetupException) value;
                } else if (value instanceof TaskInfo) {
                    TaskInfo info = (TaskInfo) value;
                    if (info.status == 2) {
                        if (SetupPhase.LOAD_SDK_SHELL.equals(info.type)) {
                            ThinSetupTask thinSetupTask = (ThinSetupTask) target;
                            // The version check is queued unless the context attribute sdk_setup
                            // holds true.
                            if (!ValueUtil.isTrue((Boolean) thinSetupTask.context.attributes.get("sdk_setup"))) {
                                // 版本校验任务
                                thinSetupTask.submit(SetupPhase.CHECK_VERSION,
                                        new Callback(2, new StepRunnable(thinSetupTask, 4), thinSetupTask.observer), thinSetupTask.observer);
                            }
                            // Flag bits pick the optional checks: 8 enables the so check and 32
                            // the pak check, so flags 40 queues both and flags 8 queues only the
                            // so check.
                            if ((thinSetupTask.flags & 8) != 0) {
                                // So校验任务
                                thinSetupTask.submit(SetupPhase.CHECK_SO,
                                        new Callback(2, new StepRunnable(thinSetupTask, 5), thinSetupTask.observer), thinSetupTask.observer);
                            }
                            if ((thinSetupTask.flags & 32) != 0) {
                                // Pak校验任务
                                thinSetupTask.submit(SetupPhase.CHECK_PAK,
                                        new Callback(2, new StepRunnable(thinSetupTask, 6), thinSetupTask.observer), thinSetupTask.observer);
                            }
                        } else if (SetupPhase.VERIFY_CORE_JAR.equals(info.type)) {
                            ThinSetupTask thinSetupTask = (ThinSetupTask) target;
                            thinSetupTask.verifyFiles();
                        }
                    }
                }
                break;
            case 2:
                ((SetupWorker) target).finishSetup();
                break;
            case 3: {
                // Here value and target are both SetupContextBase, and the result pair moves from
                // value to target.
                Pair result = ((SetupContextBase) value).result;
                ((SetupContextBase) target).setResult(result);
                break;
            }
            default:
                SetupLog.log("SdkSetupTask", "ShareCoreSdcardSetupTask exception " + (SetupError) value);
                NetworkUtils.statRecord("csc_usiep");
                try {
                    // A Throwable thrown while clearing is printed and swallowed, so the callback
                    // still returns normally.
                    ContextUtil.clearCoreDir(((SetupEventListener) target).context.getContext().getApplicationContext());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                break;
        }
    }
    
}
