/*
 * A single callback type whose integer code, fixed at construction, picks which branch of
 * onReceiveValue runs; each branch casts the incoming value to the type it expects, such as
 * String, Object[], SetupEvent, Bundle or O_2, so pairing a code with the wrong value type throws
 * ClassCastException. The branches handle core log records, setup progress and failure events, the
 * locked and lockRequested flags in SetupState, and a multi-crash case that attaches a
 * UCSetupException to setup arguments before reporting it. The failure branch changes the shared
 * WVUCWebView init flags that other code reads.
 */
package android.taobao.windvane.extra.uc;

import android.os.Bundle;
import android.webkit.ValueCallback;

import com.uc.webview.export.internal.setup.G_2;
import com.uc.webview.export.internal.setup.O_2;
import com.uc.webview.export.internal.setup.UCSetupException;

import coreconfig.CoreConfig;
import app.webview.setup.SetupState;
import executor.TaskExecutor;
import network.NetworkUtils;
import setup.SetupEvent;
import state.SharedState;
import stats.StatsReporter;
import task.TaskRunner;
import util.StringUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Objects;

public final class j_2 implements ValueCallback<Object> {

	/**
	 * Selector for the switch below: codes 0 to 13 each have their own branch, and any other code
	 * falls to default, which expects a String.
	 */
	public final int a;

	public j_2(int i) {
		this.a = i;
	}

