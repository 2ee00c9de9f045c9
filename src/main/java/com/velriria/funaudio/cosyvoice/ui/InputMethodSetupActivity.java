/*
 * Guides the user in two steps: step 0 enables this keyboard in system settings, step 1 selects it
 * as the default. It watches the default and enabled input-method settings through a
 * ContentObserver, re-checks on resume, and polls while the user is in settings.
 * handlePermissionState is the single decision point: it advances the step, records the request
 * and result events, and stops polling. Once the keyboard is both enabled and default, it either
 * launches the next onboarding page or finishes, after a 500 ms delay.
 */
package com.velriria.funaudio.cosyvoice.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import com.velriria.funaudio.cosyvoice.AppPreferences;
import com.velriria.funaudio.cosyvoice.FunTypeApp;
import com.velriria.funaudio.cosyvoice.R;
import com.velriria.funaudio.cosyvoice.Stat;
import com.velriria.funaudio.cosyvoice.globalvoice.SettingsChangeObserver;
import com.velriria.funaudio.cosyvoice.tools.Logger;
import com.velriria.funaudio.cosyvoice.ui.tutorial.VoiceInputTutorialActivity;

import java.util.HashMap;

import app.support.InputMethodUtils;
import app.bridge.core.TaskRunnable;

/**
 * 输入法设置引导页 Activity。
 *
 * <p>职责：
 *
 * <ul>
 *   <li>引导用户在系统设置中启用、切换输入法
 *   <li>轮询检测完成状态
 *   <li>带 return_to_main 进入时，完成后按引导进度跳转；否则直接退出
 * </ul>
 */
public class InputMethodSetupActivity extends BaseActivity {

  // UI 组件
  public TextView statusText;
  public Button primaryButton;
  public Button secondaryButton;

  // 轮询相关
  public Handler handler;
  /**
   * Kept so stopPolling can cancel the exact poll Runnable posted by the click listener.
   */
  public InputMethodSetupPollTask pollTask;
  public InputMethodSetupPollTask timeoutTask;
  /**
   * True from the first poll start until stopPolling; prevents duplicate poll chains.
   */
  public boolean polling = false;
  /**
   * Tracks whether this page is in the foreground, so handlePermissionState knows when to bring it
   * back to front.
   */
  public boolean resumed = false;
  /**
   * "reauth" or "onboarding"; added to every permission event.
   */
  public String source;
  public SettingsChangeObserver imeObserver;

  // 当前步骤 (0=首次启用, 1=切换输入法)
  public static final int STEP_INITIAL = 0;
  /**
   * Moves only from 0 to 1, in handlePermissionState; nothing here resets it to 0.
   */
  public int step = STEP_INITIAL;
  /**
   * Set when the request event is sent and cleared after the granted result, so each request is
   * paired with at most one result event.
   */
  public boolean permissionRequested = false;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // 隐藏 ActionBar
    if (getSupportActionBar() != null) {
      getSupportActionBar().hide();
    }

    setContentView(R.layout.activity_input_method_setup);
    // Once onboarding is complete, a visit to this page counts as re-authorization.
    source = AppPreferences.INSTANCE.isOnboardingCompleted(this) ? "reauth" : "onboarding";

    // 初始化 UI 组件
    statusText = findViewById(R.id.title_text);
    primaryButton = findViewById(R.id.primary_button);
    secondaryButton = findViewById(R.id.secondary_button);
    // 设置按钮点击监听器
    primaryButton.setOnClickListener(new ImeSettingsClickListener(this));

    // 副按钮点击
    secondaryButton.setOnClickListener(new MultiActionClickListener(0, this));

    // 更新 UI
    updateStepUi();

    // 监听输入法状态变化
    if (imeObserver != null) {
      return;
    }
    // Mode 1 selects the input-method behavior of the shared observer class. The main-thread
    // handler delivers its callbacks on the UI thread.
    imeObserver = new SettingsChangeObserver(this, new Handler(Looper.getMainLooper()), 1);
    ContentResolver contentResolver = getContentResolver();

