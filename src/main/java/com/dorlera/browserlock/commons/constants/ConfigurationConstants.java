package com.dorlera.browserlock.commons.constants;

import com.dorlera.browserlock.commons.enums.ShutdownCode;

/**
 * Constants for getting information from local config
 *
 */
public final class ConfigurationConstants {

  /**
   * VM Detection Enabled
   */
  public static final String ENABLE_VM = "enableVMDetect";

  /**
   * Public Key Pinning
   */
  public static final String ENABLE_PKP_SDS = "enablePublicKeyPinningSDS";

  /**
   * Public Key Pinning
   */
  public static final String ENABLE_PKP_DRIVER = "enablePublicKeyPinningDriver";

  /**
   * Full Host Url
   */
  public static final String FULL_HOST_URLS = "fullHostUrl";

  /**
   * Screen Capture
   */
  public static final String ENABLE_SCREEN_CAPTURE = "blockScreenCapture";

  /**
   * Screen Capture Clients
   */
  public static final String ENABLE_SCREEN_CAPTURE_CLIENTS = "enableScreenCaptureClients";

  /**
   * Stopping On Onvue Hash Mismatch Enabled
   */
  public static final String ONVUE_HASH_MISMATCH = "enableStoppingOnOnvueHashMismatch";

  /**
   * Stopping On Onvue Process Name Mismatch Enabled
   */
  public static final String ONVUE_PROCESS_NAME_MISMATCH = "enableStoppingOnOnvueProcessNameMismatch";

  /**
   * Stopping On Onvue Session Invalid Enabled
   */
  public static final String ONVUE_SESSION_INVALID = "enableStoppingOnOnvueSessionInvalid";

  /**
   * Stopping On Machine Guid Mismatch Enabled
   */
  public static final String MACHINE_GUID_MISMATCH = "enableStoppingOnMachineGuidMismatch";

  /**
   * Stopping On Machine uuid  Mismatch Enabled
   */
  public static final String ENABLE_MACHINE_UUID_MISMATCH = "enableMachineUUIDMismatch";

  /**
   * Stopping On driver token validation Enabled
   */
  public static final String DRIVER_TOKEN_VALIDATION = "enableStoppingOnDriverTokenValidation";

  /**
   * Set Of Previous Public Keys And Domains
   */
  public static final String PREVIOUS_PUBLIC_KEYS_AND_DOMAINS = "previousPublicKeysAndDomains";

  /**
   * Set Of Current Public Keys And Domains
   */
  public static final String CURRENT_PUBLIC_KEYS_AND_DOMAINS = "currentPublicKeysAndDomains";

  /**
   * SDS Current Public Key
   */
  public static final String SDS_CURRENT_PUBLIC_KEY = "sdsCurrentPublicKey";

  /**
   * SDS Previous Public Key
   */
  public static final String SDS_PREVIOUS_PUBLIC_KEY = "sdsPreviousPublicKey";

  /**
   * Multiple Monitor Detection
   */
  public static final String ENABLE_MULTIPLE_MONITOR = "enableMultipleMonitorDetection";


  /**
   * Exclude Process Name
   */
  public static final String EXCLUDE_PROCESS_NAME = "excludeProcessNames";

  /**
   * Stopping On Process Hash Violation Enabled
   */
  public static final String STOP_BL_PROCESS_HASH_VIOLATION = "enableStoppingOnProcessHashViolation";

  /**
   * Stopping On onvue shutdown file changes Enabled
   */
  public static final String STOP_BL_SHUTDOWN_FILE_CHANGED = "enableStoppingOnShutdownFileChanged";

  /**
   * Enable USB Detection
   */
  public static final String ENABLE_USB_DETECTION = "enableUsbDetection";

  /**
   * Enable Screen Sharing Detection
   */
  public static final String ENABLE_SCREEN_SHARING_DETECTION_MAC = "enableScreenSharingDetectionMac";

  /**
   * Enable VPN Detection
   */
  public static final String ENABLE_VPN_DETECTION = "enableVpnDetection";
  /**
   * Enable Native Zoom
   */
  public static final String ENABLE_ALLOW_NATIVE_ZOOM = "enableAllowNativeZoom";

  /**
   * Logging Service Url
   */
  public static final String LOGGING_SERVICE_URL = "loggingServiceUrl";

  /**
   * Virtual machine allowed
   */
  public static final String VM_ALLOWED = "virtualMachineAllowed";

  /**
   * Multiple Monitor Allowed
   */
  public static final String MULTIPLE_MONITORS_ALLOWED = "multiMonitorsAllowed";

  /**
   * VPN Allowed
   */
  public static final String VPN_ALLOWED = "vpnAllowed";
  /**
   * Native Zoom Allowed
   */
  public static final String ALLOW_NATIVE_ZOOM = "allowNativeZoom";

  /**
   * Validate Cert Expiry Days
   */
  public static final String VALIDATE_CERT_EXPIRY_DAYS = "validateCertExpiryDays";

  /**
   * URL for skipping for public key pinning
   */
  public static final String[] URL_SKIP_FOR_PUBLIC_KEY_PINNING = new String[]{"/config", "/loggingServiceUrl"};

  /**
   * Kept as a string of days, unlike CONFIG_EXPIRY_DURATION, so callers parse it before use.
   */
  public static final String CERTIFICATE_VALIDATION_DAYS = "270";

  /**
   * From here on these are key names read from the local or delivered configuration, except where
   * a comment says it is a value.
   */
  public static final String USER_MISMATCH = "enableStoppingOnUserMismatch";
  public static final String ENABLE_ANONYMOUS_VPN_LOGGING = "enableAnonymousVpnLogging";
  public static final String ENABLE_ANONYMOUS_VPN_DETECTION = "enableAnonymousVpnDetection";
  public static final String ANONYMOUS_IP_DETECTION = "anonymousIPDetection";
  public static final String CONFIG_FILE_NAME = "config";
  public static final String MIN_VERSION_FILE_NAME = "minVersion";
  public static final String DELIVERY_CONFIG_FILE_NAME = "deliveryConfig";
  /**
   * Unlike the other entries this is a value, not a config key name. Its unit is not stated here.
   */
  public static final Integer CONFIG_EXPIRY_DURATION = 30;
  /**
   * Holds only the numeric value of ShutdownCode.SUCCESS. Callers check exit codes against this
   * array.
   */
  public static final Integer[] DELETE_CONFIG_EXIT_CODES = {
    ShutdownCode.SUCCESS.getNumVal()
  };
  public static final String ENABLE_SAVE_SDS_CONFIG_DATA_IN_LOCAL = "enableSaveSdsConfigDataInLocal";
  public static final String ENABLE_PERIPHERALS_LOGGING = "enablePeripheralsLogging";
  public static final String ENABLE_RDP_DETECTION = "enableRdpDetection";
  public static final String ENABLE_PROCESS_COUNT_CHECK = "enableProcessCountCheck";
  public static final String SCREEN_SHARING_DETECTION_INTERVAL_SEC = "screenSharingDetectionIntervalSec";
  /**
   * Default for SCREEN_SHARING_DETECTION_INTERVAL_SEC, stored as a string, meaning 30 seconds.
   */
  public static final String DEFAULT_SCREEN_SHARING_DETECTION_INTERVAL_SEC = "30";
  public static final String ENABLE_DYNAMIC_PORTS_LOGGING = "enableDynamicPortsLogging";

  /**
   * Constants holder, not meant to be instantiated.
   */
  private ConfigurationConstants() {
  }
}
