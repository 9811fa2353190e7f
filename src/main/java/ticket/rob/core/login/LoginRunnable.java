/*
 * Posts the load of the sign-in address to the main thread, so run() may be called from any
 * thread, such as the ThreadUtils worker.
 */
package ticket.rob.core.login;

import ticket.rob.core.thread.ThreadUtils;

/** Loads the site's sign-in page into the session's WebView, so the traveller signs in there. */
public class LoginRunnable implements Runnable {
    public static final String LOGIN_URL = "https://kyfw.12306.cn/otn/resources/login.html";
    private final LoginSession session;

    public LoginRunnable(LoginSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        ThreadUtils.mainHandler.post(() -> session.webPage.webView.loadUrl(LOGIN_URL));
    }
}
