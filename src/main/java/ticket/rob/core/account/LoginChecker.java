/*
 * Wraps the given WebPage in a new LoginSession, exposed through the public session field.
 */
package ticket.rob.core.account;

import ticket.rob.core.login.LoginSession;
import ticket.rob.core.web.WebPage;

public class LoginChecker {
    public final LoginSession session;

    public LoginChecker(WebPage webPage) {
        this.session = new LoginSession(webPage);
    }
}
