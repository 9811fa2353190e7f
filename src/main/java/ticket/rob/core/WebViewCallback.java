/*
 * Decides for each navigation whether the WebView loads the address itself or hands it to another
 * app through an ACTION_VIEW intent.
 */
package ticket.rob.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

/** Opens a link that isn't http(s), such as the payment app's, in the app that handles it. */
public class WebViewCallback {
    private final Activity activity;

    public WebViewCallback(Activity activity) {
        this.activity = activity;
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            // Returning false lets the WebView load web addresses itself; true, below, tells it
            // the navigation was taken over.
            return false;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }
}
