package com.jalvinex.proserv.auth;

import com.jalvinex.sf.common.util.PasswordUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Small class to change the currently set Servlet Container master password. This password is stored in the
 * /etc/MasterPassword.properties file. It is straight-forward to update this file with a text editor, however
 * it contains an MD5 encrypted value and there is no simple way to generate the text password from the
 * encrypted value. This class ensures that the encryption is done properly, allowing the user to just
 * type in a simple password.
 * 
 */
public class SetMasterPassword {
    public SetMasterPassword(String password) throws java.io.IOException {
        char[] passwd = new char[password.length()];
        password.getChars(0, password.length(), passwd, 0);
        String encryptedPassword = PasswordUtil.generatePasswordMd5String(passwd);
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream("/etc/MasterPassword.properties")) {
            props.load(in);
        } catch(FileNotFoundException e) {
            // just create a new empty file
        }
        props.setProperty("password",encryptedPassword);
        try (FileOutputStream out = new FileOutputStream("/etc/MasterPassword.properties")) {
            props.store(out,"MasterPasswordLoginModule Properties");
        }
    }
    public static void main(String[] args) throws java.io.IOException {
        String password = "";
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        if (args.length > 1 && ("-p".compareTo(args[0]) == 0 || "--password".compareTo(args[0]) == 0)) {
            password = args[1];
        } else {
            System.out.print("New password: ");
            password = in.readLine();
            System.out.print("Confirm password: ");
            String confirmPassword = in.readLine();
            if (confirmPassword == null || password.compareTo(confirmPassword) != 0) {
                System.out.println("Passwords do not match.");
                System.exit(-1);
            }
        }
        new SetMasterPassword(password);
    }
}
