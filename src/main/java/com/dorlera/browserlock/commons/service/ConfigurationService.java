/*
 * Fetches configuration, a logging-service URL and a client minimum version from a remote service
 * over HTTP, each request carrying a JWT built from the application name and secret key, and turns
 * configuration JSON into a flat map of typed values. retrieveConfig and
 * retrieveClientMinimumVersion first try a local cached copy when skipLocalPal is false and the
 * delivery mode is "OP". After a 200 response with a body, they may save that body back to the
 * cache, so a later call can skip the network. getAllConfig both serves callers and decides
 * retrieveConfig's save step. Every public retrieve method joins its asynchronous call, so it
 * blocks until the response or failure arrives.
 */
package com.dorlera.browserlock.commons.service;

import com.dorlera.browserlock.commons.constants.ConfigurationConstants;
import com.dorlera.browserlock.commons.http.HttpClientUtility;
import com.dorlera.browserlock.commons.http.authorization.JWTHelper;
import com.dorlera.browserlock.commons.util.LocalSDSConfigUtility;

import java.net.URL;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConfigurationService {
	private static final Logger LOG = LoggerFactory
			.getLogger(ConfigurationService.class);

	/**
	 * The application name goes into each request's query string, into each JWTHelper and into
	 * every local cache read and write.
	 */
	private final String applicationName;
	private final String secretKey;
	private final HttpClientUtility httpClientUtility;

	/**
	 * Values are stored as given, with no checks, and are reused by every later request and cache
	 * call.
	 */
	public ConfigurationService(String applicationName, String secretKey,
			HttpClientUtility httpClientUtility) {
		this.applicationName = applicationName;
		this.secretKey = secretKey;
		this.httpClientUtility = httpClientUtility;
	}

	// Retrieves Browser Lock configuration, from the local cache for OP delivery
	// or else from the SDS endpoint
	public String retrieveConfig(String url, String deliveryMode, boolean skipLocalPal) {
	    // An empty Optional, meaning whatever the utility treats as absent for
	    // CONFIG_EXPIRY_DURATION, falls through to the network request below.
	    if (!skipLocalPal && "OP".equalsIgnoreCase(deliveryMode)) {
	        Optional<String> cachedConfig = LocalSDSConfigUtility.readCachedConfig(
	                applicationName,
	                "config",
	                ConfigurationConstants.CONFIG_EXPIRY_DURATION);
	        if (cachedConfig.isPresent()) {
	            return cachedConfig.get();
	        }
	    }
		String configUrl = url + "/config?application=" + applicationName;
		// Failures reaching exceptionally are logged and mapped to null, so the join returns null
		// in that case instead of throwing.
		return httpClientUtility
				.getForEntity(configUrl, String.class,
						new JWTHelper(applicationName, secretKey).createJwtToken(url), null)
				.thenApply(response -> {
					LOG.info("Response code received after fetching configuration : {}", response.getResponseCode());
					// Only status 200 with a non-empty body counts as success; any other code,
					// such as 404 or 500, or an empty body, returns null.
					if (response != null && response.getResponseCode() == 200
							&& StringUtils.isNotEmpty(response.getBody())) {
						LOG.info("Browserlock configuration is successfully fetched from SDS");
						String responseData = response.getBody();
						// The body is parsed only to read the save flag; the method still returns
						// the raw JSON text, not the map.
						Map<String, Object> configValues = getAllConfig(responseData);
						// A body that fails to parse gets defaults where
						// enableSaveSdsConfigDataInLocal is false, so only a body that parses and
						// holds JSON true for that key is cached, and only under the same
						// skipLocalPal and "OP" conditions as the read.
						if (!skipLocalPal && Boolean.TRUE.equals(configValues.get("enableSaveSdsConfigDataInLocal"))
								&& "OP".equalsIgnoreCase(deliveryMode)) {
							LocalSDSConfigUtility.saveConfigEncrypted(applicationName, "config", responseData);
						}
						return responseData;
					}
					LOG.error("SDS service to fetch browserlock config is unavailable");
					return null;
				}).exceptionally(e -> {
					LOG.error("Error occurred while fetching Browserlock configuration url={},error={}", url,
							e.getLocalizedMessage());
					return null;
				}).join();
	}

	// Retrieves Browser Lock configuration values from the SDS response, organized
	// in a map
	public Map<String, Object> getAllConfig(String configJson) {
		// ConcurrentHashMap rejects null values, so every put needs an object; org.json's get
		// returns its own null marker, not Java null, for a JSON null.
		Map<String, Object> configValues = new ConcurrentHashMap<>();
		// Null or empty text skips parsing and yields the full default set.
		if (StringUtils.isNotEmpty(configJson)) {
			try {
				JSONObject configObject = new JSONObject(configJson);
				extractBooleanConfigs(configValues, configObject);
				extractStringConfigs(configValues, configObject);
				extractOtherConfigs(configValues, configObject);
			} catch (JSONException | ClassCastException e) {
				LOG.error("Unable to parse browserlock config object received from SDS to retrieve VM configuration",
						e);
				// Parsing, or a flag holding no boolean (a JSON null too), can fail after some keys
				// were already written. The defaults then overwrite every key, so no mix of parsed
				// and default values survives.
				defaultConfigValues(configValues);
			}
		} else {
			defaultConfigValues(configValues);
		}

		return configValues;
	}

	// Extracts boolean configuration values
	private static void extractBooleanConfigs(Map<String, Object> configValues, JSONObject configObject) {
		// A flag is true only when the key exists and holds a JSON true. A missing key gives
		// false, which for enableVMDetect, enableMultipleMonitorDetection, blockScreenCapture and
		// enableStoppingOnShutdownFileChanged differs from the true they get in
		// defaultConfigValues. A non-Boolean value such as the string "true" throws
		// ClassCastException, sending getAllConfig to its defaults.
		configValues.put("enableVMDetect",
				configObject.has("enableVMDetect") && Objects.nonNull(configObject.get("enableVMDetect")) && (Boolean) configObject.get("enableVMDetect"));
		configValues.put("enableMultipleMonitorDetection",
				configObject.has("enableMultipleMonitorDetection") && Objects.nonNull(configObject.get("enableMultipleMonitorDetection")) && (Boolean) configObject.get("enableMultipleMonitorDetection"));
		configValues.put("blockScreenCapture",
				configObject.has("blockScreenCapture") && Objects.nonNull(configObject.get("blockScreenCapture")) && (Boolean) configObject.get("blockScreenCapture"));
		configValues.put("enableStoppingOnOnvueHashMismatch",
				configObject.has("enableStoppingOnOnvueHashMismatch") && Objects.nonNull(configObject.get("enableStoppingOnOnvueHashMismatch")) && (Boolean) configObject.get("enableStoppingOnOnvueHashMismatch"));
		configValues.put("enableStoppingOnOnvueProcessNameMismatch",
				configObject.has("enableStoppingOnOnvueProcessNameMismatch") && Objects.nonNull(configObject.get("enableStoppingOnOnvueProcessNameMismatch")) && (Boolean) configObject.get("enableStoppingOnOnvueProcessNameMismatch"));
		configValues.put("enableStoppingOnOnvueSessionInvalid",
				configObject.has("enableStoppingOnOnvueSessionInvalid") && Objects.nonNull(configObject.get("enableStoppingOnOnvueSessionInvalid")) && (Boolean) configObject.get("enableStoppingOnOnvueSessionInvalid"));
		configValues.put("enableStoppingOnMachineGuidMismatch",
				configObject.has("enableStoppingOnMachineGuidMismatch") && Objects.nonNull(configObject.get("enableStoppingOnMachineGuidMismatch")) && (Boolean) configObject.get("enableStoppingOnMachineGuidMismatch"));
		configValues.put("enableMachineUUIDMismatch",
				configObject.has("enableMachineUUIDMismatch") && Objects.nonNull(configObject.get("enableMachineUUIDMismatch")) && (Boolean) configObject.get("enableMachineUUIDMismatch"));
		configValues.put("enableStoppingOnUserMismatch",
				configObject.has("enableStoppingOnUserMismatch") && Objects.nonNull(configObject.get("enableStoppingOnUserMismatch")) && (Boolean) configObject.get("enableStoppingOnUserMismatch"));
		configValues.put("enableStoppingOnProcessHashViolation",
				configObject.has("enableStoppingOnProcessHashViolation") && Objects.nonNull(configObject.get("enableStoppingOnProcessHashViolation")) && (Boolean) configObject.get("enableStoppingOnProcessHashViolation"));
		configValues.put("enableStoppingOnShutdownFileChanged",
				configObject.has("enableStoppingOnShutdownFileChanged") && Objects.nonNull(configObject.get("enableStoppingOnShutdownFileChanged")) && (Boolean) configObject.get("enableStoppingOnShutdownFileChanged"));
		configValues.put("enableUsbDetection",
				configObject.has("enableUsbDetection") && Objects.nonNull(configObject.get("enableUsbDetection")) && (Boolean) configObject.get("enableUsbDetection"));
		configValues.put("enableVpnDetection",
				configObject.has("enableVpnDetection") && Objects.nonNull(configObject.get("enableVpnDetection")) && (Boolean) configObject.get("enableVpnDetection"));
		configValues.put("enablePublicKeyPinningDriver",
				configObject.has("enablePublicKeyPinningDriver") && Objects.nonNull(configObject.get("enablePublicKeyPinningDriver")) && (Boolean) configObject.get("enablePublicKeyPinningDriver"));
		configValues.put("enablePublicKeyPinningSDS",
				configObject.has("enablePublicKeyPinningSDS") && Objects.nonNull(configObject.get("enablePublicKeyPinningSDS")) && (Boolean) configObject.get("enablePublicKeyPinningSDS"));
		configValues.put("enableStoppingOnDriverTokenValidation",
				configObject.has("enableStoppingOnDriverTokenValidation") && Objects.nonNull(configObject.get("enableStoppingOnDriverTokenValidation")) && (Boolean) configObject.get("enableStoppingOnDriverTokenValidation"));
		configValues.put("enableAnonymousVpnLogging",
				configObject.has("enableAnonymousVpnLogging") && Objects.nonNull(configObject.get("enableAnonymousVpnLogging")) && (Boolean) configObject.get("enableAnonymousVpnLogging"));
		configValues.put("enableAnonymousVpnDetection",
				configObject.has("enableAnonymousVpnDetection") && Objects.nonNull(configObject.get("enableAnonymousVpnDetection")) && (Boolean) configObject.get("enableAnonymousVpnDetection"));
		configValues.put("enableScreenSharingDetectionMac",
				configObject.has("enableScreenSharingDetectionMac") && Objects.nonNull(configObject.get("enableScreenSharingDetectionMac")) && (Boolean) configObject.get("enableScreenSharingDetectionMac"));
		configValues.put("enableSaveSdsConfigDataInLocal",
				configObject.has("enableSaveSdsConfigDataInLocal") && Objects.nonNull(configObject.get("enableSaveSdsConfigDataInLocal")) && (Boolean) configObject.get("enableSaveSdsConfigDataInLocal"));
		configValues.put("enableAllowNativeZoom",
				configObject.has("enableAllowNativeZoom") && Objects.nonNull(configObject.get("enableAllowNativeZoom")) && (Boolean) configObject.get("enableAllowNativeZoom"));
		configValues.put("enablePeripheralsLogging",
				configObject.has("enablePeripheralsLogging") && Objects.nonNull(configObject.get("enablePeripheralsLogging")) && (Boolean) configObject.get("enablePeripheralsLogging"));
		configValues.put("enableProcessCountCheck",
				configObject.has("enableProcessCountCheck") && Objects.nonNull(configObject.get("enableProcessCountCheck")) && (Boolean) configObject.get("enableProcessCountCheck"));
		configValues.put("enableRdpDetection",
				configObject.has("enableRdpDetection") && Objects.nonNull(configObject.get("enableRdpDetection")) && (Boolean) configObject.get("enableRdpDetection"));
		configValues.put("enableDynamicPortsLogging",
				configObject.has("enableDynamicPortsLogging") && Objects.nonNull(configObject.get("enableDynamicPortsLogging")) && (Boolean) configObject.get("enableDynamicPortsLogging"));
	}

	// Extracts string configuration values
	private static void extractStringConfigs(Map<String, Object> configValues, JSONObject configObject) {
		// Values are stored as the JSON objects themselves, not converted to String. The later
		// keys also compare the value's text with "null", so a JSON null or the string "null"
		// there falls back to the default. These first five keys have no such comparison and store
		// whatever object is present.
		configValues.put("previousPublicKeysAndDomains",
				configObject.has("previousPublicKeysAndDomains") && Objects.nonNull(configObject.get("previousPublicKeysAndDomains"))
						? configObject.get("previousPublicKeysAndDomains")
						: StringUtils.EMPTY);
		configValues.put("currentPublicKeysAndDomains",
				configObject.has("currentPublicKeysAndDomains") && Objects.nonNull(configObject.get("currentPublicKeysAndDomains"))
						? configObject.get("currentPublicKeysAndDomains")
						: StringUtils.EMPTY);
		configValues.put("sdsPreviousPublicKey",
				configObject.has("sdsPreviousPublicKey") && Objects.nonNull(configObject.get("sdsPreviousPublicKey"))
						? configObject.get("sdsPreviousPublicKey")
						: StringUtils.EMPTY);
		configValues.put("sdsCurrentPublicKey",
				configObject.has("sdsCurrentPublicKey") && Objects.nonNull(configObject.get("sdsCurrentPublicKey"))
						? configObject.get("sdsCurrentPublicKey")
						: StringUtils.EMPTY);
		configValues.put("loggingServiceUrl",
				configObject.has("loggingServiceUrl") && Objects.nonNull(configObject.get("loggingServiceUrl"))
						? configObject.get("loggingServiceUrl")
						: StringUtils.EMPTY);
		// For example, {"validateCertExpiryDays": 30} stores the Integer 30. Null, "null" or
		// "NULL" store CERTIFICATE_VALIDATION_DAYS, because the comparison ignores case.
		configValues.put("validateCertExpiryDays",
				configObject.has("validateCertExpiryDays") && Objects.nonNull(configObject.get("validateCertExpiryDays"))
						&& !"null".equalsIgnoreCase(configObject.get("validateCertExpiryDays").toString())
						? configObject.get("validateCertExpiryDays") : ConfigurationConstants.CERTIFICATE_VALIDATION_DAYS);
		configValues.put("fullHostUrl",
				configObject.has("fullHostUrl") && Objects.nonNull(configObject.get("fullHostUrl"))
						&& !"null".equalsIgnoreCase(configObject.get("fullHostUrl").toString())
						? configObject.get("fullHostUrl") : StringUtils.EMPTY);
		configValues.put("enableScreenCaptureClients",
				configObject.has("enableScreenCaptureClients") && Objects.nonNull(configObject.get("enableScreenCaptureClients"))
						&& !"null".equalsIgnoreCase(configObject.get("enableScreenCaptureClients").toString())
						? configObject.get("enableScreenCaptureClients") : StringUtils.EMPTY);
		// A JSON number is stored as its number type and a quoted "15" as a String, so readers of
		// this key may get either form.
		configValues.put("screenSharingDetectionIntervalSec",
	            configObject.has("screenSharingDetectionIntervalSec") && Objects.nonNull(configObject.get("screenSharingDetectionIntervalSec"))
	                && !"null".equalsIgnoreCase(configObject.get("screenSharingDetectionIntervalSec").toString())
	            ? configObject.get("screenSharingDetectionIntervalSec") : ConfigurationConstants.DEFAULT_SCREEN_SHARING_DETECTION_INTERVAL_SEC);
	}

	// Extracts other miscellaneous configuration values
	private static void extractOtherConfigs(Map<String, Object> configValues, JSONObject configObject) {
		// Whatever value is present is stored, array or not. A missing key yields a new empty
		// JSONArray, created per call, so separate maps do not share it.
		configValues.put("excludeProcessNames",
				configObject.has("excludeProcessNames") && Objects.nonNull(configObject.get("excludeProcessNames"))
						? configObject.get("excludeProcessNames")
						: new JSONArray());
	}

	// Returns true if the major part of the current version is lower than the
	// version given by SDS; always false for the dev profile or an unparsable
	// version
	public boolean isCurrentVersionOlder(int sdsBlVersion, String version, boolean isDevProfile) {
		// The dev profile returns false before the version string is touched.
		if (!isDevProfile) {
			try {
				// Only the text before the first dot is compared. For example, "3.9.1" against
				// sdsBlVersion 4 gives 3 < 4, so true; against 3 it gives 3 >= 3, so false. "" or
				// "v3" throw NumberFormatException and yield false.
				String[] versionArr = version.split("\\.");
				int currentBlVersion = Integer.parseInt(versionArr[0]);
				if (currentBlVersion >= sdsBlVersion) {
					return false;
				}
			} catch (NumberFormatException e) {
				LOG.error("Unable to parse current version to int", e);
				return false;
			}
			return true;
		}
		return false;
	}

	// Set the default values for configuration parameters in the provided map and
	// return the same map with default values
	@SuppressWarnings("java:S1192")
	private Map<String, Object> defaultConfigValues(Map<String, Object> configValues) {
		// These puts write the same key set the three extract methods write; exactly four flags
		// here default to true and every other boolean to false.
		configValues.put("enableVMDetect", true);
		configValues.put("enableMultipleMonitorDetection", true);
		configValues.put("blockScreenCapture", true);
		configValues.put("enableStoppingOnOnvueHashMismatch", false);
		configValues.put("enableStoppingOnOnvueProcessNameMismatch", false);
		configValues.put("enableStoppingOnOnvueSessionInvalid", false);
		configValues.put("enableStoppingOnMachineGuidMismatch", false);
		configValues.put("enableMachineUUIDMismatch", false);
		configValues.put("enableStoppingOnUserMismatch", false);
		configValues.put("enableStoppingOnDriverTokenValidation", false);
		configValues.put("previousPublicKeysAndDomains", StringUtils.EMPTY);
		configValues.put("currentPublicKeysAndDomains", StringUtils.EMPTY);
		configValues.put("sdsPreviousPublicKey", StringUtils.EMPTY);
		configValues.put("sdsCurrentPublicKey", StringUtils.EMPTY);
		// A fresh JSONArray per call gives each returned map its own list.
		configValues.put("excludeProcessNames", new JSONArray());
		configValues.put("enableStoppingOnProcessHashViolation", false);
		configValues.put("enableStoppingOnShutdownFileChanged", true);
		configValues.put("enableUsbDetection", false);
		configValues.put("enableVpnDetection", false);
		configValues.put("loggingServiceUrl", StringUtils.EMPTY);
		configValues.put("validateCertExpiryDays", ConfigurationConstants.CERTIFICATE_VALIDATION_DAYS);
		configValues.put("enablePublicKeyPinningSDS", false);
		configValues.put("enablePublicKeyPinningDriver", false);
		configValues.put("fullHostUrl", StringUtils.EMPTY);
		configValues.put("enableScreenCaptureClients", StringUtils.EMPTY);
		configValues.put("enableAnonymousVpnDetection", false);
		configValues.put("enableAnonymousVpnLogging", false);
		configValues.put("enableScreenSharingDetectionMac", false);
		configValues.put("enableSaveSdsConfigDataInLocal", false);
		configValues.put("enablePeripheralsLogging", false);
		configValues.put("screenSharingDetectionIntervalSec", ConfigurationConstants.DEFAULT_SCREEN_SHARING_DETECTION_INTERVAL_SEC);
		configValues.put("enableAllowNativeZoom", false);
		configValues.put("enableProcessCountCheck", false);
		configValues.put("enableRdpDetection", false);
		configValues.put("enableDynamicPortsLogging", false);

		return configValues;

	}

	// Validates if the URL is from an allowed domain (HTTPS required)
	private boolean isValidPearsonVueUrl(String urlString) {
		// Null or empty input is rejected before any URL parsing.
		if (StringUtils.isEmpty(urlString)) {
			return false;
		}
		try {
			URL url = new URL(urlString);
			// The host is lowercased, so domain matching ignores case.
			String host = url.getHost().toLowerCase();

			// Require HTTPS for security
			if (!"https".equals(url.getProtocol())) {
				LOG.warn("SECURITY: Non-HTTPS URL rejected: {}", urlString);
				return false;
			}

			// Whitelist of allowed domains
			String[] allowedDomains = { "proctor-a.example", "proctor-b.example", "proctor-c.example", "proctor-d.example", "proctor-e.example" };

			for (String domain : allowedDomains) {
				// A host matches when it equals an allowed domain or ends with a dot plus that
				// domain. Subdomains pass, but a host that only ends with the same letters,
				// without the dot, does not.
				if (host.equals(domain) || host.endsWith("." + domain)) {
					return true;
				}
			}

			LOG.warn("SECURITY: URL with non-whitelisted domain rejected: {}", urlString);
			return false;
		} catch (Exception e) {
			LOG.error("SECURITY: Invalid URL format rejected: {}", urlString, e);
			return false;
		}
	}

	// Retrieves the Browser Lock logging service URL from the SDS endpoint
	public String retrieveLoggingServiceUrl(String url) {
		// SECURITY: Validate URL before making request
		if (!isValidPearsonVueUrl(url)) {
			// Validation runs before any token or request is built, so a rejected URL makes no
			// network call. Unlike retrieveConfig, this method has no cache step.
			LOG.error("SECURITY: Invalid SDS URL detected in retrieveLoggingServiceUrl, rejecting request: url={}", url);
			return null;
		}
		String loggingUrl = url + "/loggingServiceUrl?application=" + applicationName;
		return httpClientUtility
				.getForEntity(loggingUrl, String.class,
						new JWTHelper(applicationName, secretKey).createJwtToken(url), null)
				.thenApply(response -> {
					LOG.info("Response code received after fetching logging service url :{}", response.getResponseCode());
					// Success needs status 200 and a non-empty body, returned verbatim; every
					// other outcome yields null.
					if (response != null && response.getResponseCode() == 200
							&& StringUtils.isNotEmpty(response.getBody())) {
						LOG.info("Browserlock logging service url is successfully fetched from SDS");
						return response.getBody();
					}
					LOG.error("SDS service to fetch browserlock logging service url is unavailable");
					return null;
				}).exceptionally(e -> {
					LOG.error("Error occurred while fetching Browserlock logging service url={},error={}", url,
							e.getLocalizedMessage());
					return null;
				}).join();
	}

	/**
	 * Returns the minimum version text from cache or the remote service, or "" on failure or a
	 * non-200 response. Saving depends on the caller's enableSavingSDSLocal argument, not on a
	 * flag read from the response.
	 */
	public String retrieveClientMinimumVersion(String url, String clientCode, String deliveryMode, boolean enableSavingSDSLocal, boolean skipLocalPal) {
	    // Cache names are per client and mode: clientCode "ABC" with deliveryMode "OP" gives
	    // "minVersion_ABC_OP". "op" passes the case-insensitive checks but produces a different
	    // name, "minVersion_ABC_op".
	    final String MINVERSION_FILENAME = "minVersion_" + clientCode + "_" + deliveryMode;
		if (!skipLocalPal && "OP".equalsIgnoreCase(deliveryMode)) {
	        Optional<String> cachedConfig = LocalSDSConfigUtility.readCachedConfig(
	                applicationName,
	                MINVERSION_FILENAME,
	                ConfigurationConstants.CONFIG_EXPIRY_DURATION);
	        if (cachedConfig.isPresent()) {
	            return cachedConfig.get();
	        }
	    }
	    // clientCode and the application name are appended without URL encoding.
	    String minVersionUrl = url + "/minBrowserVersion?application=" + applicationName + "&clientCode=" + clientCode;
	    String jwtToken = new JWTHelper(applicationName, secretKey).createJwtToken(url);
	    return  httpClientUtility.getForEntity(minVersionUrl, String.class, jwtToken, null).thenApply(response -> {
	        LOG.info("Response code received after fetching client minimum version : {}", response.getResponseCode());
	        if (response != null && response.getResponseCode() == 200 &&
	            StringUtils.isNotEmpty(response.getBody())) {
	            LOG.info("Client minimum version is successfully fetched from SDS");
	            // Boolean.TRUE.equals boxes the primitive, so this part is true exactly when
	            // enableSavingSDSLocal is true.
	            if (!skipLocalPal && Boolean.TRUE.equals(enableSavingSDSLocal) && "OP".equalsIgnoreCase(deliveryMode)) {
	                LocalSDSConfigUtility.saveConfigEncrypted(applicationName, MINVERSION_FILENAME, response.getBody());
	            }
	            return response.getBody();
	        }
	        LOG.error("SDS service to fetch browserlock minimum version is unavailable");
	        return "";
	    }).exceptionally(e -> {
	        LOG.error("Error occurred while fetching client minimum version url={},error={}", url, e.getLocalizedMessage());
	        return "";
	    }).join();
	}
}
