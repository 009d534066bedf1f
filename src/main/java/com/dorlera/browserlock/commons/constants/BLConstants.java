package com.dorlera.browserlock.commons.constants;

/**
 * General BrowserLock constants
 *
 */
public final class BLConstants {

  /**
   * None
   */
  public static final String NONE = "None";

  /**
   * Zero
   */
  public static final String ZERO = "0";

  /**
   * Null
   */
  public static final String NULL = "null";

  /**
   * Parallels
   */
  public static final String PARALLELS = "Parallels";

  /**
   * PVR_APP_NAME
   */
  public static final String PVR_APP_NAME = "PVUERendering";

  /**
   * META_FACEBOOK
   */
  public static final String META_FACEBOOK = "FACEBOOK";

  /**
   * WINDOWS_MAGNIFIER
   */
  public static final String WINDOWS_MAGNIFIER = "magnify.exe";

  /**
   * DRAGON
   */
  public static final String DRAGON = "dragonbar";

  /**
   * VIRTUAL
   */
  public static final String VIRTUAL = "Virtual";

  /**
   * VMWARE
   */
  public static final String VMWARE = "VMware";

  /**
   * CTC_MODE
   */
  public static final String CTC_MODE = "CTC";

  /**
   * AP_MODE
   */
  public static final String AP_MODE = "AP";

  /**
   * QEMU
   */
  public static final String QEMU = "QEMU";

  /**
   * OP_MODE
   */
  public static final String OP_MODE = "OP";
}
