/*
 * Runs one of two follow-up actions against the ExtendedWebView held as the listener's target,
 * chosen by an action code fixed at construction.
 */
package app.hybrid;

import com.velriria.funaudio.cosyvoice.ui.MultiActionClickListener;

import util.ImageSaver;

public final class ActionRunnable implements Runnable {

    public final int action;

    public final MultiActionClickListener host;

    public ActionRunnable(MultiActionClickListener host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void run() {
        // Action 0 posts message 405 to the view's handler, and any other value saves the view's
        // current imageUrl through ImageSaver, passing that handler along.
        switch (action) {
            case 0:
                ((ExtendedWebView) host.target).handler.sendEmptyMessage(405);
                break;
            default:
                final ExtendedWebView webView = (ExtendedWebView) host.target;
                ImageSaver.saveImage(webView.context
                        .getApplicationContext(), webView.imageUrl,
                        webView.handler);
                break;
        }
    }
}
