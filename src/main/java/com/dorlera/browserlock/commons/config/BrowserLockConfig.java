/*
 * Holds the runtime settings of the lock-down client as a mutable bean of flags, URLs, keys and
 * lists that other code fills through setters and reads through getters. Four flags are not stored
 * by setters but read from JVM system properties when an instance is built. On every call each of
 * them is checked by a validator and a strict boolean parse, and falls back to false. The logging
 * service URL is the one setter that filters its input, forcing any value outside a fixed list
 * onto the production default. A separate check accepts only https URLs whose host is, or is a
 * subdomain of, one of a fixed set of domains.
 */
package com.dorlera.browserlock.commons.config;

import com.dorlera.browserlock.commons.constants.ConfigurationConstants;
import com.dorlera.browserlock.commons.validator.AllowLicenseValidator;
import com.dorlera.browserlock.commons.validator.AllowParamsValidator;
import com.dorlera.browserlock.commons.validator.ProfileValidator;
import com.dorlera.browserlock.commons.validator.ShowScoreReportValidator;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract so that concrete configurations can override the non-final hooks such as isSecure and
 * isPvr. All state lives in plain instance fields with no synchronization apart from the single
 * volatile stopping flag.
 */
public abstract class BrowserLockConfig {

	/**
	 * Shared by the URL checks below to record every rejected or replaced URL with a SECURITY
	 * prefix.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(BrowserLockConfig.class);

	/**
	 * The production logging URL doubles as the fallback that sanitizeLoggingServiceUrl returns
	 * for any value not in VALID_LOGGING_SERVICE_URLS, so changing it changes both the whitelist
	 * entry and the default.
	 */
	public static final String BL_LOGGING_SERVICE_URL = "https://op-prd-1.logsvc.example/BLLoggingService";
	public static final String BL_SECURE_DELIVERY_SERVICE_URL = "https://securedelivery-hs-prd-1.delivery.example/SecureDeliveryService";
	public static final String BL_LOGGING_SERVICE_URL_CTT = "https://op-ctt-1.logsvc.example/BLLoggingService";
	public static final String BL_LOGGING_SERVICE_URL_ST0 = "https://op-st0-1.logsvc.example/BLLoggingService";
	public static final String BL_LOGGING_SERVICE_URL_ST1 = "https://op-st1-1.logsvc.example/BLLoggingService";
	public static final String BL_LOGGING_SERVICE_URL_ST2 = "https://op-st2-1.logsvc.example/BLLoggingService";
	public static final String BL_LOGGING_SERVICE_URL_DEV = "https://op-dev-1.logsvc.example/BLLoggingService";

	// Valid logging service URLs whitelist.
	// These are the ONLY allowed URLs for loggingServiceUrl.
	public static final List<String> VALID_LOGGING_SERVICE_URLS = Collections.unmodifiableList(Arrays.asList(
		BL_LOGGING_SERVICE_URL_CTT,
		BL_LOGGING_SERVICE_URL_ST0,
		BL_LOGGING_SERVICE_URL_ST1,
		BL_LOGGING_SERVICE_URL_ST2,
		BL_LOGGING_SERVICE_URL_DEV,
		BL_LOGGING_SERVICE_URL
	));

	/**
	 * These four are field initializers, so each instance reads the system properties once at
	 * construction; a property set or changed afterwards is not seen by that instance. A missing
	 * property leaves the field null, which the is-methods treat as false.
	 */
	private final String vmAllowParams = System.getProperty("app.allowParams");
	private final String vmAllowLicense = System.getProperty("app.allowLicense");
	private final String vmEnableShowScoreReport = System.getProperty("app.enableShowScoreReport");
	private final String vmIsDevProfile = System.getProperty("app.isDevProfile");

