import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Does a container's part for the MasterPassword entry of the JAAS configuration: hands the name and
 * password given as the two arguments to the login module and reports the outcome.
 */
public class Login {

    public static void main(String[] args) {
        CallbackHandler handler = callbacks -> {
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    ((NameCallback) callback).setName(args[0]);
                } else if (callback instanceof PasswordCallback) {
                    ((PasswordCallback) callback).setPassword(args[1].toCharArray());
                } else {
                    throw new UnsupportedCallbackException(callback);
                }
            }
        };
        try {
            new LoginContext("MasterPassword", handler).login();
            System.out.println("Login succeeded.");
        } catch (LoginException e) {
            System.out.println("Login failed" + (e.getMessage() == null ? "." : ": " + e.getMessage()));
            System.exit(1);
        }
    }
}
