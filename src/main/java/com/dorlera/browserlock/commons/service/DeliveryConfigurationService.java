package com.dorlera.browserlock.commons.service;

import com.dorlera.browserlock.commons.constants.ConfigurationConstants;
import com.dorlera.browserlock.commons.http.HttpClientUtility;
import com.dorlera.browserlock.commons.http.authorization.JWTHelper;
import com.dorlera.browserlock.commons.util.LocalSDSConfigUtility;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for fetching and processing delivery configuration from SDS.
 * <p>
 * Delivery config is used for forensics-related security sweeps (VM allowed, VPN allowed, etc.).
 */
public class DeliveryConfigurationService {

    private static final Logger LOG = LoggerFactory.getLogger(DeliveryConfigurationService.class);
    private final String applicationName;
    private final String secretKey;
    private final HttpClientUtility httpClientUtility;

    public DeliveryConfigurationService(String applicationName, String secretKey, HttpClientUtility httpClientUtility) {
        this.applicationName = applicationName;
        this.secretKey = secretKey;
        this.httpClientUtility = httpClientUtility;
    }

    /**
     * Fetches delivery configuration from SDS or local cache.
     *
     * @param url          SDS base URL
     * @param clientCode   Client code for the exam
     * @param os           Operating system
     * @param deliveryMode Delivery mode
     * @param skipLocalPal Skip local caching
     * @return Delivery configuration JSON string, or null if fetch fails
     */
    public String fetchDeliveryConfig(String url, String clientCode, String os, String deliveryMode, boolean skipLocalPal) {
        // The cache file name is built from sanitized client code and delivery mode, so "OP" for
        // client "abc" and "op" for the same client name separate files; the mode is not
        // case-folded here even though the checks below are case-insensitive.
        String DELIVERY_CONFIG_FILENAME = "deliveryConfig_"
                + LocalSDSConfigUtility.sanitizeForFileName(clientCode)
                + "_"
                + LocalSDSConfigUtility.sanitizeForFileName(deliveryMode);

        // Check cache first for OP mode
        if (!skipLocalPal && "OP".equalsIgnoreCase(deliveryMode) && StringUtils.isNotEmpty(clientCode)) {
            // Only OP mode with a client code reads the cache; other modes always go to SDS. A
            // cache entry older than CONFIG_EXPIRY_DURATION is not returned, so the request below
            // runs instead.
            Optional<String> cachedConfig = LocalSDSConfigUtility.readCachedConfig(applicationName,
                    DELIVERY_CONFIG_FILENAME, ConfigurationConstants.CONFIG_EXPIRY_DURATION);
            if (cachedConfig.isPresent()) {
                return cachedConfig.get();
            }
        }

        // Validate required parameters before API call
        if (!StringUtils.isNotEmpty(os) || !StringUtils.isNotEmpty(clientCode)) {
            LOG.info("Cannot fetch Forensic Delivery Config. Operating system or Client Code is empty");
            return null;
        }

        // Fetch from SDS
        String deliveryConfigUrl = url + "/deliveryConfigs/bl/" + os + "?deliveryMode=" + deliveryMode + "&client=" + clientCode + "&application=" + applicationName;
        // The token is built from the base URL, not from the full request URL that carries the
        // query string.
        JWTHelper jwtHelper = new JWTHelper(applicationName, secretKey);
        String jwtToken = jwtHelper.createJwtToken(url);

        // join() blocks the caller until the request finishes; every failure path, HTTP or
        // exception, ends as null rather than throwing.
        return httpClientUtility.getForEntity(deliveryConfigUrl, String.class, jwtToken, null)
                .thenApply(response -> {
                    // This logs before the null check on the next line, so a null response would
                    // throw here and reach the exceptionally handler.
                    LOG.info("Delivery Config Response Code : {}", response.getResponseCode());
                    if (response != null && response.getResponseCode() == 200
                            && StringUtils.isNotEmpty(response.getBody())) {
                        LOG.info("Forensic Delivery Config is successfully fetched from SDS");
                        String responseData = response.getBody();
                        // Save to cache for offline use
                        if (!skipLocalPal && "OP".equalsIgnoreCase(deliveryMode)) {
                            // Only a 200 response with a non-empty body is cached, so a failed
                            // fetch never overwrites a good cached copy.
                            LocalSDSConfigUtility.saveConfigEncrypted(applicationName, DELIVERY_CONFIG_FILENAME, responseData);
                        }
                        return responseData;
                    } else {
                        // Request failed
                        LOG.error("SDS service to fetch Forensic Delivery Config is unavailable");
                        return null;
                    }
                })
                .exceptionally(ex -> {
                    LOG.error("Error occurred while fetching Forensic Delivery Config url={}, error={}",
                            url, ex.getLocalizedMessage());
                    return null;
                })
                .join();
    }

