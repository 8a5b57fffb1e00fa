package com.jalvinex.proserv.auth;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.Sha2Crypt;

/**
 * SHA-2 crypt of passwords, in the layout of glibc's crypt: "$6$salt$hash" for SHA-512 and
 * "$5$salt$hash" for SHA-256.
 */
public class PasswordUtil {

    /** "$6$", 1 to 16 salt characters, "$", then the 86 characters of the hash. */
    private static final Pattern SHA512_CRYPT = Pattern.compile("\\$6\\$[./0-9A-Za-z]{1,16}\\$[./0-9A-Za-z]{86}");

    /**
     * Crypts a password with SHA-512 crypt under the given salt.
     *
     * @param password password in cleartext, taken as UTF-8
     * @param salt 1 to 16 characters of the crypt alphabet
     * @return the crypt string "$6$salt$hash"
     */
    public static String sha512Crypt(char[] password, byte[] salt)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return Sha2Crypt.sha512Crypt(new String(password).getBytes("UTF-8"), "$6$" + new String(salt, "US-ASCII"));
    }

    /**
     * Crypts a password with SHA-256 crypt under the given salt.
     *
     * @param password password in cleartext, taken as UTF-8
     * @param salt 1 to 16 characters of the crypt alphabet
     * @return the crypt string "$5$salt$hash"
     */
    public static String sha256Crypt(char[] password, byte[] salt)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return Sha2Crypt.sha256Crypt(new String(password).getBytes("UTF-8"), "$5$" + new String(salt, "US-ASCII"));
    }

    /**
     * @return true only if the given string is a SHA-512 crypt string; false for null
     */
    public static boolean isValidEncryptedSha512Password(String password) {
        return password != null && SHA512_CRYPT.matcher(password).matches();
    }
}
