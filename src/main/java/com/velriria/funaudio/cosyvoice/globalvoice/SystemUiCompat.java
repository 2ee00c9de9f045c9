/*
 * Groups direct calls to newer framework APIs for window bar contrast, force-dark control and
 * typed foreground services. The window and button methods exist only from API 29.
 */
package com.velriria.funaudio.cosyvoice.globalvoice;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.view.Window;
import android.widget.Button;

/**
 * 集中调用较新 SDK 的窗口、控件与前台服务接口。
 */
public abstract class SystemUiCompat {

    /**
     * 关闭导航栏对比度强制。
     */
    public static void disableNavigationBarContrast(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }

    /**
     * 关闭状态栏对比度强制。
     */
    public static void disableStatusBarContrast(Window window) {
        window.setStatusBarContrastEnforced(false);
    }

    /**
     * 禁止系统对按钮强制深色。
     */
    public static void disallowForceDark(Button button) {
        button.setForceDarkAllowed(false);
    }

    /**
     * 以麦克风类型启动录音前台服务。
     */
    public static void startRecordingForeground(android.app.Service service,
                                                Notification notification) {
        // 10003 is the notification id. This three-argument startForeground needs API 29, and the
        // microphone type must also be declared for the service in the manifest.
        service.startForeground(
                10003,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    }

}