	@Override
	public final void onReceiveValue(Object obj) {
		switch (this.a) {
			case 0: {
				String string = (String) obj;
				return;
			}
			case 1: {
				//uc日志回调
				Object[] objArr = (Object[]) obj;
				// Log records are positional arrays: indexes 1, 2 and 5 are joined into a
				// colon-led prefix, so values "x", "y", "z" give ":x:y:z". Index 3 holds the level
				// letter and index 4 the message.
				StringBuffer stringBuffer = new StringBuffer(":");
				stringBuffer.append(objArr[1]);
				stringBuffer.append(":");
				stringBuffer.append(objArr[2]);
				stringBuffer.append(":");
				stringBuffer.append(objArr[5]);
				// A non-null index 6 is cast to Throwable inside each level branch; a level letter
				// other than v, d, i, w or e matches no branch in either half.
				if (objArr[6] != null) {
					if ("v".equals(objArr[3])) {
						String log = (String) objArr[4];
						Throwable th = (Throwable) objArr[6];
						HashMap map = SharedState.map;
					} else if ("d".equals(objArr[3])) {
						String log = (String) objArr[4];
						Throwable th = (Throwable) objArr[6];
						HashMap map = SharedState.map;
					} else if ("i".equals(objArr[3])) {
						String log = (String) objArr[4];
						Throwable th = (Throwable) objArr[6];
						HashMap map = SharedState.map;
					} else if ("w".equals(objArr[3])) {
						String log = (String) objArr[4];
						Throwable th = (Throwable) objArr[6];
						HashMap map = SharedState.map;
					} else if ("e".equals(objArr[3])) {
						String log = (String) objArr[4];
						Throwable th = (Throwable) objArr[6];
						HashMap map = SharedState.map;
					}
				} else if ("v".equals(objArr[3])) {
					String log = (String) objArr[4];
					HashMap map = SharedState.map;
				} else if ("d".equals(objArr[3])) {
					String log = (String) objArr[4];
					HashMap map = SharedState.map;
				} else if ("i".equals(objArr[3])) {
					String log = (String) objArr[4];
					HashMap map = SharedState.map;
				} else if ("w".equals(objArr[3])) {
					String log = (String) objArr[4];
					HashMap map = SharedState.map;
				} else if ("e".equals(objArr[3])) {
					String log = (String) objArr[4];
					HashMap map = SharedState.map;
				}
				return;
			}
			case 2: {
				SetupEvent event = (SetupEvent) obj;
				// The dex directory path is saved only when both the current setup holder and its
				// info object are non-null; info must be a G_2 or the cast fails.
				com.uc.webview.export.internal.setup.d_2 current = com.uc.webview.export.internal.setup.e_2.x;
				if (current != null) {
					G_2 info = (G_2) current.f;
					if (info != null) {
						WVUCWebView.saveUCCoeDexDirPath(info.e);
					}
				}
				return;
			}
			case 3: {
				SetupEvent event = (SetupEvent) obj;
				return;
			}
			case 4: {
				int status = ((SetupEvent) obj).status;
				CoreConfig.getInstance().getClass();
				HashMap map = SharedState.map;
				return;
			}
			case 5: {
				//出错回调
				com.uc.webview.export.internal.setup.c_2 c_2Var = (SetupEvent) obj;
				// Both flags are cleared before the try so the core reads as neither initialized
				// nor pending init, even if rendering the cause below throws.
				WVUCWebView.shouldUCLibInit.set(false);
				WVUCWebView.sCoreInitialized.set(false);
				// Catching Throwable keeps any failure in formatting the cause from escaping the
				// callback.
				try {
					if (c_2Var.m != null) {
						StringWriter stringWriter = new StringWriter();
						PrintWriter printWriter = new PrintWriter(stringWriter);
						c_2Var.m.printStackTrace(printWriter);
						stringWriter.toString();
						HashMap map = SharedState.map;
					}
					CoreConfig.getInstance().getClass();
				} catch (Throwable th2) {
					th2.getMessage();
					HashMap map = SharedState.map;
				}
				return;
			}
			case 6: {
				Bundle bundle = (Bundle) obj;
				Objects.toString(bundle);
				HashMap map = SharedState.map;
				if (bundle != null) {
					"bit_by_old_dex_dir".equals(bundle.getString("bo_init_type"));
				}
				return;
			}
			case 7: {
				SetupEvent event = (SetupEvent) obj;
				// Work is handed to the shared executor as a TaskRunner with code 20, and this
				// callback returns without waiting for it.
				TaskExecutor.getInstance().execute(new TaskRunner(20));
				return;
			}
			case 8: {
				String str = (String) obj;
				CoreConfig.getInstance().getOption();
				HashMap map = SharedState.map;
				try {
					String.valueOf(CoreConfig.getInstance().getOption());
					String.valueOf(WVUCWebView.getUseTaobaoNetwork());
				} catch (Throwable th) {
					th.getMessage();
					HashMap map2 = SharedState.map;
				}
				return;
			}
			case 9: {
				String path = (String) obj;
				return;
			}
			case 10:
				// Code 10 clears locked and then calls unlock; code 11 below sets both locked and
				// lockRequested, so the two codes act as a pair.
				SetupState.locked = false;
				SetupState.unlock();
				return;
			case 11:
				SetupState.locked = true;
				SetupState.lockRequested = true;
				return;
			case 12: {
				O_2 setupArgs = (O_2) obj;
				String so2;
				// The crash label starts from G(): either "ThickSetupTask_" plus soFilePath, or an
				// empty string. The keys dexFilePath, ucmZipFile, ucmLibDir, ucmKrlDir and then
				// ucmCfgFile are read in that order, each only while the label is still null.
				if (com.uc.webview.export.internal.utility.j_2.G()) {
					so2 = "ThickSetupTask_" + (String) setupArgs.s.get("soFilePath");
				} else {
					so2 = "";
				}
				if (so2 == null) {
					so2 = (String) setupArgs.s.get("dexFilePath");
				}
				if (so2 == null) {
					so2 = (String) setupArgs.s.get("ucmZipFile");
				}
				if (so2 == null) {
					so2 = (String) setupArgs.s.get("ucmLibDir");
				}
				if (so2 == null) {
					so2 = (String) setupArgs.s.get("ucmKrlDir");
				}
				String cfg = so2 == null ? (String) setupArgs.s.get("ucmCfgFile") : so2;
				// The exception, code 4005 with a message naming the label, is stored in m before
				// q("die", null) runs; its text is then recorded under stat 197.
				setupArgs.m = new UCSetupException(4005, StringUtils.concat("Multi crash detected in [", cfg, "]."));
				setupArgs.q("die", null);
				StatsReporter.recordWithMessage(197, setupArgs.m.toString());
				return;
			}
			case 13:
				// A success log line carries the O_2 value, followed by the stat key "csc_usisp".
				com.uc.webview.export.internal.utility.a_2.b("SdkSetupTask",
						"ShareCoreSdcardSetupTask success " + (O_2) obj);
				NetworkUtils.statRecord("csc_usisp");
				return;
			default: {
				String str = (String) obj;
				return;
			}
		}
	}
}
