/*
 * Wraps the WebView that shows the site and turns its activity into Java callbacks. When each page
 * finishes loading, a script is injected that wraps XMLHttpRequest, so every request's answer or
 * failure reaches onResponse or onError through the "webPage" JavaScript bridge; after that, the
 * load listener hears the address. Bridge calls arrive off the main thread, and eventListeners is
 * copy-on-write so listeners can be added or removed while a report is being delivered.
 */
package ticket.rob.core.web;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The site's page in a WebView: reports each page load and each XMLHttpRequest of the page. */
public class WebPage {
    /** Installed on each loaded page: hands every XMLHttpRequest's answer or failure to this object. */
    private static final String HOOK = "(function(){if(window.webPageHooked)return;window.webPageHooked=true;"
            + "var open=XMLHttpRequest.prototype.open,send=XMLHttpRequest.prototype.send;"
            + "XMLHttpRequest.prototype.open=function(method,url){this.pageUrl=new URL(url,location.href).href;return open.apply(this,arguments);};"
            + "XMLHttpRequest.prototype.send=function(){var x=this;"
            + "x.addEventListener('load',function(){webPage.onResponse(x.pageUrl,x.responseText);});"
            + "x.addEventListener('error',function(){webPage.onError(x.pageUrl,'error',location.href);});"
            + "return send.apply(this,arguments);};})();";
    public final WebView webView;
    public final List<PageEventListener> eventListeners = new CopyOnWriteArrayList<>();
    public PageLoadListener loadListener;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public WebPage(WebView webView) {
        this.webView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        // "webPage" is the name HOOK calls, so renaming one means renaming the other.
        webView.addJavascriptInterface(this, "webPage");
        // A later setWebViewClient on this WebView, such as WebViewWrapper's, replaces this
        // client, and with it the hook injection and the load reports.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Only requests opened after this runs are reported; the window flag keeps a
                // second injection on the same page from wrapping XMLHttpRequest twice.
                view.evaluateJavascript(HOOK, null);
                // loadListener must be set before the first page finishes loading, or this throws.
                loadListener.onPageLoaded(url);
            }
        });
    }

    @JavascriptInterface
    public void onResponse(String url, String responseText) {
        // HOOK passes the request address resolved against the page address, together with the
        // response text.
        for (PageEventListener listener : eventListeners) {
            listener.onResponse(url, responseText);
        }
    }

    @JavascriptInterface
    public void onError(String url, String error, String pageUrl) {
        for (PageEventListener listener : eventListeners) {
            listener.onError(url, error, pageUrl);
        }
    }
}
