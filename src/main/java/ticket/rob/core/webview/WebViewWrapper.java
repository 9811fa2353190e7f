/*
 * Installs a WebViewClient that asks callback about every navigation. callback must be set before
 * the first navigation, since a null one throws there. The new client replaces any earlier client
 * on the same WebView, including WebPage's.
 */
package ticket.rob.core.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import ticket.rob.core.WebViewCallback;

/** Hands each navigation of the WebView to its callback. */
public class WebViewWrapper {
    public WebViewCallback callback;

    public WebViewWrapper(WebView webView) {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return callback.shouldOverrideUrlLoading(view, url);
            }
        });
    }
}
