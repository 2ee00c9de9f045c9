/*
 * A Callable whose code a selects the task it runs. Code 1 checks the network and answers true
 * only on WIFI, clearing the WVUCWebView init flags otherwise. Code 2 passes l_2.a to N_2.a. Code
 * 3 brackets video-setting setup with stats 318 and 319. Code 0 returns FALSE, and the remaining
 * codes return null.
 */
package android.taobao.windvane.extra.uc;

import android.text.TextUtils;

import com.uc.webview.export.internal.setup.N_2;
import com.uc.webview.export.internal.setup.Q_2;

import core.CoreServices;
import coreconfig.CoreConfig;
import app.webview.setup.SetupState;
import settings.HeightChangeListener;
import settings.SettingsStore;
import state.SharedState;
import stats.StatsReporter;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public final class m_2 implements Callable {

	public final int a;

	public m_2(int i) {
		this.a = i;
	}

	@Override
	public final Object call() {
		// Only code 3 changes this value, and only code 3 reads it.
		int hardwareAc = 0;
		switch (this.a) {
			case 0:
				return Boolean.FALSE;
			case 1: {
				//检查网络条件是否满足
				String network = WVUCWebView.getCurrentNetworkType(null);
				HeightChangeListener.getInstance().getClass();

				// The settings must be loaded before current.checkEnabled is read on the next
				// line.
				SettingsStore.ensureLoaded();
				if (SettingsStore.current.checkEnabled) {
					HeightChangeListener.getInstance().getClass();
				}
				// TextUtils.equals is exact and null-tolerant, so a null network type or any
				// spelling other than "WIFI" gives false.
				boolean wifi = TextUtils.equals("WIFI", network);

				if (!wifi) {
					// On a non-WIFI network both init flags are cleared, so later code sees the
					// core as neither initialized nor pending init.
					WVUCWebView.sCoreInitialized.set(false);
					WVUCWebView.shouldUCLibInit.set(false);
					HashMap map = SharedState.map;
				} else {
					CoreConfig.getInstance().getClass();
					HeightChangeListener.getInstance().getClass();
					HashMap map = SharedState.map;
				}
				return wifi;
			}
			case 2:
				N_2.a(com.uc.webview.export.internal.setup.l_2.a);
				return null;
			case 3: {
				StatsReporter.record(318);
				if (com.uc.webview.export.internal.setup.l_2.b_3) {
					Object[] args = {com.uc.webview.export.internal.setup.l_2.a};
					((com.ut.mini.exposure.c_2) CoreServices.getInstance().initHandler).f(args);
				}
				AtomicBoolean res = N_2.a;
				if (com.uc.webview.export.internal.setup.l_2.b_3) {
					Q_2 task = SetupState.task;
				}
				com.uc.webview.export.internal.utility.a_2.f("InitUtil", "initVideoSetting begin");
				if (com.uc.webview.export.internal.setup.l_2.b_3) {
					StatsReporter.record(235);
					boolean enabled = com.uc.webview.export.internal.setup.l_2.e;
					Integer acValue = (Integer) com.uc.webview.export.internal.utility.e_2.c().g("VIDEO_AC");
					int defaultAc = -1;
					// A missing VIDEO_AC entry counts as -1. hardwareAc becomes 1 only when the
					// stored value is exactly 1, so 0 or 2 leave it at 0.
					if ((acValue != null ? acValue.intValue() : -1) != -1) {
						Integer acValue2 = (Integer) com.uc.webview.export.internal.utility.e_2.c().g("VIDEO_AC");
						if ((acValue2 != null ? acValue2.intValue() : defaultAc) == 1) {
							hardwareAc = 1;
						}
					}
					// The unsupported-acceleration warning is logged only when l_2.e is false and
					// hardware acceleration was requested.
					if (!enabled && hardwareAc != 0) {
						com.uc.webview.export.internal.utility.a_2.f("InitUtil",
								"UC Core not support Hardware accelerated.");
					}
					((com.ut.mini.exposure.c_2) CoreServices.getInstance().settingsHandler).e().getClass();
					throw new ClassCastException();
				}
				com.uc.webview.export.internal.utility.a_2.f("InitUtil", "initVideoSetting end");
				StatsReporter.record(319);
				return null;
			}
			default:
				CoreServices.getInstance();
				return null;
		}
	}
}
