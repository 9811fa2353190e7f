/*
 * Told by WebPage each time a page in the WebView finishes loading.
 */
package ticket.rob.core.web;

public interface PageLoadListener {
    void onPageLoaded(String url);
}
