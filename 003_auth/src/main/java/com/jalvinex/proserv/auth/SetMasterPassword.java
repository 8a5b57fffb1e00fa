/*
 * Sets the password that MasterPasswordLoginModule checks. main takes the password from -p or
 * --password, or else from two prompts that must match. The constructor then hashes it with a
 * fresh random salt and writes the result to /etc/MasterPassword.properties under the password
 * key. Any other entries already in that file are kept.
 */
package com.jalvinex.proserv.auth;

import com.jalvinex.sf.common.SfSystemException;
import com.jalvinex.sf.common.util.PasswordUtil;

import java.io.BufferedReader;
import java.io.Console;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Properties;

public class SetMasterPassword {

    public SetMasterPassword(String pass) throws IOException {
        Properties properties = new Properties();
        char passChars[] = new char[pass.length()];
        String cryptedPassword;
        pass.getChars (0, pass.length(), passChars, 0);
        cryptedPassword = generatePasswordMd5String(passChars);
        // A missing file is not an error: the properties stay empty and the write below creates
        // the file. Other read errors propagate as IOException.
        try (FileInputStream in = new FileInputStream("/etc/MasterPassword.properties")) {
            properties.load(in);
        } catch(FileNotFoundException fnfe) {
        }
        
        // Replaces only the password entry, so other keys loaded above are written back unchanged.
        properties.setProperty("password", cryptedPassword);
        try (FileOutputStream out = new FileOutputStream("/etc/MasterPassword.properties")) {
            properties.store(out, "MasterPasswordLoginModule Properties");
        }
    }

    public static void main(String args[]) throws IOException {
        String password = "", passwd2 = "";
        Console console = System.console();
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

        // check password was passed in command line
        if((args.length > 1) &&
                (("-p".compareTo(args[0]) == 0) ||
                 ("--password".compareTo(args[0]) == 0))) {
            password = args[1];
        } else {
            // prompt for password
            System.out.print("New password: ");
            if(console != null) { // interactive console: read without echo
                char passArray[];
                passArray = console.readPassword();
                password = new String(passArray);
            } else { // no console, so input must have been piped
                password = reader.readLine();
            }

            System.out.print("Confirm password: ");
            if(console != null) { // interactive console: read without echo
                char passArray[];
                passArray = console.readPassword();
                passwd2 = new String(passArray);
            } else { // no console, so input must have been piped
                passwd2 = reader.readLine();
            }

            // if passwords do not match, or input ended before both were read, exit
            if(passwd2 == null || password.compareTo(passwd2) != 0) {
                System.out.println ("Passwords do not match.");
                // Exits with a nonzero status before anything is written, so the stored password
                // is left unchanged.
                System.exit(-1);
            }
        }

        // create properties file and write encrypted password
        new SetMasterPassword(password);
    }

    private static String generatePasswordMd5String(char[] plainPassword) {
        // A new salt on each call means setting the same password twice stores different strings;
        // login recovers the salt from the stored value.
        byte[] salt = generateMd5Salt();
        try {
            return PasswordUtil.md5Crypt(plainPassword,salt);
        }
        catch (NoSuchAlgorithmException e) {
            throw new SfSystemException (e);
        }
    }

    private static byte[] generateMd5Salt() {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[8];
        // nextInt(64) yields 0 to 63, each a valid index into the 64-character alphabet. Every
        // salt byte is therefore one of those ASCII characters.
        for (int i = 0; i < salt.length; i++) {
            salt[i] = (byte) encode (random.nextInt (64));
        }
        return salt;
    }

    private static char encode(int value) {
        // Index 0 maps to '.', 2 to '0' and 12 to 'A'.
        final String alphabet = "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        return alphabet.charAt (value);
    }
}
