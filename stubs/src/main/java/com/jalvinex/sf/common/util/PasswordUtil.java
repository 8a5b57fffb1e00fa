/*
 * Stand-in for the outside library class of this name, which can't be had: only the members that
 * the login modules and SetMasterPassword call, the MD5 crypt work handed on to commons-codec.
 */
package com.jalvinex.sf.common.util;

import com.jalvinex.sf.server.services.authentication.InvalidPasswordException;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.Md5Crypt;

public class PasswordUtil {

    private static final String MD5_PREFIX = "$1$";

    /** "$1$", 1 to 8 salt characters, "$", then the 22 characters of the hash. */
    private static final Pattern MD5_CRYPT = Pattern.compile("\\$1\\$[./0-9A-Za-z]{1,8}\\$[./0-9A-Za-z]{22}");

    /**
     * Crypts a password with MD5 crypt under the given salt.
     *
     * @param password password in cleartext, taken as UTF-8
     * @param salt 1 to 8 characters of the crypt alphabet
     * @return the crypt string "$1$salt$hash"
     */
    public static String md5Crypt(char[] password, byte[] salt) throws NoSuchAlgorithmException {
        return Md5Crypt.md5Crypt(toBytes(password), MD5_PREFIX + new String(salt, StandardCharsets.US_ASCII));
    }

    /**
     * Crypts a password with MD5 crypt under a fresh random salt of 8 characters.
     *
     * @param password password in cleartext, taken as UTF-8
     * @return the crypt string "$1$salt$hash"
     */
    public static String generatePasswordMd5String(char[] password) {
        return Md5Crypt.md5Crypt(toBytes(password));
    }

    /**
     * @return true only if the given string is an MD5 crypt string; false for null
     */
    public static boolean isValidEncryptedPassword(String password) {
        return password != null && MD5_CRYPT.matcher(password).matches();
    }

    /**
     * Verifies that the password is a valid MD5 crypt string and then returns its salt.
     *
     * @throws InvalidPasswordException if the password is not a valid MD5 crypt string
     */
    public static String extractSaltFromPassword(String password) throws InvalidPasswordException {
        if (!isValidEncryptedPassword(password)) {
            throw new InvalidPasswordException();
        }
        return password.substring(MD5_PREFIX.length(), password.indexOf('$', MD5_PREFIX.length()));
    }

    private static byte[] toBytes(char[] password) {
        return new String(password).getBytes(StandardCharsets.UTF_8);
    }
}
