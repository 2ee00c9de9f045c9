/*
 * Click handler for the long-press popup. When the clicked view's tag equals the first popup tag,
 * it requests WRITE_EXTERNAL_STORAGE through a dispatcher whose callbacks are i instances with
 * codes 1 and 0. In every case it dismisses the popup afterwards if one exists.
 */
package android.taobao.windvane.extra.uc;

import android.content.Context;
import android.view.View;

import permission.PermissionHelper;
import app.brabetix.TaskDispatcher;

public final class k_2 implements View.OnClickListener {

	public final WVUCWebView a;

	public k_2(WVUCWebView wv) {
		this.a = wv;
		return;
	}

	@Override
	public final void onClick(final View view) {
		// A null or empty tag array skips the permission request but still reaches the dismissal.
		if (this.a.mPopupMenuTags != null && this.a.mPopupMenuTags.length > 0 && this.a.mPopupMenuTags[0].equals(view.getTag())) {
			try {
				Context context = this.a.context;
				TaskDispatcher dispatcher = PermissionHelper.newRequest(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, context);
				dispatcher.fourth = new i(this, 1);
				dispatcher.first = new i(this, 0);
				dispatcher.requestPermissions();
			} catch (Exception e) {
			}
		}
		if (this.a.mPopupController != null) {
			this.a.mPopupController.dismiss();
		}
	}
}