	/**
	 * Defaults for a new instance: delivery mode starts at its fixed string and most monitoring
	 * and detection switches start enabled until a setter turns them off.
	 */
	private String deliveryMode = "op";
	private boolean showLicenseView = true;
	private boolean enableProcessMonitor = true;
	private boolean enableInputMonitor = true;
	private boolean hiddenTaskBarOrDock = true;
	private boolean enableVmDetection = true;
	private boolean enableMultipleMonitorDetection = true;
	private boolean enableUsbDetection = true;
	private boolean enableVpnDetection = true;
	/**
	 * Unlike the neighbouring detection switches, RDP detection starts disabled and stays so
	 * unless setEnableRdpDetection(true) is called.
	 */
	private boolean enableRdpDetection = false;
	/**
	 * Kept as a String, with the default taken from ConfigurationConstants; nothing here parses
	 * it, so any numeric check falls to the caller.
	 */
	private String validateCertExpiryDays = ConfigurationConstants.CERTIFICATE_VALIDATION_DAYS;
	/**
	 * Fields without an initializer take Java defaults: these booleans start false.
	 */
	private boolean enablePublicKeyPinningDriver;
	private boolean enablePublicKeyPinningSDS;
	private boolean runInReportingMode;
	private boolean runInTerminationMode;
	private boolean testAutomation;
	/**
	 * Volatile so that a stop requested on one thread is seen promptly by monitor threads polling
	 * isBrowserLockStopping, without further locking.
	 */
	private volatile boolean browserLockStopping;

	private boolean enableStoppingOnOnvueHashMismatch;
	private boolean enableStoppingOnOnvueProcessNameMismatch;
	private boolean enableStoppingOnOnvueSessionInvalid;
	private boolean enableStoppingOnMachineGuidMismatch;
	private boolean enableMachineUUIDMismatch;
	private boolean enableStoppingOnProcessHashViolation;
	private boolean enableStoppingOnShutdownFileChanged;
	private boolean enableStoppingOnDriverTokenValidation;
	private boolean enableStoppingOnUserMismatch;

	/**
	 * Both phase times start at zero until set; this class applies no unit or range check to them.
	 */
	private long loadingWindowDisplayTimePhase1;
	private long loadingWindowDisplayTimePhase2;

	/**
	 * Every String field from here starts null, and getters return null until the matching setter
	 * has run.
	 */
	private String url;
	private String secureDeliveryServiceUrl;
	private String shutdownFileLocation;
	private String ovexitFileLocation;
	private String registrationId;
	private String clientCode;
	private String operatingSystem;
	private String sessionId;
	private String sdsPreviousPublicKey;
	private String sdsCurrentPublicKey;
	private String previousPublicKeysAndDomains;
	private String currentPublicKeysAndDomains;
	private String fullHostUrl;
	/**
	 * The lists are stored and returned by reference, not copied, so a caller that edits a list it
	 * passed in or got back changes this configuration too.
	 */
	private List<String> whiteListUrls;
	private List<WorkstationInfo> workstationInfo;
	private List<String> excludeProcessNames;
	private String loggingServiceUrl;
	private String blLanguage;
	private boolean enableSystemTest;
	private boolean enableAnonymousVpnLogging;
	private boolean enableAnonymousVpnDetection;
	private boolean enableScreenSharingDetectionMac;
	private boolean enableSaveSdsConfigDataInLocal;
	private boolean enablePeripheralsLogging;
	private boolean enableProcessCountCheck;
	private boolean skipLocalPal;
	private boolean enableDynamicPortsLogging;
	private String screenSharingDetectionIntervalSec;
	private boolean enableAllowNativeZoom;

	public boolean isEnablePeripheralsLogging() {
		return enablePeripheralsLogging;
	}

	public void setEnablePeripheralsLogging(boolean enablePeripheralsLogging) {
		this.enablePeripheralsLogging = enablePeripheralsLogging;
	}

	public boolean isEnableScreenSharingDetectionMac() {
		return enableScreenSharingDetectionMac;
	}

	public void setEnableScreenSharingDetectionMac(boolean enableScreenSharingDetectionMac) {
		this.enableScreenSharingDetectionMac = enableScreenSharingDetectionMac;
	}

	public String getFullHostUrl() {
		return fullHostUrl;
	}

	public void setFullHostUrl(String fullHostUrl) {
		this.fullHostUrl = fullHostUrl;
	}

	public String getValidateCertExpiryDays() {
		return validateCertExpiryDays;
	}

	public void setValidateCertExpiryDays(String validateCertExpiryDays) {
		this.validateCertExpiryDays = validateCertExpiryDays;
	}

	public boolean isShowLicenseView() {
		return showLicenseView;
	}

	public boolean isEnableProcessMonitor() {
		return enableProcessMonitor;
	}

	public boolean isEnableInputMonitor() {
		return enableInputMonitor;
	}

