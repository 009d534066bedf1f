package com.dorlera.exam.securerenderingengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorlera.exam.securerenderingengine.engine.SecureRenderingEngineImpl;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class ClientTokenTest {

    /**
     * Token layout: a 12-byte GCM nonce, then the ciphertext with its 128-bit tag. The key comes
     * from secret.properties under token.key.<DRIVER>.
     */
    private static String decrypt(String token, String driver) throws Exception {
        Properties secrets = new Properties();
        try (InputStream in = ClientTokenTest.class.getClassLoader().getResourceAsStream("secret.properties")) {
            secrets.load(in);
        }
        byte[] key = Base64.getDecoder().decode(secrets.getProperty("token.key." + driver));
        byte[] data = Base64.getDecoder().decode(token);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, 12));
        return new String(cipher.doFinal(Arrays.copyOfRange(data, 12, data.length)), StandardCharsets.UTF_8);
    }

    @Test
    void tokenForDriverDecryptsToTheChallengeUnderThatDriversKeyOnly() throws Exception {
        // The secure-app flag is static, so each test sets it itself.
        SecureRenderingEngineImpl.setIsSecureApp(true);
        Client client = new Client(null);

        // The driver name is given in lower case here; the checks below show it is taken as ITS.
        String token = client.createTokenForDriver("its", "challenge-42");

        assertEquals("challenge-42", decrypt(token, "ITS"));
        assertEquals(DriverType.ITS, SecureRenderingEngineImpl.getDriverType());
        // Two tokens for the same challenge under the same key differ, so each token carries its
        // own nonce.
        assertNotEquals(token, client.createTokenForDriver("ITS", "challenge-42"));
        // Another driver's key fails the GCM tag check instead of yielding different text.
        assertThrows(AEADBadTagException.class, () -> decrypt(token, "PDRI"));
    }

    @Test
    void noTokenWhenTheAppIsNotSecure() {
        SecureRenderingEngineImpl.setIsSecureApp(false);

        // With the app not secure, no token is made for any driver.
        assertNull(new Client(null).createTokenForDriver("ABE", "challenge"));
    }
}
