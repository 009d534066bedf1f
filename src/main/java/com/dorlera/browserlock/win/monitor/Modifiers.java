/*
 * Package-wide held-key flags that the keyboard listeners set on press and clear on release.
 */
package com.dorlera.browserlock.win.monitor;

public class Modifiers {

    static boolean altKeyDown = false;

    static boolean shiftKeyDown = false;

    static boolean ctrlKeyDown = false;

    static boolean capsKeyDown = false;

    static boolean metaKeyDown = false;
}
