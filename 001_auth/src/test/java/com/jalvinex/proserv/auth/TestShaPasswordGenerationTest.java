/*
 * Checks that getSecurePassword gives the same result for one salt and a different one when a
 * single letter of the password changes case.
 */
package com.jalvinex.proserv.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TestShaPasswordGenerationTest {

    @Test
    void oneSaltGivesEqualHashesOnlyForEqualPasswords() {
        byte[] salt = new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

        String hash = TestShaPasswordGeneration.getSecurePassword("secret", salt);

        // 64 lowercase hex digits, that is a 32-byte digest written out in hex.
        assertTrue(hash.matches("[0-9a-f]{64}"));
        assertEquals(hash, TestShaPasswordGeneration.getSecurePassword("secret", salt));
        assertNotEquals(hash, TestShaPasswordGeneration.getSecurePassword("secreT", salt));
    }
}
