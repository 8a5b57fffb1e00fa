/*
 * Reads a new master password from the command line, the console or standard input, hashes it with
 * SHA-512 crypt and a fresh random salt, and stores the result under the "password" key of
 * /etc/MasterPassword.properties. main gathers and confirms the password, and the constructor
 * hashes it and rewrites the file. The salt helpers draw each salt character from a 64-character
 * alphabet through encode, so every salt is printable text.
 */
package com.jalvinex.proserv.auth;

import com.collabnet.ctf.base.SfSystemException;

import java.io.BufferedReader;
import java.io.Console;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Properties;

public class SetMasterPassword {

    public SetMasterPassword(String newPass) throws IOException {
        char[] password = new char[newPass.length()];
        newPass.getChars(0, newPass.length(), password, 0);
        String passwordSha512String = generatePasswordSha512String(password);

        Properties myConfig = new Properties();
        // Loading the existing file first keeps any other keys it holds when the file is
        // rewritten; a missing file just leaves the properties empty.
        try (FileInputStream inStream = new FileInputStream("/etc/MasterPassword.properties")) {
            myConfig.load(inStream);
        }
        catch (FileNotFoundException fileNotFound) {
            //ignore
        }
        myConfig.setProperty("password", passwordSha512String);
        // The whole file is rewritten with every loaded key plus the new hash, and write errors
        // propagate as IOException.
        try (FileOutputStream outStream = new FileOutputStream("/etc/MasterPassword.properties")) {
            myConfig.store(outStream, "MasterPasswordLoginModule Properties");
        }
    }

    public static void main(String[] args) throws IOException {

        String newPass = "";
        String confirm = "";

        Console console = System.console();

        BufferedReader bufferReader=new BufferedReader(new InputStreamReader(System.in));

        // The password is taken from the arguments only when a value follows "-p" or "--password";
        // that path skips the confirmation prompt, and a lone "-p" falls through to the prompts.
        if (args.length > 1 && ("-p".compareTo(args[0]) == 0 || "--password".compareTo(args[0]) == 0)) {
            newPass = args[1];
        }
        else {
            System.out.print("New password: ");
            // System.console() is null without an interactive terminal, for example with piped
            // input, and then lines are read from standard input with echo.
            if(console!=null) {
                char passwd[] = console.readPassword();
                newPass = new String(passwd);
            } else {
                newPass = bufferReader.readLine();
            }

            System.out.print("Confirm password: ");
            if(console!=null) {
                char confirm_chars[] = console.readPassword();
                confirm = new String(confirm_chars);
            } else {
                confirm = bufferReader.readLine();
            }

            // On mismatch, or when standard input ends before the confirmation, the process exits
            // before the file is touched.
            if (confirm == null || newPass.compareTo(confirm) != 0) {
                System.out.println("Passwords do not match.");
                System.exit(-1);
            }
        }
        new SetMasterPassword(newPass);
    }

    /**
     * Hashes the given password with SHA-512 crypt and a random salt.
     *
     * @param passwd password in cleartext
     * @return the SHA-512 crypt string of the password
     */
    private static String generatePasswordSha512String(char[] passwd) {
        // The 16 salt characters and the cleartext go to PasswordUtil.sha512Crypt; its checked
        // exceptions are rethrown unchecked as SfSystemException.
        byte[] salt = generateSha512Salt();
        String cryptString;
        try {
            cryptString = PasswordUtil.sha512Crypt(passwd, salt);
        }
        catch (NoSuchAlgorithmException ne) {
            throw new SfSystemException(ne);
        }
        catch (UnsupportedEncodingException uee) {
            throw new SfSystemException(uee);
        }
        return cryptString;
    }

    /**
     * Each of the 16 bytes is a random index 0–63 mapped through encode, so the salt is 16
     * characters from the crypt alphabet.
     */
    private static byte[] generateSha512Salt() {
        SecureRandom rand = new SecureRandom();
        byte[] saltBuff = new byte[16];
        for (int i = 0; i < saltBuff.length; i++) {
            saltBuff[i] = (byte) encode(rand.nextInt(64));
        }
        return saltBuff;
    }


    private static String generatePasswordSha256String(char[] passwd) {
        byte[] salt = generateSha256Salt();
        String cryptString;
        try {
            cryptString = PasswordUtil.sha256Crypt(passwd, salt);
        }
        catch (NoSuchAlgorithmException ne) {
            throw new SfSystemException(ne);
        }
        catch (UnsupportedEncodingException uee) {
            throw new SfSystemException(uee);
        }
        return cryptString;
    }

    private static byte[] generateSha256Salt() {
        SecureRandom rand = new SecureRandom();
        byte[] saltBuff = new byte[16];
        for (int i = 0; i < saltBuff.length; i++) {
            saltBuff[i] = (byte) encode(rand.nextInt(64));
        }
        return saltBuff;
    }

    /**
     * Same scheme as the SHA salts but 8 characters long.
     */
    private static byte[] generateMd5Salt() {
        SecureRandom rand = new SecureRandom();
        byte[] saltBuff = new byte[8];
        for (int i = 0; i < saltBuff.length; i++) {
            saltBuff[i] = (byte) encode(rand.nextInt(64));
        }
        return saltBuff;
    }

    /**
     * b must be 0–63, or charAt throws; for example 0 gives '.' and 2 gives '0'.
     */
    private static char encode(int b) {
        return "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".charAt(b);
    }
}
