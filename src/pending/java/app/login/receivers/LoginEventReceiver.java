package app.login.receivers;

import app.brabetix.DispatchTask2;

import executors.ExecutorHolder;

import events.BroadcastCallback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.alibaba.fastjson.JSON;
import com.taobao.login4android.broadcast.LoginAction;
import com.taobao.login4android.broadcast.LoginBroadcastHelper;
import com.taobao.login4android.constants.LoginStatus;
import com.taobao.login4android.log.LoginTLogAdapter;
import com.taobao.login4android.session.SessionManager;
import com.taobao.login4android.session.SessionParams;
import com.taobao.login4android.thread.LoginThreadHelper;
import com.taobao.login4android.utils.LoginSwitch;
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService;
import com.velriria.funaudio.cosyvoice.ImeServiceTask;
import com.velriria.funaudio.cosyvoice.tools.Logger;
import com.velriria.funaudio.cosyvoice.ui.fragments.HotWordsFragment;

/**
 * 广播接收器（按 kind 分派处理）
 * kind=0: 登录广播 (NOTIFY_LOGIN_SUCCESS 时回调，随后注销接收器)
 * kind=1: 会话广播 (NOTIFY_CLEAR_SESSION / NOTIFY_CLEAR_SESSION_COOKIES)
 * kind=2: 权限授予后延迟自动启动 (FunAudioIME)
 * kind=3: 自动热词列表变化后静默刷新
 * kind=4: 交给后台任务处理
 */
public final class LoginEventReceiver extends BroadcastReceiver {
    /**
     * kind picks the branch in onReceive and target is cast to the type that branch needs, so a
     * mismatched pair throws ClassCastException on the first broadcast. Any kind above 4 requires
     * a BroadcastCallback.
     */
    public final int kind;
    public final Object target;

    public LoginEventReceiver(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                if (intent == null) {
                    return;
                }
                // LoginAction is an enum, so an action string that is not one of its names makes
                // valueOf throw.
                LoginAction action = LoginAction.valueOf(intent.getAction());
                if (action == null) {
                    return;
                }
                // Every login action unregisters this receiver, so it acts at most once. Only
                // success also calls the callback.
                switch (action) {
                    default:
                        LoginBroadcastHelper.unregisterLoginReceiver(DataProviderFactory.getApplicationContext(), this);
                        return;
                    case NOTIFY_LOGIN_SUCCESS:
                        android.taobao.windvane.jsbridge.d_2 callback = (android.taobao.windvane.jsbridge.d_2) this.target;
                        if (callback != null) {
                            callback.g();
                        }
                        LoginBroadcastHelper.unregisterLoginReceiver(DataProviderFactory.getApplicationContext(), this);
                        return;
                }
            case 1:
                com.taobao.login4android.session.b_2 sessionOwner = (com.taobao.login4android.session.b_2) this.target;
                SessionManager sessionManager = sessionOwner.b;
                // The current process name is compared with the sender's PROCESS_NAME extra so
                // that only other processes act. If both are null they compare equal and the
                // broadcast is skipped.
                String curProcessName = LoginThreadHelper.getCurProcessName(sessionManager.mContext);
                String stringExtra = null;
                try {
                    if (intent != null) {
                        stringExtra = intent.getStringExtra("PROCESS_NAME");
                    }
                    if (intent != null && TextUtils.equals(intent.getAction(), "NOTIFY_CLEAR_SESSION")) {
                        LoginTLogAdapter.e("loginsdk.LoginSessionManager", "receive CLEAR_SESSION_ACTION in currentProcessName:" + curProcessName + " sendProcessName:" + stringExtra);
                        if (!TextUtils.equals(curProcessName, stringExtra)) {
                            LoginTLogAdapter.e("loginsdk.LoginSessionManager", "CLEAR_SESSION_ACTION real handler");
                            String stringExtra2 = intent.getStringExtra("session");
                            // Memory is cleared before it is reseeded from the session extra. An
                            // empty or missing extra leaves this process with no session.
                            sessionManager.clearMemoryData();
                            if (!TextUtils.isEmpty(stringExtra2)) {
                                sessionManager.initChildProcessMemoryData(JSON.parseObject(stringExtra2, SessionParams.class));
                            }
                            new com.taobao.login4android.session.a_2(this, curProcessName).start();
                            // The login flag is reset last, after the memory reload and the thread
                            // start.
                            LoginStatus.resetLoginFlag();
                            return;
                        }
                        return;
                    }
                    if (intent != null && TextUtils.equals(intent.getAction(), "NOTIFY_CLEAR_SESSION_COOKIES")) {
                        LoginTLogAdapter.e("loginsdk.LoginSessionManager", "receive CLEAR_SESSION_COOKIES_ACTION in currentProcessName:" + curProcessName + " sendProcessName:" + stringExtra);
                        if (!TextUtils.equals(curProcessName, stringExtra)) {
                            LoginTLogAdapter.e("loginsdk.LoginSessionManager", "CLEAR_SESSION_COOKIES_ACTION real handler");
                            sessionManager.clearMemoryData();
                            sessionManager.getSsoDomainList();
                            // Processes with ":channel" in their name, or with an empty name,
                            // clear child cookies only when the switch "ingoreChannelProcess"
                            // reads false. The switch defaults to "true".
                            if (!TextUtils.isEmpty(curProcessName) && !curProcessName.contains(":channel")) {
                                sessionManager.clearChildProcessCookies();
                                return;
                            } else if (!LoginSwitch.getSwitch("ingoreChannelProcess", "true")) {
                                sessionManager.clearChildProcessCookies();
                                return;
                            } else {
                                return;
                            }
                        }
                        return;
                    }
                    return;
                } catch (Throwable th) {
                    th.printStackTrace();
                    return;
                }
            case 2:
                FunAudioInputMethodService service = (FunAudioInputMethodService) this.target;
                // Auto-start is scheduled only while keyboardSwitching or emailFieldActive is set.
                // It runs 500 ms later on the main handler. Otherwise the grant is ignored.
                if (service.keyboardSwitching || service.emailFieldActive) {
                    Logger.INSTANCE.i("FunAudioIME", "notifyPermissionGranted: scheduling auto-start after delay");
                    service.mainHandler.postDelayed(new ImeServiceTask(service, 15), 500L);
                    return;
                }
                return;
            case 3:
                // 自动热词列表变化 → 视图存在时静默刷新
                HotWordsFragment frag = (HotWordsFragment) this.target;
                // A null binding means the fragment has no view, so the refresh is skipped.
                if (frag.binding != null) {
                    Logger.INSTANCE.d("HotWordsFragment", "auto hotword list changed \u2192 silent refresh");
                    frag.loadHotwords();
                }
                return;
            case 4:
                // 交给后台线程处理广播
                ExecutorHolder.execute(new DispatchTask2(15, this, context, intent));
                return;
            default:
                ((BroadcastCallback) this.target).onBroadcast();
                return;
        }
    }
}
