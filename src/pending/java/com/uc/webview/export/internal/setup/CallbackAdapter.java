package com.uc.webview.export.internal.setup;

import android.webkit.ValueCallback;

public final class CallbackAdapter implements ValueCallback {
	public final int kind;
	public final ValueCallback callback;
	public final UcSetupTask owner;

	public CallbackAdapter(UcSetupTask ct, int i) {
		this.kind = i;
		// Kind 1 forwards to "downloadException"; every other kind forwards to "updateProgress".
		switch (kind) {
			case 1:
				this.owner = ct;
				callback = ct.getCallback("downloadException");
				return;
			default:
				this.owner = ct;
				this.callback = ct.getCallback("updateProgress");
		}
	}

	@Override
	public final void onReceiveValue(Object stat) {
		switch (kind) {
			case 0:
				int progress = ((SubmitResult) stat).progress;
				// The progress is stored on the owner before the callback, so the callback reads
				// the new value from the owner.
				owner.progress = progress;
				if (callback != null) {
					callback.onReceiveValue(owner);
				}
				break;
			default:
                if (callback != null) {
                    callback.onReceiveValue(owner);
                    return;
                }
		}

	}
}
