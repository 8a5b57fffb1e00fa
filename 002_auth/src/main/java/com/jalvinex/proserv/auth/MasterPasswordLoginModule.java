package com.jalvinex.proserv.auth;

import com.jalvinex.sf.common.util.PasswordUtil;
import com.jalvinex.sf.server.services.authentication.InvalidPasswordException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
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

/**
 * <p>A login module which checks a file (/etc/MasterPassword.properties) for a named master password. This login
 * module is for authentication only, and does not support authorization. It is the responsibility of a
 * secondary login module to provide a list of roles to be given to the client, if desired.</p>
 * <p>The intent of this module is to behave as an admin-esque user without actually having an account in the
 * system.
 * 
 */
public class MasterPasswordLoginModule implements LoginModule {

    /**
     * The <code>CallbackHandler</code> provided by the container.
     */
    private CallbackHandler mCallbackHandler = null;

    /**
     * Initializes this <code>LoginModule</code>. This method is called at the
     * beginning of each login attempt.
     */
	public void initialize(
			Subject subject, 
			CallbackHandler callbackHandler, 
			Map sharedState, 
			Map options) {
		mCallbackHandler = callbackHandler;
	}
    
    /**
     * Validates the username/password from the <code>CallbackHandler</code>
     * against the master password file.
     */
	public boolean login() throws LoginException {
        if (mCallbackHandler == null) {
            throw new LoginException("Callback handler cannot be null.");
        }
        // Get user's credentials using the CallbackHandler
        Callback[] callbacks = new Callback[2];
        callbacks[0] = new NameCallback("Username: ");
        callbacks[1] = new PasswordCallback("Password: ", false);
        try {
            mCallbackHandler.handle(callbacks);
        } catch (IOException e) {
            throw new LoginException();
        } catch (UnsupportedCallbackException e) {
            throw new LoginException();
        }
        // the username is read but not checked
        ((NameCallback) callbacks[0]).getName();
        char[] password = ((PasswordCallback) callbacks[1]).getPassword();
        // validate the password
        return validatePassword(password);
	}
    
    /**
     * Tests the password against the master password credentials.
     * 
     * @param userPassword The password provided by the user.
     * 
     * @return <code>true</code> if authentication is successful.
     *
     * @throws LoginException if the password file cannot be read or holds an invalid password, if MD5 is not
     * supported, or if the password does not match.
     */
    boolean validatePassword(char[] userPassword) throws LoginException {
        Properties props = new Properties();
        try {
            InputStream propertiesFile = new FileInputStream("/etc/MasterPassword.properties");
            props.load(propertiesFile);
            propertiesFile.close();
        } catch (IOException e) {
            // if properties file doesn't exist or we have another io error, fail
            throw new LoginException("Cannot read /etc/MasterPassword.properties");
        }
        String currentPassword = props.getProperty("password");
        String salt;
        try {
            salt = PasswordUtil.extractSaltFromPassword(currentPassword);
        } catch (InvalidPasswordException e) {
            throw new LoginException("Invalid password in /etc/MasterPassword.properties");
        }
        String encryptedPassword;
        try {
            encryptedPassword = PasswordUtil.md5Crypt(userPassword, salt.getBytes());
        } catch (NoSuchAlgorithmException e) {
            // the system doesn't support MD5
            throw new LoginException("MD5 not supported");
        }
        if (currentPassword != null
                && MessageDigest.isEqual(encryptedPassword.getBytes(), currentPassword.getBytes())) {
            // password match
            return true;
        } else {
            throw new LoginException();
        }
    }
    
	public boolean commit() throws LoginException {
		return true;
	}
    
	public boolean abort() throws LoginException {
		return true;
	}
    
	public boolean logout() throws LoginException {
		return true;
	}
}
