/*
 * Chooses its action only from the web view's page-loaded count, read at click time; the dialog
 * and the button pressed are ignored.
 */
package app.hybrid;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 重新加载一次当前页面, 但是如果当前页面没有加载成功过
 * 则finish当前activity
 */
public final class ReloadOrFinishListener implements DialogInterface.OnClickListener {
    public final HybridWebView webView;
    public final Context context;

    public ReloadOrFinishListener(Context context, HybridWebView webView) {
        this.webView = webView;
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (webView.getPageLoadedCount() > 0) {
            webView.refresh();
        } else {
            // With a context that is not an Activity, the click does nothing when no page has
            // loaded.
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        }
    }
}
