package com.dorlera.browserlock.commons.crypto;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class providing the AES-GCM algorithm for encrypting files and decrypting file and in-memory content.
 */
public final class AES {
    private static final Logger LOG = LoggerFactory.getLogger(AES.class);
    private static final int BUFFER_SIZE = 1024;
    private static final String ENCODING = "UTF-8";
    /**
     * 12 bytes is the IV length that GCM uses directly. Both encrypt methods write exactly this
     * many bytes first, and decryptStream reads the same count back.
     */
    private static final int GCM_IV_LENGTH = 12;
    /**
     * The tag length is in bits: 128 bits is 16 bytes, which are appended to the ciphertext and
     * checked on decryption.
     */
    private static final int GCM_TAG_LENGTH = 128;
    private static final String SECRET_PROPERTIES_FILE = "secretAes.properties";
    private static final String AES_KEY_PROPERTY = "aes.key";

    private final Key keySpec;

    private AES() {
        try {
            String key = loadKeyFromProperties();
            // The key string's UTF-8 bytes are used directly as the AES key, so it must encode to
            // 16, 24 or 32 bytes. For example, a 32-character ASCII key gives AES-256.
            keySpec = new SecretKeySpec(key.getBytes(ENCODING), "AES");
        } catch (Exception e) {
            // Throw a RuntimeException if initialization fails, as the object is unusable without a key.
            throw new RuntimeException("Error initializing AES key", e);
        }
    }

    /**
     * Loads the AES key from the secretAes.properties file in the classpath.
     *
     * @return The AES key as a String.
     * @throws IOException If the properties file or the key property is not found.
     */
    private static String loadKeyFromProperties() throws IOException {
        Properties props = new Properties();
        // The stream is closed by the try-with-resources below. The null check must come first,
        // because try-with-resources accepts a null resource without complaint.
        InputStream input = findResource(SECRET_PROPERTIES_FILE);
        if (input == null) {
            // Critical error: The properties file is missing.
            throw new IOException(
                    "Properties file '" + SECRET_PROPERTIES_FILE + "' not found in classpath. " +
                    "Ensure the generateSecrets Gradle task has run and the AES_KEY environment variable is set."
            );
        }

        // Use try-with-resources for guaranteed stream closing.
        try (InputStream in = input) {
            props.load(in);
        }

        String key = props.getProperty(AES_KEY_PROPERTY);
        // A key made only of whitespace is rejected. Otherwise surrounding whitespace is dropped
        // before use, so padding in the file does not change the key bytes.
        if (key == null || key.trim().isEmpty()) {
            throw new IOException("Property '" + AES_KEY_PROPERTY + "' not found or empty in " + SECRET_PROPERTIES_FILE);
        }

        LOG.debug("AES key loaded successfully from {}", SECRET_PROPERTIES_FILE);
        return key.trim();
    }

    /**
     * Robustly finds a resource file from the classpath using multiple class loaders.
     * This is useful in environments with complex class loading hierarchies.
     *
     * @param name The name of the resource, e.g., "secretAes.properties".
     * @return An InputStream for the resource, or null if not found.
     */
    private static InputStream findResource(String name) {
        InputStream in = null;

        // 1. Try the thread's context class loader first.
        ClassLoader tcl = Thread.currentThread().getContextClassLoader();
        // Code running outside an application class loader can have a null context loader. In that
        // case this step is skipped rather than failing.
        if (tcl != null) {
            in = tcl.getResourceAsStream(name);
        }

        // 2. If not found, try the class loader of the current class.
        if (in == null) {
            in = AES.class.getClassLoader().getResourceAsStream(name);
        }

        // 3. If still not found, try the system class loader as a last resort.
        if (in == null) {
            in = ClassLoader.getSystemResourceAsStream(name);
        }

        return in;
    }

    /**
     * The first call triggers key loading. A missing or invalid key makes that initialisation
     * throw, which surfaces as an initialiser error on this and later calls.
     */
    public static AES getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * Holder class that lazily creates the single AES instance.
     */
    private static class SingletonHelper {
        private static final AES INSTANCE = new AES();
    }

    /**
     * Encrypts file content using the AES-GCM algorithm.
     *
     * @param resourcePath          Resource containing the plain text to be encrypted.
     * @param encryptedResourcePath Resource with the encrypted content.
     * @throws IOException              If an I/O error occurs.
     * @throws GeneralSecurityException If any cryptography error occurs.
     */
    public void encryptResource(String resourcePath, String encryptedResourcePath)
            throws IOException, GeneralSecurityException {
        // A fresh random IV is made for each file, because reusing an IV with the same key in GCM
        // is not allowed. Output layout is the 12-byte IV followed by the ciphertext and the
        // 16-byte tag.
        byte[] iv = generateIV();
        Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, iv);

