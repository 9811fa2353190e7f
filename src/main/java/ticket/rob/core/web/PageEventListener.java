/*
 * Receives from WebPage each page request's answer text or failure.
 */
package ticket.rob.core.web;

/** Hears the page's XMLHttpRequests. */
public interface PageEventListener {
    void onResponse(String url, String content);

    void onError(String url, String error, String errorUrl);
}
