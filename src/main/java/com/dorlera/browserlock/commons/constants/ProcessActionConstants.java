/*
 * Non-instantiable holder of string constants: process states and actions, OS tags, app and PAL
 * script names, delivery modes, and key names for reported detections.
 */
package com.dorlera.browserlock.commons.constants;

/**
 * Constants for process action
 */
public final class ProcessActionConstants {

  /**
   * Allowed
   */
  public static final String PROCESS_ALLOWED = "allowed";

  /**
   * Prohibited
   */
  public static final String PROCESS_PROHIBITED = "prohibited";

  /** Paused */
  public static final String PROCESS_PAUSED = "paused";

  /** Category does not have action */
  public static final String PROCESS_NOCATEGORY = "nocategory";

  /** Allow action  */
  public static final String ACTION_ALLOW = "none";

  /** Paused  action */
  public static final String ACTION_PAUSE = "paused";

  /** Terminate action */
  public static final String ACTION_TERMINATE = "terminated";
  /** Failed  action */
  public static final String ACTION_FAILED = "failed";
  /**
   * Short lowercase OS tags, paired with the OSX/WIN app and PAL names below.
   */
  public static final String WIN_OS = "win";
  public static final String MAC_OS = "mac";
  public static final String APP_NAME_OSX = "BROWSERLOCKOSX";
  public static final String APP_NAME_WIN = "BROWSERLOCKWIN";
  /**
   * The plain and enc PAL names come in win/osx pairs; the plain ones end in .js and the enc ones
   * have no extension.
   */
  public static final String WIN_PAL = "pal-win.js";
  public static final String OSX_PAL = "pal-osx.js";
  public static final String ENC_WIN_PAL = "encpal-win";
  public static final String ENC_OSX_PAL = "encpal-osx";
  public static final String CLIENT = "client";
  /**
   * deliveryMode is the key, and the three values below are its lowercase options. BLConstants
   * holds uppercase OP, AP and CTC, so a plain equals between the two sets is false.
   */
  public static final String DELIVERY_MODE = "deliveryMode";
  public static final String OP_DELIVERY_MODE = "op";
  public static final String AP_DELIVERY_MODE = "ap";
  public static final String CTC_DELIVERY_MODE = "ctc";

  /**
   * Same literal as the fixed deliveryMethod in RegistrationProcessDetails.
   */
  public static final String DELIVERY_METHOD = "bl";
  /**
   * Key names from here to LESS_PROCESSES_DETECTED; a renamed value changes the key itself.
   */
  public static final String PROCESSES = "processes";
  public static final String EXITCODE = "exitCode";
  public static final String VM_DETECTED = "vmDetected";
  public static final String PROCESS_NAME = "processName";
  public static final String MM_DETECTED = "multipleMonitorDetected";
  public static final String INVALID_PUBLIC_KEY = "invalidPublicKey";
  public static final String USB_DETECTED = "usbDeviceDetected";
  public static final String VPN_DETECTED = "vpnDetected";
  public static final String SCREEN_SHARE_DETECTED = "screenShareDetected";
  public static final String RDP_DETECTED = "rdpDetected";
  public static final String LESS_PROCESSES_DETECTED = "lessProcessesDetected";
  public static final String PAL_CONFIG_FILE_NAME ="palConfig" ;

  /**
   * Private constructor, so the class is only used through its static fields.
   */
  private ProcessActionConstants() {
  }
}
