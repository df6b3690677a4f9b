/*
 * Gives JavaMail a fixed user name and password, taken from the constructor, whenever a mail
 * session requests authentication.
 */
package archive;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class MailAuthenticator extends Authenticator {
    protected MailAuthenticator(String pUser, String pPassword) {
        user = pUser;
        password = pPassword;
    }

    protected String user = null;

    protected String password = null;

    /**
     * Builds a new PasswordAuthentication on each request from the current field values.
     */
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(user, password);
    }
}
