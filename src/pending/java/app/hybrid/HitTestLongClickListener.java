/*
 * Opens a popup menu when a long click lands on an image in the web view, first storing the
 * image's URL on the view so menu actions can read it.
 */
package app.hybrid;

import android.view.View;
import android.webkit.WebView;

import java.util.HashMap;

import menu.LongPressMenu;
import state.SharedState;

/**
 * 长按时的hittest逻辑的处理
 */

public final class HitTestLongClickListener implements View.OnLongClickListener {
    public final ExtendedWebView webView;

    public HitTestLongClickListener(ExtendedWebView webView) {
        this.webView = webView;
    }

    @Override
    public final boolean onLongClick(View v) {
        WebView.HitTestResult result = null;
        try {
            result = webView.getHitTestResult();
        } catch (Exception e) {
        }
        // Nothing happens unless a hit-test result was obtained and the view has long press
        // enabled; returning false lets normal long-click handling continue.
        if (result != null && this.webView.longPressEnabled) {
            HashMap sharedEntries = SharedState.entries;
            if (result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
                    || result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
                // Must be set before the menu is shown, because actions started from the menu,
                // such as ActionRunnable, read imageUrl from the view.
                this.webView.imageUrl = result.getExtra();
                webView.popupMenu = new LongPressMenu(this.webView.context,
                        webView, this.webView.menuItems, this.webView.menuClickListener);
                webView.popupMenu.show();
                return true;
            }
        }
        return false;
    }
}