    contentResolver.registerContentObserver(
        Settings.Secure.getUriFor(
            "default_input_method"), // 监听的 URI：Settings.Secure.DEFAULT_INPUT_METHOD
        false, // 是否监听其子项：false，不监听子项
        imeObserver); // 观察者实例，接收通知的回调

    ContentResolver contentResolver2 = getContentResolver();

    // The same observer instance watches both keys. Enabling the keyboard and switching to it each
    // trigger a callback, and onDestroy unregisters both keys with one call.
    contentResolver2.registerContentObserver(
        Settings.Secure.getUriFor(
            "enabled_input_methods"), // 监听的 URI：Settings.Secure.ENABLED_INPUT_METHODS
        false, // 是否监听其子项：false，不监听子项
        imeObserver); // 观察者实例，接收通知的回调
  }

  @Override
  public final void onResume() {
    super.onResume();
    // Set before the check, so a state change that arrives while in the foreground does not start
    // a bring-to-front.
    resumed = true;
    // Returning from system settings is the usual moment the state has changed, so it is
    // re-checked here.
    handlePermissionState();
  }

  @Override
  public final void onPause() {
    super.onPause();
    resumed = false;
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    // 注销输入法状态观察者并停止轮询
    if (imeObserver != null) {
      ContentResolver contentResolver = getContentResolver();

      // This one call removes the observer from both URIs registered in onCreate.
      contentResolver.unregisterContentObserver(imeObserver);
      imeObserver = null;
    }
    stopPolling();
  }

  /** 处理权限状态变化（静默轮询场景） */
  public final void handlePermissionState() {
    // Enabled and default are read separately; each transition depends on both.
    boolean isInputMethodEnabled = InputMethodUtils.isInputMethodEnabled(this);
    boolean isDefaultInputMethod = InputMethodUtils.isDefaultInputMethod(this);
    Stat.Priority statPriority = Stat.Priority.LOW;
    // Enabled but not yet default moves from step 0 to 1. The step check makes this block run
    // once.
    if (isInputMethodEnabled && !isDefaultInputMethod && step == STEP_INITIAL) {
      step = 1;
      // Covers the case where the user enabled the keyboard without pressing the button, so the
      // request is still recorded before its result.
      if (!permissionRequested) {
        HashMap<String, String> permParams =
            new HashMap<>(java.util.Map.of("permission", "keyboard"));
        permParams.put("source", source);
        Stat.track("permission_request", 102, permParams, statPriority);
        permissionRequested = true;
      }
      if (!resumed) {
        Logger.INSTANCE.i(
            "InputMethodSetupActivity", "ime enabled in background, bring setup page to front");
        // When another activity of the app is already resumed, reordering would disturb the
        // activities above this one, so the jump is skipped.
        if (FunTypeApp.resumedActivityCount > 0) {
          Logger.INSTANCE.i(
              "InputMethodSetupActivity",
              "bringToFront skipped: task already foreground, avoid clearing activities above setup");
        } else {
          // REORDER_TO_FRONT with SINGLE_TOP brings the existing instance forward rather than
          // creating a new one.
          Intent bringFrontIntent = new Intent(this, InputMethodSetupActivity.class);
          bringFrontIntent.addFlags(
              Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                  | Intent.FLAG_ACTIVITY_SINGLE_TOP);
          startActivity(bringFrontIntent);
        }
      }
    }
    // Runs on every check, so the buttons match the step even when no transition happened.
    updateStepUi();
    // Done state: the keyboard is enabled and selected. Polling and the timeout are cancelled
    // before navigating away.
    if (isInputMethodEnabled && isDefaultInputMethod) {
      stopPolling();
      if (permissionRequested) {
        HashMap<String, String> permParams =
            new HashMap<>(java.util.Map.of("permission", "keyboard"));
        permParams.put("source", source);
        permParams.put("result", "granted");
        Stat.track("permission_result", 103, permParams, statPriority);
        permissionRequested = false;
      }
      // Without the extra, the page just finishes; with it, onboarding progress picks the next
      // page.
      if (getIntent().getBooleanExtra("return_to_main", false)) {
        // 按引导进度决定下一页
        Intent targetIntent;
        // First unmet stage wins. For example, source done and onboarding done but tutorial not
        // done opens VoiceInputTutorialActivity.
        if (!AppPreferences.INSTANCE.getTutorialPrefs(this).getBoolean("source_completed", false)) {
          targetIntent = new Intent(this, OnboardingSourceActivity.class);
        } else if (!AppPreferences.INSTANCE.isOnboardingCompleted(this)) {
          targetIntent = new Intent(this, OnboardingActivity.class);
        } else if (!AppPreferences.INSTANCE.isTutorialCompleted(this)) {
          targetIntent = new Intent(this, VoiceInputTutorialActivity.class);
        } else {
          targetIntent = new Intent(this, MainActivity.class);
          // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and drops activities above
          // it.
          targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        // Every branch above builds the Intent with an explicit class, so getComponent is set
        // here.
        Logger.INSTANCE.i(
            "InputMethodSetupActivity",
            "ime enabled and selected, delaying launch " + targetIntent.getComponent().getShortClassName());

        // 延迟启动，等系统输入法选择器关闭
        getWindow()
            .getDecorView()
            .postDelayed(new TaskRunnable(11, this, targetIntent), 500);
      } else {
        // The 500 ms delay gives the system input-method picker time to close before this page
        // finishes.
        Logger.INSTANCE.i(
            "InputMethodSetupActivity", "ime enabled and selected, delaying finish for IME picker dismiss");

        // 等待系统输入法选择器关闭后再结束
        getWindow().getDecorView().postDelayed(new DelayedFinishTask(this, 1), 500);
      }
    }
  }

  /** 更新 UI */
  public final void updateStepUi() {
    // Only steps 0 and 1 change the views; any other value leaves them as they are.
    if (step == STEP_INITIAL) {
      // Initial
      statusText.setText(getString(R.string.settings_input_method_setup_step1_title));
      primaryButton.setBackgroundResource(R.drawable.bg_setup_button_active);
      primaryButton.setEnabled(true);
      primaryButton.setAlpha(1.0f);
      primaryButton.setText(getString(R.string.settings_input_method_setup_go_enable));
      secondaryButton.setBackgroundResource(R.drawable.bg_setup_button_inactive);
      secondaryButton.setEnabled(false);
      secondaryButton.setAlpha(0.6f);
    } else if (step == 1) {
      // Step 1 - Not switched
      statusText.setText(getString(R.string.settings_input_method_setup_step2_title));
      // In step 1 the enable button is greyed out and the secondary button becomes the active
      // action.
      primaryButton.setBackgroundResource(R.drawable.bg_setup_button_inactive);
      primaryButton.setEnabled(false);
      primaryButton.setAlpha(0.6f);
      primaryButton.setText(getString(R.string.settings_input_method_setup_switch));
      secondaryButton.setBackgroundResource(R.drawable.bg_setup_button_active);
      secondaryButton.setEnabled(true);
      secondaryButton.setAlpha(1.0f);
    }
  }

  /** 停止轮询 */
  public final void stopPolling() {
    // Cleared first so a later click can start a new chain even when no handler exists yet.
    polling = false;

    // The handler is created lazily by the click listener, so it is still null if polling never
    // started.
    if (handler != null) {
      if (pollTask != null) {
        handler.removeCallbacks(pollTask);
      }
      if (timeoutTask != null) {
        handler.removeCallbacks(timeoutTask);
      }
    }
  }
}