	public String getUrl() {
		return url;
	}

	public boolean isTestAutomation() {
		return testAutomation;
	}

	public void setTestAutomation(boolean testAutomation) {
		this.testAutomation = testAutomation;
	}

	public boolean isEnablePublicKeyPinningDriver() {
		return enablePublicKeyPinningDriver;
	}

	public void setEnablePublicKeyPinningDriver(boolean enablePublicKeyPinningDriver) {
		this.enablePublicKeyPinningDriver = enablePublicKeyPinningDriver;
	}

	public boolean isEnablePublicKeyPinningSDS() {
		return enablePublicKeyPinningSDS;
	}

	public void setEnablePublicKeyPinningSDS(boolean enablePublicKeyPinningSDS) {
		this.enablePublicKeyPinningSDS = enablePublicKeyPinningSDS;
	}

	/**
	 * Returns true only when the property is present, the validator accepts it, and its text
	 * parses as true.
	 */
	public boolean isAllowParams() {

		// A null or empty property short-circuits to false before any validator is built.
		if (StringUtils.isEmpty(vmAllowParams)) {
			return false;
			
		}
		

		boolean allowParams = false;
		
		try {
		
			// Boolean.parseBoolean yields true only for "true" in any letter case, so a value the
			// validator accepts, such as "yes", still leaves the result false.
			if (new AllowParamsValidator().isValid(vmAllowParams))
				allowParams = Boolean.parseBoolean(vmAllowParams);
		} catch (NoClassDefFoundError e) {
			// A NoClassDefFoundError means the validator class could not be loaded at runtime; the
			// flag then reads as off instead of the error escaping to the caller.
			return false;
		}
		return allowParams;
	}

	/**
	 * Same gate as isAllowParams, applied to the license property with its own validator: empty,
	 * rejected, unparsable or unloadable all give false.
	 */
	public boolean isAllowLicense() {

		if (StringUtils.isEmpty(vmAllowLicense)) {
			return false;
		}

		boolean allowLicense = false;
		
		try {
			if (new AllowLicenseValidator().isValid(vmAllowLicense))
				allowLicense = Boolean.parseBoolean(vmAllowLicense);
		} catch (NoClassDefFoundError e) {
			return false;
		}
		return allowLicense;
	}

	/**
	 * Same pattern for the dev-profile property, checked by ProfileValidator; a fresh validator is
	 * built on each call, so nothing is cached between calls.
	 */
	public boolean isDevProfile() {

		if (StringUtils.isEmpty(vmIsDevProfile)) {
			return false;
		}

		boolean isDevProfile = false;
		
		try {
			if (new ProfileValidator().isValid(vmIsDevProfile))
				isDevProfile = Boolean.parseBoolean(vmIsDevProfile);
		} catch (NoClassDefFoundError e) {
			return false;
		}
		return isDevProfile;
	}

	public void setShowLicenseView(boolean showLicenseView) {
		this.showLicenseView = showLicenseView;
	}

	public void setEnableProcessMonitor(boolean enableProcessMonitor) {
		this.enableProcessMonitor = enableProcessMonitor;
	}

