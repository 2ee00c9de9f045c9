/*
 * Handles the primary button on the input-method setup page. In the initial step it records a
 * keyboard-permission request once per activity. It then opens the system input-method settings.
 * It starts one polling chain on the activity's main-thread handler: a repeating check and a
 * separate two-minute timeout. Both tasks are kept on the activity so stopPolling can cancel them.
 */
package com.velriria.funaudio.cosyvoice.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.velriria.funaudio.cosyvoice.Stat;
import com.velriria.funaudio.cosyvoice.tools.Logger;

import java.util.HashMap;

/** 输入法设置按钮点击监听器 */
public final class ImeSettingsClickListener implements View.OnClickListener {
  // 轮询配置
  private static final long POLL_INTERVAL_MS = 200;
  private static final long POLL_TIMEOUT_MS = 120000; // 2分钟

  public final InputMethodSetupActivity activity;

  public ImeSettingsClickListener(InputMethodSetupActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    InputMethodSetupActivity activity = this.activity;
    // Clicks do nothing after the activity has moved to step 1.
    if (activity.step == InputMethodSetupActivity.STEP_INITIAL) {
      // permissionRequested keeps the request event to one per activity, shared with
      // handlePermissionState.
      if (!activity.permissionRequested) {
        HashMap<String, String> permParams =
            new HashMap<>(java.util.Map.of("permission", "keyboard"));
        permParams.put("source", activity.source);
        Stat.track("permission_request", 102, permParams, Stat.Priority.LOW);
        activity.permissionRequested = true;
      }
      Intent intent = new Intent("android.settings.INPUT_METHOD_SETTINGS");
      // Request code 81 identifies this settings launch in any result callback.
      activity.startActivityForResult(intent, 81);
      // 开始轮询
      if (!activity.polling) {
        // The polling flag stops repeated clicks from starting parallel poll and timeout chains.
        activity.polling = true;
        Logger.INSTANCE.i("InputMethodSetupActivity", "startPolling");
        if (activity.handler == null) {
          activity.handler = new Handler(Looper.getMainLooper());
        }
        // The poll task (mode 0) and the timeout task (mode 1) are stored on the activity, because
        // stopPolling removes them by reference.
        InputMethodSetupPollTask pollTask = activity.pollTask = new InputMethodSetupPollTask(activity, 0);
        activity.timeoutTask = new InputMethodSetupPollTask(activity, 1);
        // The first check runs 200 ms after the click and the timeout fires at 120000 ms.
        activity.handler.postDelayed(pollTask, POLL_INTERVAL_MS);
        activity.handler.postDelayed(activity.timeoutTask, POLL_TIMEOUT_MS);
      }
    }
  }
}
