package com.dorlera.browserlock.commons.wrapper;

import com.dorlera.browserlock.commons.config.BrowserLockConfig;

/**
 * This class holds the config in such a way that all the configured variables
 * can be accessed by any class hereafter during application's runtime.
 */
public class BrowserLockBaseWrapper {
    private static BrowserLockConfig browserLockConfig;

    /**
     * To prevent instantiation of the class.
     */
    private BrowserLockBaseWrapper() {

        //Not Permitted
    }

    /**
     * Writes the shared static field, so each new instance replaces the config every caller of
     * getBrowserLockConfig sees.
     */
    public BrowserLockBaseWrapper(BrowserLockConfig browserLockConfig) {
        this.browserLockConfig = browserLockConfig;
    }

    /**
     * Returns null until an instance has been built with a config.
     */
    public static BrowserLockConfig getBrowserLockConfig() {
        return browserLockConfig;
    }
}
