package app.login.receivers;




import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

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
            case 3:
                // 自动热词列表变化 → 视图存在时静默刷新
                HotWordsFragment frag = (HotWordsFragment) this.target;
                // A null binding means the fragment has no view, so the refresh is skipped.
                if (frag.getBinding() != null) {
                    Logger.INSTANCE.d("HotWordsFragment", "auto hotword list changed \u2192 silent refresh");
                    frag.loadHotwords();
                }
                return;
            default:
                // Build copy: the login, session, keyboard-service and background kinds stay in src/pending.
                return;
        }
    }
}
