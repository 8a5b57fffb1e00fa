/*
 * Tests the master-password login end to end. Each test puts /etc/MasterPassword.properties in a
 * known state, then logs in through a LoginContext whose handler answers the name and password
 * callbacks, and checks for success or for the exact LoginException message. Stored crypt strings
 * come from the openssl command, so the module is checked against an outside SHA-512 crypt and not
 * against its own output. A run needs write access to /etc and openssl on the PATH.
 */
package com.jalvinex.proserv.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Runs the login module under a JAAS LoginContext, as a container does, against the real
 * /etc/MasterPassword.properties, whose earlier content is put back after each test.
 */
class MasterPasswordLoginModuleTest {

    private static final Path FILE = Path.of("/etc/MasterPassword.properties");

    /**
     * Content of the file before the test, or null when there was none; in that case restoreFile
     * deletes the file so no test leaves one behind.
     */
    private byte[] mSaved;

    @BeforeEach
    void saveFile() throws IOException {
        mSaved = Files.exists(FILE) ? Files.readAllBytes(FILE) : null;
    }

    @AfterEach
    void restoreFile() throws IOException {
        if (mSaved == null) {
            Files.deleteIfExists(FILE);
        } else {
            Files.write(FILE, mSaved);
        }
    }

    @Test
    void loginAcceptsOnlyTheStoredPassword() throws Exception {
        // A SHA-512 crypt ("-6") with a 16-character salt, the longest salt the stored form
        // allows.
        Files.writeString(FILE, "password=" + openssl("-6", "Ab.3/xyzAb.3/xyz", "s3cret pass") + "\n");

        login("s3cret pass");
        // Dropping only the last character must fail, so a prefix of the password is not accepted.
        assertThrows(LoginException.class, () -> login("s3cret pas"));
    }

    @Test
    void setMasterPasswordWritesSha512CryptAndKeepsOtherKeys() throws Exception {
        Files.writeString(FILE, "other=kept\n");

        new SetMasterPassword("n3w pass");

        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(FILE)) {
            props.load(reader);
        }
        assertEquals("kept", props.getProperty("other"));
        // Demands exactly 16 salt characters, stricter than the 1 to 16 that SHA512_CRYPT in
        // PasswordUtil allows, followed by 86 hash characters.
        assertTrue(props.getProperty("password").matches("\\$6\\$[./0-9A-Za-z]{16}\\$[./0-9A-Za-z]{86}"));
        login("n3w pass");
    }

    @Test
    void loginRefusesMissingOrInvalidStoredPasswordAndMissingHandler() throws Exception {
        Files.deleteIfExists(FILE);
        assertLoginFails("Cannot read /etc/MasterPassword.properties", () -> login("x"));

        Files.writeString(FILE, "other=kept\n");
        assertLoginFails("Invalid password in /etc/MasterPassword.properties", () -> login("x"));

        // An MD5 crypt ("-1") of the right password still counts as invalid, so only the SHA-512
        // form is taken.
        Files.writeString(FILE, "password=" + openssl("-1", "saltsalt", "x") + "\n");
        assertLoginFails("Invalid password in /etc/MasterPassword.properties", () -> login("x"));

        assertLoginFails("Callback handler cannot be null.", () -> login((CallbackHandler) null));
    }

    private static void assertLoginFails(String message, Executable login) {
        assertEquals(message, assertThrows(LoginException.class, login).getMessage());
    }

    private static void login(String password) throws LoginException {
        // Assumes the module asks for the name first and the password second; any other order or
        // callback type makes these casts throw.
        login(callbacks -> {
            ((NameCallback) callbacks[0]).setName("admin");
            ((PasswordCallback) callbacks[1]).setPassword(password.toCharArray());
        });
    }

    private static void login(CallbackHandler handler) throws LoginException {
        // The entry comes from examples/jaas.config, which surefire names as the JAAS configuration.
        new LoginContext("MasterPassword", new Subject(), handler, null).login();
    }

    /** The crypt string that "openssl passwd" makes of the password under the salt. */
    private static String openssl(String algorithm, String salt, String password) throws Exception {
        Process process = new ProcessBuilder("openssl", "passwd", algorithm, "-salt", salt, password).start();
        // Output is read before waitFor so a full pipe cannot stall the process; trim drops the
        // trailing newline.
        String crypt = new String(process.getInputStream().readAllBytes()).trim();
        // A nonzero exit fails the test before a bad string can reach the file.
        assertEquals(0, process.waitFor());
        return crypt;
    }
}
