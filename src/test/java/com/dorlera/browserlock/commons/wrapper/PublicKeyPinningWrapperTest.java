package com.dorlera.browserlock.commons.wrapper;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dorlera.testsupport.RecordingServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The key pinning of the SDS and exam URLs (a failed check ends the run with 16): a check that cannot be made is no
 * key match. The HTTPS server on 127.0.0.1 has a certificate for localhost, trusted as the default trust store.
 */
class PublicKeyPinningWrapperTest {

    private static final Path SERVER_KEYS;

    static {
        // The trust store properties are set before any TLS connection in this JVM, so the
        // localhost certificate is trusted by default.
        try {
            SERVER_KEYS = RecordingServer.selfSignedKeyStore("localhost");
            System.setProperty("javax.net.ssl.trustStore", SERVER_KEYS.toString());
            // The password must match the one the key stores are read with below.
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Test
    void noAnswerOrNoCertificateIsNoKeyMatch() throws Exception {
        // The connection to this URL is refused before any certificate is sent.
        String down = RecordingServer.refusingUrl().replace("http:", "https:") + "/SecureDeliveryService/pal";
        PublicKeyPinningWrapper wrapper = new PublicKeyPinningWrapper("localhost:a1", "localhost:b2", true, "c3", "d4", "270", "");

        assertFalse(wrapper.verifySDSPublicKeys(down), "the SDS does not answer");
        assertFalse(wrapper.verifyDriverPublicKeys(down), "the exam host does not answer");
        // An empty map holds no saved certificate, so there is nothing to match against.
        assertFalse(wrapper.checkIfKeyAndDomainMatch(Map.of(), down, "Driver "), "no certificate was saved");
        assertFalse(wrapper.compareIfSDSPublicKeysMatch(Map.of(), down), "no certificate was saved");
    }

    @Test
    void onlyTheCertificateTheServerPresentsIsChecked(@TempDir Path dir) throws Exception {
        // The pinned key is that of a certificate an earlier run left in the folder; the server presents another.
        KeyStore earlierKeys = KeyStore.getInstance("PKCS12");
        // A second self-signed store gives a different key for the same host name.
        try (InputStream in = Files.newInputStream(RecordingServer.selfSignedKeyStore("localhost"))) {
            earlierKeys.load(in, "changeit".toCharArray());
        }
        X509Certificate earlier = (X509Certificate) earlierKeys.getCertificate("server");
        // The pin is the host, a colon, and the Base64 of the encoded public key.
        String pinned = "localhost:" + Base64.getEncoder().encodeToString(earlier.getPublicKey().getEncoded());
        // certificatePath is static, so the value set here stays for every later test in this JVM.
        Field folder = PublicKeyPinningWrapper.class.getDeclaredField("certificatePath");
        folder.setAccessible(true);
        folder.set(null, dir + "/Cert/");
        PublicKeyPinningWrapper wrapper = new PublicKeyPinningWrapper(pinned, pinned, false, "", "", "270", "");

        // The check runs first without a folder and then with the earlier certificate saved as
        // Cert0.cer. It must fail both times because the server's key is not the pinned one.
        for (boolean leftOver : new boolean[] {false, true}) {
            if (leftOver) {
                Files.createDirectories(dir.resolve("Cert"));
                Files.write(dir.resolve("Cert/Cert0.cer"), earlier.getEncoded());
            }
            // A server for each check: the check's connection, which sends no request, holds the server's only thread.
            try (RecordingServer server = RecordingServer.https(SERVER_KEYS)) {
                assertFalse(wrapper.verifyDriverPublicKeys("https://localhost:" + server.port() + "/launch"),
                        leftOver ? "the earlier run's certificate is not the server's" : "no certificate folder");
            }
        }
    }
}
