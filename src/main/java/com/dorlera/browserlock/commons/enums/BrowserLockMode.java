/*
 * Lists the three operating modes of the browser lock.
 */
package com.dorlera.browserlock.commons.enums;

public enum BrowserLockMode {
    NORMAL,
    REPORTING_MODE,
    TERMINATION_MODE
}
