package com.uc.webview.export.internal.setup;

import android.util.Pair;
import android.webkit.ValueCallback;

import com.uc.webview.export.internal.utility.CommonUtils;
import com.uc.webview.export.internal.utility.SetupLog;

import java.io.Serializable;
import java.util.LinkedList;

import core.StatContext;
import app.range.NetworkUtils;

public final class TaskCallback implements ValueCallback {
	public final int kind;
	public final Serializable extra;
	public final Object target;

	public TaskCallback(UcSetupTask ct, String str) {
		this.kind = 0;
		this.target = ct;
		this.extra = str;
	}

	public TaskCallback(ValueCallback vc) {
		this.kind = 1;
		this.target = vc;
		this.extra = new LinkedList();
	}

	@Override
	public final void onReceiveValue(Object vc) {
		switch (kind) {
			case 0:
				try {
					new ShareDownloadHelper(0);
					((UcSetupTask) target).getContext().getApplicationContext();
					String path = (String) extra;
					SetupLog.debug("u", ".shareDownloadFile(" + path + ", null)");
					NetworkUtils.statRecord("csc_cupdp");
					String[] values = CommonUtils.STRING_ARRAY;
				} catch (Throwable e) {
					e.printStackTrace();
				}
				return;
			default:
				SetupContextBase context = (StatContext) vc;
				Pair pair = context.result;
				// A pair with a null second value is recorded at once and never queued.
				if (pair.second == null) {
					NetworkUtils.statRecord((String) pair.first);
				} else {
					LinkedList list = (LinkedList) extra;
					list.add(pair);
					AnchorInfo current = SetupTask.current;
					// Position 2 on SetupTask.current flushes the queue; any other position drops
					// it unless the stat is "sdk_stp_exc" or debug logging is on; with no current
					// anchor the queue keeps growing.
					boolean flushNow = current != null && current.position == 2;
					boolean dropPending = current != null && current.position != 2;
					if (!((String) context.result.first).equals("sdk_stp_exc") && !flushNow && !SetupLog.debugEnabled) {
						if (dropPending) {
							list.clear();
						}
					} else {
						// Deliver every pending stat, either to the callback or to the stat store
						for (Pair pending : (LinkedList<Pair>) list) {
							if (!"sdk_7z".equals(pending.first) && !"sdk_vrf_detail".equals(pending.first)) {
								"sdk_vrf".equals(pending.first);
							}
							// With no target the stat goes to the shared store rather than to a
							// callback.
							if (target == null) {
								NetworkUtils.addStat(pending);
								continue;
							}
							// The same context is reused, with its result replaced by each queued
							// pair in turn.
							context.result = pending;
							((ValueCallback) target).onReceiveValue(context);
						}
						// The list is cleared only after the loop; a throwing callback leaves all
						// queued pairs in place.
						list.clear();
					}
				}
				return;
		}
	}
}
