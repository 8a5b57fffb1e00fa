/*
 * Hashes the two command-line arguments with salted SHA-256 under one shared random salt and
 * prints both hex digests, reporting when they match.
 */
package com.jalvinex.proserv.auth;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class TestShaPasswordGeneration {

    public static String getSecurePassword(String passwordToHash, byte[] salt)
    {
        String generatedPassword = null;
        try {

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt);
            // The salt is fed to the digest before the password, whose bytes come from the
            // platform default charset.
            byte[] bytes = md.digest(passwordToHash.getBytes());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so
                // each byte yields exactly two digits: 0x0a becomes "10a" and then "0a", and the
                // 32-byte digest becomes 64 characters.
                sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
            }
            generatedPassword = sb.toString();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Returns null when SHA-256 is unavailable.
        return generatedPassword;
    }


    private static byte[] getSalt() throws NoSuchAlgorithmException
    {
        //Always use a SecureRandom generator
        SecureRandom sr = new SecureRandom();
        //Create array for salt
        byte[] salt = new byte[16];
        //Get a random salt
        sr.nextBytes(salt);
        //return salt
        return salt;
    }

    public static void main(String[] args) throws NoSuchAlgorithmException
    {

        // Both arguments share one salt, so equal passwords give equal digests; two arguments are
        // required.
        byte[] salt = getSalt();
        String passwordToHash = args[0];
        String securePassword1 = getSecurePassword(passwordToHash, salt);
        String securePassword2 = getSecurePassword(args[1], salt);
        System.out.println(" Password 1 -> "+securePassword1 );
        System.out.println(" Password 2 -> "+securePassword2 );

        if(securePassword1.equals(securePassword2))
            System.out.println("passwords are equal");
    }
}
