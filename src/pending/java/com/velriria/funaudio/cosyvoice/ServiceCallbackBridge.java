/*
 * Adapts the voice input callbacks to the input method service: partial text, volume level and
 * button state go straight to the service, panel and hint updates are posted to its main handler,
 * and composing text goes through the current input session. The service reference is fixed at
 * construction.
 */
package com.velriria.funaudio.cosyvoice;

public final class ServiceCallbackBridge implements VoiceInputView {

	public final FunAudioInputMethodService service;

	public ServiceCallbackBridge(FunAudioInputMethodService service) {
		this.service = service;
	}

	@Override
	public void setText(String partial) {
		service.showPartialResult(partial);
	}

	@Override
	public void onStart() {
		service.updateModifyButtonState(false);
	}

	@Override
	public void setLevel(float level) {
		service.onVolumeChanged(level);
	}

	@Override
	public String getHint() {
		String packageName;
		android.view.inputmethod.EditorInfo editorInfo = service.getCurrentInputEditorInfo();
		packageName = editorInfo != null ? editorInfo.packageName : null;
		// Returns the target app's package name, or an empty string when there is no editor info
		// or no package.
		return packageName != null ? packageName : "";
	}

	@Override
	public void applyPanelState(VoiceSessionCoordinator$PanelStateUpdate state) {
		service.mainHandler.post(new TaskRunnable(3, this, state));
	}

	@Override
	public void setHint(String hint) {
		FunAudioInputMethodService svc = service;
		VoiceImeController vc = svc.engineListener;
		// In translate output mode the hint text is not committed here; it is only posted to the
		// main handler.
		boolean isTranslating = vc != null && vc.outputMode == AppPreferences$OutputMode.TRANSLATE;
		InputController ic = svc.inputSession;
		// Nothing is committed when there is no input session.
		if (ic != null && !isTranslating) {
			ic.commitText(hint);
		}
		service.mainHandler.post(new TaskRunnable(4, this, hint));
	}

	@Override
	public void reset() {
		service.mainHandler.post(new DeferredAction2(5, this));
	}

	@Override
	public android.content.Context getContext() {
		return service.getApplicationContext();
	}

	@Override
	public void onStop() {
		InputController ic = service.inputSession;
		if (ic != null) {
			FunaudioInputDelegate d = ic.delegate;
			// Stopping commits a space only when the delegate holds composing text.
			if (d.hasComposition()) {
				d.commitSpace();
			}
		}
	}

	@Override
	public boolean isEnabled() {
		FunAudioInputMethodService svc = service;
		// Enabled only while the keyboard view is shown and an input connection exists.
		return svc.isInputViewShown() && svc.getCurrentInputConnection() != null;
	}

	@Override
	public void setCancelable(boolean cancelable) {
		service.runOnMainThread(new UiActionTask(this, cancelable, 1));
	}

	@Override
	public void showStatus(String status) {
		InputController ic = service.inputSession;
		ImeCallbacks cb = ic != null ? ic.callbacks : null;
		if (cb != null) {
			cb.showStatus(status);
		}
	}
}