    /**
     * Parses delivery configuration JSON into a map, falling back to default values
     * when the JSON is empty, unparsable or missing keys.
     *
     * @param deliveryConfigJson Delivery configuration JSON string
     * @return Map containing delivery configuration settings
     */
    public Map<String, Object> getAllDeliveryConfig(String deliveryConfigJson) {
        // The map is filled with either all five parsed values or all five defaults, never a mix.
        Map<String, Object> DeliveryConfigValues = new ConcurrentHashMap<>();
        if (!StringUtils.isNotEmpty(deliveryConfigJson)) {
            defaultDeliveryConfigValues(DeliveryConfigValues);
            return DeliveryConfigValues;
        }

        try {
            JSONObject deliveryConfigObject = new JSONObject(deliveryConfigJson);
            // All five keys must be present; if even one is absent, every value falls back to the
            // defaults rather than using the keys that were found.
            if (deliveryConfigObject.keySet().containsAll(Arrays.asList(
                    "virtualMachineAllowed",
                    "multiMonitorsAllowed",
                    "vpnAllowed",
                    "anonymousIPDetection",
                    "allowNativeZoom")
            )) {
                // A JSON null is stored as JSONObject.NULL, which is non-null, so the Boolean cast
                // throws ClassCastException, caught below like a parse error. The same applies to
                // a string or numeric value.
                DeliveryConfigValues.put("virtualMachineAllowed",
                        Objects.nonNull(deliveryConfigObject.get("virtualMachineAllowed"))
                                && (Boolean) deliveryConfigObject.get("virtualMachineAllowed"));
                DeliveryConfigValues.put("multiMonitorsAllowed",
                        Objects.nonNull(deliveryConfigObject.get("multiMonitorsAllowed"))
                                && (Boolean) deliveryConfigObject.get("multiMonitorsAllowed"));
                DeliveryConfigValues.put("vpnAllowed",
                        Objects.nonNull(deliveryConfigObject.get("vpnAllowed"))
                                && (Boolean) deliveryConfigObject.get("vpnAllowed"));
                DeliveryConfigValues.put("anonymousIPDetection",
                        Objects.nonNull(deliveryConfigObject.get("anonymousIPDetection"))
                                && (Boolean) deliveryConfigObject.get("anonymousIPDetection"));
                DeliveryConfigValues.put("allowNativeZoom",
                        Objects.nonNull(deliveryConfigObject.get("allowNativeZoom"))
                                && (Boolean) deliveryConfigObject.get("allowNativeZoom"));
            } else {
                LOG.warn("One or more delivery config keys are missing from SDS/forensics response. Setting default values");
                defaultDeliveryConfigValues(DeliveryConfigValues);
            }

        } catch (JSONException | ClassCastException e) {
            LOG.error("Unable to parse browserlock config object received from SDS to retrieve delivery configuration", e);
            defaultDeliveryConfigValues(DeliveryConfigValues);
        }
        return DeliveryConfigValues;

    }

    /**
     * The defaults deny virtual machines and multiple monitors but allow VPN, anonymous IP
     * detection and native zoom.
     */
    private Map<String, Object> defaultDeliveryConfigValues(Map<String, Object> DeliveryConfigValues) {
        DeliveryConfigValues.put("virtualMachineAllowed", false);
        DeliveryConfigValues.put("multiMonitorsAllowed", false);
        DeliveryConfigValues.put("vpnAllowed", true);
        DeliveryConfigValues.put("anonymousIPDetection", true);
        DeliveryConfigValues.put("allowNativeZoom", true);
        return DeliveryConfigValues;
    }
}