        try (InputStream is = Files.newInputStream(Paths.get(resourcePath));
             OutputStream os = Files.newOutputStream(Paths.get(encryptedResourcePath));
             BufferedOutputStream bos = new BufferedOutputStream(os)) {

            // Write the IV to the beginning of the output stream.
            bos.write(iv);
            // The IV must be written raw before the cipher stream wraps the output. Closing the
            // cipher stream flushes the final block and the tag, and also closes the underlying
            // stream.
            try (CipherOutputStream cos = new CipherOutputStream(bos, cipher)) {
                IOUtils.copy(is, cos);
            }
        }
    }

    /**
     * Encrypts string content using the AES-GCM algorithm.
     *
     * @param content               Content to be encrypted.
     * @param encryptedResourcePath Resource with the encrypted content.
     * @throws IOException              If an I/O error occurs.
     * @throws GeneralSecurityException If any cryptography error occurs.
     */
    public void encryptContent(String content, String encryptedResourcePath)
            throws IOException, GeneralSecurityException {
        byte[] iv = generateIV();
        Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, iv);

        try (OutputStream os = Files.newOutputStream(Paths.get(encryptedResourcePath));
             BufferedOutputStream bos = new BufferedOutputStream(os)) {

            // The IV precedes the ciphertext in the same layout decryptStream expects.
            bos.write(iv);
            try (CipherOutputStream cos = new CipherOutputStream(bos, cipher)) {
                IOUtils.write(content, cos, ENCODING);
            }
        }
    }

    /**
     * Decrypts string content using the AES-GCM algorithm.
     *
     * @param resource Resource containing the encrypted content to be decrypted.
     * @return The decrypted content.
     * @throws IOException              If an I/O error occurs.
     * @throws GeneralSecurityException If a cryptography error occurs.
     */
    public String decryptResource(String resource)
            throws IOException, GeneralSecurityException {
        // Without a context loader the lookup below would fail, so the system loader is installed
        // on this thread. That change persists for the thread after the method returns.
        if (Thread.currentThread().getContextClassLoader() == null) {
            Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
        }

        // The resource is looked up on the classpath, not the file system, unlike the paths used
        // by the encrypt methods.
        try (InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource)) {
            return decryptStream(is);
        }
    }

    /**
     * Decrypts content from an InputStream using the AES-GCM algorithm.
     * The IV is expected to be read from the beginning of the stream.
     *
     * @param is The InputStream containing the [IV + encrypted data].
     * @return The decrypted content.
     * @throws IOException              If an I/O error occurs.
     * @throws GeneralSecurityException If a cryptography error occurs.
     */
    public String decryptStream(final InputStream is) throws IOException, GeneralSecurityException {
        final byte[] iv = new byte[GCM_IV_LENGTH];
        // A single read must return all 12 bytes. A shorter read, including one from a truncated
        // or empty stream, is reported as a missing IV.
        if (is.read(iv) != GCM_IV_LENGTH) {
            throw new IOException("Failed to read IV from input stream");
        }

        final Cipher cipher = getCipher(Cipher.DECRYPT_MODE, iv);

        // Reading data in a streaming fashion.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // GCM verifies the tag only when the stream reaches its end. Plaintext is collected in
        // memory and returned only after the whole input has been read.
        try (CipherInputStream cis = new CipherInputStream(is, cipher)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            while ((len = cis.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
        }
        return baos.toString(ENCODING);
    }

    /**
     * Initializes and returns a Cipher instance for the given mode and IV.
     *
     * @param mode The cipher mode (Encrypt or Decrypt).
     * @param iv   The initialization vector.
     * @return A configured Cipher instance.
     * @throws GeneralSecurityException If any cryptography error occurs.
     */
    private Cipher getCipher(int mode, byte[] iv) throws GeneralSecurityException {
        // A new Cipher is created on every call, so one shared instance is never re-initialised
        // across threads or modes.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        AlgorithmParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
        cipher.init(mode, keySpec, gcmSpec);
        return cipher;
    }

    /**
     * Generates a secure, random 12-byte Initialization Vector (IV).
     *
     * @return A byte array containing the new IV.
     */
    private byte[] generateIV() {
        byte[] iv = new byte[GCM_IV_LENGTH];
        // A new SecureRandom is created on every call.
        new SecureRandom().nextBytes(iv);
        return iv;
    }
}
