/*
 * Long-press listener that offers to save an image. It asks the web view for its hit test result
 * and returns false when that call throws. Only when a result exists, longPressSaveImage is on and
 * the target is an image or an image link does it record the image URL, build a LongPressMenu with
 * the view's popup tags and click listener, show it, and return true to consume the event.
 */
package android.taobao.windvane.extra.uc;

import android.view.View;
import android.webkit.WebView;

import adapter.HitTestResultAdapter;
import com.uc.webview.export.u_2;
import menu.LongPressMenu;
import state.SharedState;

import java.util.HashMap;

public final class n_2 implements View.OnLongClickListener {

	public final WVUCWebView a;

	public n_2(WVUCWebView wv) {
		this.a = wv;
		return;
	}

	@Override
	public final boolean onLongClick(View view) {
		u_2 hitTestResult;
		try {
			hitTestResult = this.a.getHitTestResult();
		} catch (Exception e) {
			e.getMessage();
			HashMap map = SharedState.map;
			return false;
		}
		if (hitTestResult != null && this.a.longPressSaveImage) {
			HashMap map = SharedState.map;
			// The u_2 wrapper holds a HitTestResultAdapter whose result is a platform
			// WebView.HitTestResult, which is why it is unwrapped twice.
			if (((WebView.HitTestResult) ((HitTestResultAdapter) hitTestResult.a).result).getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
					|| ((WebView.HitTestResult) ((HitTestResultAdapter) hitTestResult.a).result).getType() == WebView.HitTestResult.IMAGE_TYPE) {
				// For image hit types, the extra field of the hit test result holds the image URL.
				this.a.mImageUrl = ((WebView.HitTestResult) ((HitTestResultAdapter) hitTestResult.a).result).getExtra();
				this.a.mPopupController = new LongPressMenu(this.a._getContext(), this.a, this.a.mPopupMenuTags, this.a.popupClickListener);
				this.a.mPopupController.show();
				return true;
			}
		}
		return false;
	}
}
