/*
 * Opens a fixed URL through an ACTION_VIEW intent when a dialog button is pressed, and moves the
 * web view back if it has not loaded any page yet.
 */
package app.hybrid;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * 打开一个链接
 */
public final class OpenUrlClickListener implements DialogInterface.OnClickListener {
    public final String url;
    public final Context context;
    public final HybridWebView webView;

    public OpenUrlClickListener(String url, Context context, HybridWebView webView) {
        this.url = url;
        this.context = context;
        this.webView = webView;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
            // Goes back only when no page load has been counted. If startActivity throws, for
            // example when no app can handle the URI, the step back is skipped and the error is
            // swallowed.
            if (webView.getPageLoadedCount() <= 0) {
                webView.back();
            }
        } catch (Throwable e) {
        }
    }
}
