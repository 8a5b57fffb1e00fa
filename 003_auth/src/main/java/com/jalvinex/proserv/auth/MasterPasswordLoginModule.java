/*
 * Authenticates through JAAS against a single shared password stored as a salted MD5 crypt string
 * in /etc/MasterPassword.properties. initialize must run first, since it sets the logger and
 * callback handler that login needs. login collects a name and password through the handler, then
 * validatePassword rereads the stored hash, takes its salt through extractSaltFromPassword, hashes
 * the input with that salt and compares the two strings.
 */
package com.jalvinex.proserv.auth;

import com.collabnet.ctf.common.exceptions.InvalidPasswordException;
import com.jalvinex.sf.common.logger.Logger;
import com.jalvinex.sf.common.util.PasswordUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class MasterPasswordLoginModule implements LoginModule {

    /**
     * Set only by initialize; login throws if it is still null.
     */
    private CallbackHandler mCallbackHandler = null;

    /**
     * Assigned in initialize, so login and validatePassword must not run before it.
     */
    private Logger mLogger;

    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
        mLogger = Logger.getLogger("com.jalvinex.proserv.auth");
        mLogger.info("Master_Password initialized");
        mCallbackHandler = callbackHandler;
    }

    public boolean login() throws LoginException {
        mLogger.info("MasterPassword login() invoked");
        // verify callback handler is set
        if (mCallbackHandler == null) {
            throw new LoginException("Callback handler cannot be null.");
        }

        // set up UI interaction
        Callback callbacks[] = new Callback[2];
        callbacks[0] = new NameCallback("Username: ");
        callbacks[1] = new PasswordCallback("Password: ", false);
        try {
            // The handler fills both callbacks in place; an I/O failure and an unsupported
            // callback both become a LoginException with no message.
            mCallbackHandler.handle(callbacks);
        } catch(IOException ioe) {
            throw new LoginException();
        } catch(UnsupportedCallbackException uce) {
            throw new LoginException();
        }

        // get name; only the password is checked
        ((NameCallback)callbacks[0]).getName();

        return validatePassword(((PasswordCallback)callbacks[1]).getPassword());
    }

    /**
     * Yields true on a match and throws otherwise, so it never returns false. The file is reread
     * on every call, so a password written by SetMasterPassword applies at the next login.
     */
    boolean validatePassword(char[] inputPassword) throws LoginException {
        Properties properties = new Properties();

        mLogger.info("MasterPassword validatePassword() invoked");
        // read file containing the encrypted Master Password
        InputStream istream;
        try {
            istream = new FileInputStream("/etc/MasterPassword.properties");
            properties.load(istream);
            istream.close();
        } catch(IOException ioe) {
            throw new LoginException("Cannot read /etc/MasterPassword.properties");
        }

        // Read under the same key that SetMasterPassword writes.
        String cryptedPassword = properties.getProperty("password");

        String salt;

        // get salt from stored password
        try {
            salt = extractSaltFromPassword(cryptedPassword);
        } catch(InvalidPasswordException ipe) {
            throw new LoginException("Invalid password in /etc/MasterPassword.properties");
        }

        String cryptedInputPassword;

        // encrypt input password b/c the stored password was stored after being encrypted
        try {
            // Hashing the input with the stored salt makes a correct password produce exactly the
            // stored string.
            cryptedInputPassword = PasswordUtil.md5Crypt(inputPassword, salt.getBytes());
        } catch(NoSuchAlgorithmException nsae) {
            throw new LoginException("MD5 not supported");
        }

        if(cryptedInputPassword.equals(cryptedPassword)) {
            return true;
        } else {
            throw new LoginException();
        }
    }

    /**
     * The Subject given to initialize is not kept, so nothing is added to or removed from it here
     * or in abort and logout.
     */
    public boolean commit() throws LoginException {
        return true;
    }

    public boolean abort() throws LoginException {
        return true;
    }

    public boolean logout() throws LoginException {
        return true;
    }

    private static String extractSaltFromPassword(String encryptedPassword) throws InvalidPasswordException {

        /* Validate the encrypted password. */
        if (!PasswordUtil.isValidEncryptedPassword(encryptedPassword)) {
            throw new InvalidPasswordException();
        }

        // Skips the first three characters and takes everything up to the next dollar sign, so
        // "$1$ab$xyz" yields the salt "ab".
        return encryptedPassword.substring (3, encryptedPassword.indexOf ("$", 3));

    }
}
