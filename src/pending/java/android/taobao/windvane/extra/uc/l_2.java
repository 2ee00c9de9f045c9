/*
 * Runs one action on the stored object b, chosen by code a. Code 0 creates the static web view
 * from a Context, 1 re-lays out a View, 2 destroys a WVUCWebView's core, 3 resets a t_2 crash
 * count, and any other code sends a service-worker push.
 */
package android.taobao.windvane.extra.uc;

import android.content.Context;
import android.view.View;

import state.SharedState;

import java.util.HashMap;

public final class l_2 implements Runnable {

	public final int a;
	public final Object b;

	public l_2(int i, Object obj) {
		this.a = i;
		this.b = obj;
		return;
	}

	@Override
	public final void run() {
		Object obj = this.b;
		switch (this.a) {
			case 0:
				WVUCWebView.createStaticWebViewOnMainThread((Context) obj);
				return;
			case 1:
				((View) obj).requestLayout();
				return;
			case 2: {
				WVUCWebView wv = (WVUCWebView) obj;
				WVUCWebView.access$1301(wv);
				// The destroyed flag is set only after access$1301 returns, so a throw there
				// leaves it unset.
				wv.mIsCoreDestroy = true;
				return;
			}
			case 3: {
				t_2 owner = (t_2) obj;
				int crashCount = owner.crashCount;
				HashMap map = SharedState.map;
				owner.crashCount = 0;
				return;
			}
			default:
				((WVWebPushService) obj).doSendServiceWorkderPushMessage();
				return;
		}
	}
}
