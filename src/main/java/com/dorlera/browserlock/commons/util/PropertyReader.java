/*
 * Supplies a key value from one of two classpath sources: a resource named enclog, decrypted with
 * the shared AES instance, or else the secretKey entry of credentials.properties.
 */
package com.dorlera.browserlock.commons.util;

import com.dorlera.browserlock.commons.crypto.AES;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PropertyReader {

    private static final Logger LOG = LoggerFactory.getLogger(PropertyReader.class);

    private static final String FILE_NAME = "credentials.properties";

    private static final String SECRET_KEY = "secretKey";

    private PropertyReader() {
    }

    /**
     * If decryption fails, the error is logged and the properties file is used instead; the result
     * is null when that file lacks the entry.
     */
    public static String getSecretKey() {
        if(encryptedKeyExists()) {
            try {
                return AES.getInstance().decryptResource("enclog");
            } catch (IOException | GeneralSecurityException e) {
                LOG.error("Unable to decrypt the secretKey", e);
            }
        }
        Properties prop = loadPropertyFile();
        return prop.getProperty(SECRET_KEY);
    }


    /**
     * Read failures, including a missing file, leave the Properties empty rather than propagating.
     */
    public static Properties loadPropertyFile() {
        Properties prop = new Properties();
        try (InputStream is = ClassLoader.getSystemClassLoader().getResourceAsStream(FILE_NAME)) {
            prop.load(is);
        } catch (Exception e) {
            LOG.error("Unable to read the credentials.properties file", e);
        }
        return prop;
    }

    private static boolean encryptedKeyExists() {
        return ClassLoader.getSystemClassLoader().getResource("enclog") != null;
    }
}
