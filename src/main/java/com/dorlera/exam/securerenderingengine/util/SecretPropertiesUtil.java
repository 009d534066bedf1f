/*
 * Reads single values from a secret.properties classpath resource, loading the file again on every
 * call; the license key is one such lookup.
 */
package com.dorlera.exam.securerenderingengine.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SecretPropertiesUtil {

    private static final Logger LOG = LoggerFactory.getLogger(SecretPropertiesUtil.class);
    private SecretPropertiesUtil() {
    }

    public static String getLicenseKey() {
        return getProperty("license.key");
    }

    /**
     * Returns null when the file is missing, cannot be read, or has no such entry.
     */
    public static String getProperty(String name) {
        Properties props = new Properties();
        // Holds whichever property was requested, not only the license key.
        String licenseKey = null;
        // The thread's context class loader is preferred; the system class loader is used when
        // none is set.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        InputStream resource = null;
        if (classLoader != null) {
            resource = classLoader.getResourceAsStream("secret.properties");
        } else {
            resource = ClassLoader.getSystemResourceAsStream("secret.properties");
        }
        // try-with-resources closes the stream even when load throws, and accepts a null resource
        // without error.
        try (InputStream input = resource) {
            if (input != null) {
                props.load(input);
                licenseKey = props.getProperty(name);
            } else {
                LOG.warn("Properties file 'secret.properties' not found in classpath");
            }
        } catch (IOException e) {
            // The failure is logged and swallowed, so callers get null just as for a missing file
            // or entry.
            LOG.error("Error while fetching secret key from properties file 'secret.properties'", e);
        }
        return licenseKey;
    }
}
