/*
 * Reads the "app.version" entry from a version.properties resource on the context class loader
 * once, at construction, and exposes it through getVersion(). A missing resource, a missing key or
 * a read error is logged or ignored, and the version stays "0.0.0".
 */
package com.dorlera.browserlock.win.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WinBrowserLockVersionConfig {

    public WinBrowserLockVersionConfig() {
        String filename = "version.properties";

        // try-with-resources closes the stream on every path, including the early return when the
        // resource is absent.
        try ( InputStream input = Thread.currentThread().getContextClassLoader().getResourceAsStream(filename)) {
            if (input == null) {
                LOG.error("Unable to find " + filename);
                return;
            }
            Properties prop = new Properties();
            prop.load(input);
            String s = prop.getProperty("app.version");
            // Keeps the "0.0.0" default when the key is absent, instead of storing null.
            version = s == null ? version : s;
        } catch (IOException ex) {
            LOG.error("Unable to load " + filename);
        }
    }

    public String getVersion() {
        return version;
    }

    private String version = "0.0.0";

    private static final Logger LOG = LoggerFactory.getLogger(WinBrowserLockVersionConfig.class);

}