	public void setEnableInputMonitor(boolean enableInputMonitor) {
		this.enableInputMonitor = enableInputMonitor;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getShutdownFileLocation() {
		return shutdownFileLocation;
	}

	public void setShutdownFileLocation(String shutdownFileLocation) {
		this.shutdownFileLocation = shutdownFileLocation;
	}

	/**
	 * Derived, not stored: the logging URL is required exactly when test automation is off, so
	 * setTestAutomation(true) makes this return false.
	 */
	public boolean isLoggingServiceUrlRequired() {
		return !isTestAutomation();
	}

	/**
	 * Same gate again for the score-report property, using ShowScoreReportValidator; every failure
	 * path yields false.
	 */
	public boolean isEnableShowScoreReport() {

		if (StringUtils.isEmpty(vmEnableShowScoreReport)) {
			return false;
		}

		boolean enableShowScoreReport = false;

		try {
			if (new ShowScoreReportValidator().isValid(vmEnableShowScoreReport))
				enableShowScoreReport = Boolean.parseBoolean(vmEnableShowScoreReport);
		} catch (NoClassDefFoundError e) {
			return false;
		}
		return enableShowScoreReport;
	}

	public boolean isHiddenTaskBarOrDock() {
		return hiddenTaskBarOrDock;
	}

	public void setHiddenTaskBarOrDock(boolean hiddenTaskBarOrDock) {
		this.hiddenTaskBarOrDock = hiddenTaskBarOrDock;
	}
	
	/**
	 * Null until setWhiteListUrls runs, so callers must handle a null result as well as an empty
	 * list.
	 */
	public List<String> getWhiteListUrls() {
		return whiteListUrls;
	}

	public void setWhiteListUrls(List<String> whiteListUrls) {
		this.whiteListUrls = whiteListUrls;
	}

	public String getOvexitFileLocation() {
		return ovexitFileLocation;
	}

	public void setOvexitFileLocation(String ovexitFileLocation) {
		this.ovexitFileLocation = ovexitFileLocation;
	}

	public String getRegistrationId() {
		return registrationId;
	}

	public void setRegistrationId(String registrationId) {
		this.registrationId = registrationId;
	}

	public String getClientCode() {
		return clientCode;
	}

	public void setClientCode(String clientCode) {
		this.clientCode = clientCode;
	}

	public String getOperatingSystem() {
		return operatingSystem;
	}

	public void setOperatingSystem(String operatingSystem) {
		this.operatingSystem = operatingSystem;
	}
	
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	public String getDeliveryMode() {
		return deliveryMode;
	}

	public void setDeliveryMode(String deliveryMode) {
		this.deliveryMode = deliveryMode;
	}
	
	public boolean isEnableVmDetection() {
		return enableVmDetection;
	}
	
	public void setEnableVmDetection(boolean enableVmDetection) {
		this.enableVmDetection = enableVmDetection;
	}

	public boolean isRunInReportingMode() {
		return runInReportingMode;
	}

	public void setRunInReportingMode(boolean runInReportingMode) {
		this.runInReportingMode = runInReportingMode;
	}
	
	public boolean isRunInTerminationMode() {
		return runInTerminationMode;
	}

	public void setRunInTerminationMode(boolean runInTerminationMode) {
		this.runInTerminationMode = runInTerminationMode;
	}

	/**
	 * Fixed answer for this class; a subclass may override it to report a different mode.
	 */
	public boolean isSecure() {
		return true;
	}

	/**
	 * Fixed false here; like isSecure, a subclass may override it.
	 */
	public boolean isPvr(){
		return false;
	}

	/**
	 * Reads the volatile flag, so a value written by setBrowserLockStopping on another thread is
	 * visible here.
	 */
	public boolean isBrowserLockStopping() { return browserLockStopping; }

	public void setBrowserLockStopping(boolean browserLockStopping) { this.browserLockStopping = browserLockStopping; }
	
	public List<WorkstationInfo> getWorkstationInfo() {
		return workstationInfo;
	}

	public void setWorkstationInfo(List<WorkstationInfo> workstationInfo) {
		this.workstationInfo = workstationInfo;
	}

	public String getPreviousPublicKeysAndDomains() {
		return previousPublicKeysAndDomains;
	}

	public void setPreviousPublicKeysAndDomains(String previousPublicKeysAndDomains) {
		this.previousPublicKeysAndDomains = previousPublicKeysAndDomains;
	}

	public String getCurrentPublicKeysAndDomains() {
		return currentPublicKeysAndDomains;
	}

	public void setCurrentPublicKeysAndDomains(String currentPublicKeysAndDomains) {
		this.currentPublicKeysAndDomains = currentPublicKeysAndDomains;
	}

	public boolean isEnableMultipleMonitorDetection() {
		return enableMultipleMonitorDetection;
	}

	public void setEnableMultipleMonitorDetection(boolean enableMultipleMonitorDetection) {
		this.enableMultipleMonitorDetection = enableMultipleMonitorDetection;
	}

	public List<String> getExcludeProcessNames() {
		return excludeProcessNames;
	}

	public void setExcludeProcessNames(List<String> excludeProcessNames) {
		this.excludeProcessNames = excludeProcessNames;
	}

	public long getLoadingWindowDisplayTimePhase1() {
		return loadingWindowDisplayTimePhase1;
	}

	public void setLoadingWindowDisplayTimePhase1(long loadingWindowDisplayTimePhase1) {
		this.loadingWindowDisplayTimePhase1 = loadingWindowDisplayTimePhase1;
	}

	public long getLoadingWindowDisplayTimePhase2() {
		return loadingWindowDisplayTimePhase2;
	}

	public void setLoadingWindowDisplayTimePhase2(long loadingWindowDisplayTimePhase2) {
		this.loadingWindowDisplayTimePhase2 = loadingWindowDisplayTimePhase2;
	}

	public String getSdsPreviousPublicKey() {
		return sdsPreviousPublicKey;
	}

	public void setSdsPreviousPublicKey(String sdsPreviousPublicKey) {
		this.sdsPreviousPublicKey = sdsPreviousPublicKey;
	}

	public String getSdsCurrentPublicKey() {
		return sdsCurrentPublicKey;
	}

	public void setSdsCurrentPublicKey(String sdsCurrentPublicKey) {
		this.sdsCurrentPublicKey = sdsCurrentPublicKey;
	}

	public boolean isEnableStoppingOnProcessHashViolation() {
		return enableStoppingOnProcessHashViolation;
	}

	public void setEnableStoppingOnProcessHashViolation(boolean enableStoppingOnProcessHashViolation) {
		this.enableStoppingOnProcessHashViolation = enableStoppingOnProcessHashViolation;
	}

	public boolean isEnableStoppingOnShutdownFileChanged() {
		return enableStoppingOnShutdownFileChanged;
	}

	public void setEnableStoppingOnShutdownFileChanged(boolean enableStoppingOnShutdownFileChanged) {
		this.enableStoppingOnShutdownFileChanged = enableStoppingOnShutdownFileChanged;
	}

	public boolean isEnableUsbDetection() {
		return enableUsbDetection;
	}

	public void setEnableUsbDetection(boolean enableUsbDetection) {
		this.enableUsbDetection = enableUsbDetection;
	}
	
	public String getBlLanguage() {
		return blLanguage;
	}

	public void setBlLanguage(String blLanguage) {
		this.blLanguage = blLanguage;
	}

	public boolean isEnableVpnDetection() {
		return enableVpnDetection;
	}

	public void setEnableVpnDetection(boolean enableVpnDetection) {
		this.enableVpnDetection = enableVpnDetection;
	}

	public boolean isEnableRdpDetection() {
		return enableRdpDetection;
	}

	public void setEnableRdpDetection(boolean enableRdpDetection) {
		this.enableRdpDetection = enableRdpDetection;
	}

	public String getSecureDeliveryServiceUrl() {
		return secureDeliveryServiceUrl;
	}

	public void setSecureDeliveryServiceUrl(String secureDeliveryServiceUrl) {
		this.secureDeliveryServiceUrl = secureDeliveryServiceUrl;
	}

	public String getLoggingServiceUrl() {
		return loggingServiceUrl;
	}

	/**
	 * Sets the logging service URL, validating it against the whitelist.
	 * If validation fails, the URL is replaced with the default production URL.
	 *
	 * @param loggingServiceUrl the logging service URL (will be validated against whitelist)
	 */
	public void setLoggingServiceUrl(String loggingServiceUrl) {
		// Matching is an exact string comparison against the fixed list, so a trailing slash,
		// different letter case or extra path is treated as unknown. A null argument is not in the
		// list and also maps to the default.
		String sanitizedLoggingServiceUrl = sanitizeLoggingServiceUrl(loggingServiceUrl);
		// The warning fires only when the stored value differs from the argument. Passing an ST1
		// URL stores it unchanged with no log; passing null or any unlisted string stores the
		// production default and logs the rejected input.
		if (!sanitizedLoggingServiceUrl.equals(loggingServiceUrl)) {
			LOG.warn("SECURITY: Invalid logging service URL rejected on write, using default: url={}", loggingServiceUrl);
		}
		// The field therefore only ever holds one of the six whitelisted URLs once this setter has
		// run; before that it is null.
		this.loggingServiceUrl = sanitizedLoggingServiceUrl;
	}

	public boolean isEnableStoppingOnDriverTokenValidation() {
		return enableStoppingOnDriverTokenValidation;
	}

	public void setEnableStoppingOnDriverTokenValidation(boolean enableStoppingOnDriverTokenValidation) {
		this.enableStoppingOnDriverTokenValidation = enableStoppingOnDriverTokenValidation;
	}

	public boolean isEnableStoppingOnUserMismatch() {
		return enableStoppingOnUserMismatch;
	}

	public void setEnableStoppingOnUserMismatch(boolean enableStoppingOnUserMismatch) {
		this.enableStoppingOnUserMismatch = enableStoppingOnUserMismatch;
	}

	public boolean isEnableStoppingOnOnvueHashMismatch() {
		return enableStoppingOnOnvueHashMismatch;
	}

	public void setEnableStoppingOnOnvueHashMismatch(boolean enableStoppingOnOnvueHashMismatch) {
		this.enableStoppingOnOnvueHashMismatch = enableStoppingOnOnvueHashMismatch;
	}

	public boolean isEnableStoppingOnOnvueSessionInvalid() {
		return enableStoppingOnOnvueSessionInvalid;
	}

	public void setEnableStoppingOnOnvueSessionInvalid(boolean enableStoppingOnOnvueSessionInvalid) {
		this.enableStoppingOnOnvueSessionInvalid = enableStoppingOnOnvueSessionInvalid;
	}

	public boolean isEnableStoppingOnMachineGuidMismatch() {
		return enableStoppingOnMachineGuidMismatch;
	}

	public void setEnableStoppingOnMachineGuidMismatch(boolean enableStoppingOnMachineGuidMismatch) {
		this.enableStoppingOnMachineGuidMismatch = enableStoppingOnMachineGuidMismatch;
	}

	public boolean isEnableMachineUUIDMismatch() {
		return enableMachineUUIDMismatch;
	}

	public void setEnableMachineUUIDMismatch(boolean enableMachineUUIDMismatch) {
		this.enableMachineUUIDMismatch = enableMachineUUIDMismatch;
	}

	public boolean isEnableStoppingOnOnvueProcessNameMismatch() {
		return enableStoppingOnOnvueProcessNameMismatch;
	}

	public void setEnableStoppingOnOnvueProcessNameMismatch(boolean enableStoppingOnOnvueProcessNameMismatch) {
		this.enableStoppingOnOnvueProcessNameMismatch = enableStoppingOnOnvueProcessNameMismatch;
	}

	public boolean isEnableSystemTest() {
		return enableSystemTest;
	}

	public void setEnableSystemTest(boolean enableSystemTest) {
		this.enableSystemTest = enableSystemTest;
	}

	public boolean isEnableAnonymousVpnLogging() {
		return enableAnonymousVpnLogging;
	}

	public void setEnableAnonymousVpnLogging(boolean enableAnonymousVpnLogging) {
		this.enableAnonymousVpnLogging = enableAnonymousVpnLogging;
	}

	public boolean isEnableAnonymousVpnDetection() {
		return enableAnonymousVpnDetection;
	}

	public void setEnableAnonymousVpnDetection(boolean enableAnonymousVpnDetection) {
		this.enableAnonymousVpnDetection = enableAnonymousVpnDetection;
	}

	/**
	 * Builds a new mutable list of six secure-delivery URLs on every call, so a caller can modify
	 * the returned list without affecting later calls or any other caller.
	 */
	public List<String> getValidLoggingUrls(){
		ArrayList<String> validLoggingURLs = new ArrayList<>();

		// CTT Urls
		validLoggingURLs.add("https://securedelivery-hs-ctt-1.delivery.example/SecureDeliveryService");

		// ST0 Urls
		validLoggingURLs.add("https://securedelivery-hs-st0-1.delivery.example/SecureDeliveryService");

		// ST1 Urls
		validLoggingURLs.add("https://securedelivery-hs-st1-1.delivery.example/SecureDeliveryService");

		// ST2 Urls
		validLoggingURLs.add("https://securedelivery-hs-st2-1.delivery.example/SecureDeliveryService");

		// DEV Urls
		validLoggingURLs.add("https://securedelivery-hs-dev-1.delivery.example/SecureDeliveryService");

		//PRD Urls
		validLoggingURLs.add("https://securedelivery-hs-prd-1.delivery.example/SecureDeliveryService");
		// Order is CTT, ST0, ST1, ST2, DEV, then production; callers that care about position
		// depend on this order.
		return validLoggingURLs;
	}

	/**
	 * Sanitizes the logging service URL by validating it against the whitelist.
	 *
	 * @param candidate the logging service URL to validate
	 * @return the candidate if it's in the whitelist, otherwise returns the default production URL
	 */
	public static String sanitizeLoggingServiceUrl(String candidate) {
		// Static and side-effect free, so it can be used without an instance; unlike the setter it
		// does not log, leaving it to the caller to notice that a replacement happened.
		return VALID_LOGGING_SERVICE_URLS.contains(candidate) ? candidate : BL_LOGGING_SERVICE_URL;
	}
	
	/**
	 * Validates that a URL uses https and a whitelisted domain or one of its subdomains.
	 *
	 * @param urlString the URL to validate
	 * @return true if the URL is from a trusted domain, false otherwise
	 */
	public boolean isValidPearsonVueUrl(String urlString) {
		// Null or empty input is rejected without logging, before any URL parsing.
		if (StringUtils.isEmpty(urlString)) {
			return false;
		}
		
		try {
			// A string that java.net.URL cannot parse, such as one with no scheme, throws
			// MalformedURLException, which the catch below turns into a logged false.
			URL url = new URL(urlString);
			// The host is lowercased so the domain comparison ignores letter case; port, path and
			// query play no part in the decision.
			String host = url.getHost().toLowerCase();
			String scheme = url.getProtocol();
			
			// Only the https scheme passes; http or any other protocol is rejected even when the
			// host would be allowed.
			if (!"https".equals(scheme)) {
				LOG.warn(
					"SECURITY: Non-HTTPS URL rejected: {}", urlString);
				return false;
			}
			
			// Define whitelisted domains
			String[] allowedDomains = {
				"delivery.example",
				"legacy.example",
				"training.example",
				"logsvc.example",
				"launch.example"
			};
			
			// Check if host matches any whitelisted domain exactly or is a subdomain
			for (String allowedDomain : allowedDomains) {
				// The leading dot in the suffix test means a host of "x." followed by an allowed
				// domain passes, while "x" glued directly to that domain does not. A host that
				// merely ends with the same letters is not taken as a subdomain.
				if (host.equals(allowedDomain) || host.endsWith("." + allowedDomain)) {
					return true;
				}
			}
			
			// Reached only after every allowed domain has failed both the exact and the subdomain
			// test.
			LOG.warn("SECURITY: URL with non-whitelisted domain rejected: {}", urlString);
			return false;
		} catch (Exception e) {
			// Any exception during parsing or checking is logged at error level with its stack
			// trace and yields false, so the method never throws to its caller.
			LOG.error(
				"SECURITY: Invalid URL format rejected: {}", urlString, e);
			return false;
		}
	}

	public boolean isEnableSaveSdsConfigDataInLocal() {
		return enableSaveSdsConfigDataInLocal;
	}

	public void setEnableSaveSdsConfigDataInLocal(boolean enableSaveSdsConfigDataInLocal) {
		this.enableSaveSdsConfigDataInLocal = enableSaveSdsConfigDataInLocal;
	}
	
	/**
	 * Held as text; conversion to a number and any range check happen wherever the interval is
	 * used, not here.
	 */
	public String getScreenSharingDetectionIntervalSec() {
		return screenSharingDetectionIntervalSec;
	}
	
	public void setScreenSharingDetectionIntervalSec(String screenSharingDetectionIntervalSec) {
		this.screenSharingDetectionIntervalSec = screenSharingDetectionIntervalSec;
	}
	
	public boolean isEnableAllowNativeZoom() {
		return enableAllowNativeZoom;
	}
	
	public void setEnableAllowNativeZoom(boolean enableAllowNativeZoom) {
		this.enableAllowNativeZoom = enableAllowNativeZoom;
	}
	
	public boolean isEnableProcessCountCheck() {
		return enableProcessCountCheck;
	}
	
	public void setEnableProcessCountCheck(boolean enableProcessCountCheck) {
		this.enableProcessCountCheck = enableProcessCountCheck;
	}
	
	public boolean isSkipLocalPal() {
		return skipLocalPal;
	}
	
	public void setSkipLocalPal(boolean skipLocalPal) {
		this.skipLocalPal = skipLocalPal;
	}
	
	public boolean isEnableDynamicPortsLogging() {
		return enableDynamicPortsLogging;
	}
	
	public void setEnableDynamicPortsLogging(boolean enableDynamicPortsLogging) {
		this.enableDynamicPortsLogging = enableDynamicPortsLogging;
	}
}
