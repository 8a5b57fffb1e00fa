package com.jalvinex.proserv.auth;

import com.collabnet.ctf.base.logging.Logger;
import com.collabnet.ctf.common.exceptions.InvalidPasswordException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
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

    private CallbackHandler mCallbackHandler = null;
    private Logger           mLogger;

    /**
     * Configures the LoginModule instance to its initial state.
     */
    public void initialize(Subject subject, CallbackHandler callbackHandler,
            Map sharedState, Map options) {
        // The logger is created here, so login() must not run before initialize().
        mLogger = Logger.getLogger("com.jalvinex.proserv.auth");
        mLogger.info("Master_Password initialized");

        mCallbackHandler = callbackHandler;
    }

    /**
     * Requests the user name and password through the callback handler and
     * validates the password against the stored master password.
     */
    public boolean login() throws LoginException {
        mLogger.info("MasterPassword login() invoked");
        // Without a handler neither the name nor the password can be requested.
        if (mCallbackHandler == null) {
            throw new LoginException("Callback handler cannot be null.");
        }

        Callback[] callbacks = new Callback[2];
        callbacks[0] = new NameCallback("Username: ");
        callbacks[1] = new PasswordCallback("Password: ", false);

        try {
            mCallbackHandler.handle(callbacks);
           }
        catch (IOException e) {
            throw new LoginException();
        }
        catch (UnsupportedCallbackException e) {
            throw new LoginException();
        }

        // The user name is read but not used; only the password is checked
        ((NameCallback) callbacks[0]).getName();
        char[] password = ((PasswordCallback) callbacks[1]).getPassword();

        return validatePassword(password);
    }

    /**
     * Reads the properties file on every call, so changes to the stored password apply without a
     * restart. Returns true only on a match and throws in every other case.
     */
    boolean validatePassword(char[] password) throws LoginException {
        Properties props = new Properties();
        mLogger.info("MasterPassword::validatePassword:invoked");

        try {
            String path = "/etc/MasterPassword.properties";

            InputStream inStream = new FileInputStream(path);
            props.load(inStream);
            inStream.close();
        }
        catch (IOException e) {
            throw new LoginException("Cannot read /etc/MasterPassword.properties");
        }

        // This is null when the file has no "password" entry.
        final String storedPassword = props.getProperty("password");

        String salt = null;
        try {
            salt = extractSaltFromPassword(storedPassword);
        }
        catch (InvalidPasswordException e) {
            throw new LoginException("Invalid password in /etc/MasterPassword.properties");
        }

        // SHA-512 encrypt the password that user sent with the salt stored in
        // our properties file
        String sha512Password;

        try {
            // The crypt result is compared as a whole string, so it must come out in the same
            // layout as the stored value, salt included.
            sha512Password = PasswordUtil.sha512Crypt(password, salt.getBytes());

            // Compare them with the password stored in our properties file
            if (sha512Password.equals(storedPassword)) {
                mLogger.info("MasterPassword::validatePassword:successful");
                return true;
            }
            mLogger.info("MasterPassword::validatePassword:failed");
            // A wrong password throws instead of returning false, because in JAAS a false return
            // means "ignore this module", not "failed".
            throw new LoginException();
        }
        catch (NoSuchAlgorithmException e) {
            throw new LoginException("Sha512 not supported:salt: " + salt + ": " + e.getMessage());
        }
        catch (UnsupportedEncodingException e) {
            throw new LoginException("UnsupportedEncodingException caught: " + e.getMessage());
        } 
    }

    /**
     * <p>
     * This method is called if the LoginContext's overall authentication
     * succeeded. This method does nothing.
     * </p>
     */
    public boolean commit() throws LoginException {

        // Nothing is added to the Subject, so a successful login carries no principal.
        return true;
    }

    /**
     * This method is called if the LoginContext's overall authentication
     * failed, because the LoginModules did not succeed.
     */
    public boolean abort() throws LoginException {

        return true;
    }

/**
 * Handle user logout.
 */
    public boolean logout() throws LoginException {
        return true;
    }
    
    
    /**
     * Verifies that the password is a valid SHA512 crypted password and then
     * extracts the salt value from the crypted password
     * @param password - SHA512 crypted password
     * @return String - salt. Will be non-null
     * 
     * @throws InvalidPasswordException is thrown if @param password is not a valid
     * SHA512 crypted password
     */
    private static String extractSaltFromPassword(String password) 
            throws InvalidPasswordException 
    {
        if (!PasswordUtil.isValidEncryptedSha512Password(password)) {
            throw new InvalidPasswordException();
        }
        
        // The salt is taken from index 3 up to the next '$'; for "$6$abc$xyz" that gives "abc". It
        // relies on the validity check above having accepted the string.
        return password.substring(3,password.indexOf("$",3));
    }
}
