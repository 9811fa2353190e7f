/*
 * Holds the WebPage that sign-in loads its pages into.
 */
package ticket.rob.core.login;

import ticket.rob.core.web.WebPage;

public class LoginSession {
    public final WebPage webPage;

    public LoginSession(WebPage webPage) {
        this.webPage = webPage;
    }
}
