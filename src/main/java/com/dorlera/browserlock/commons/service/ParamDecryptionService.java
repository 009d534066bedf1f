package com.dorlera.browserlock.commons.service;

import com.dorlera.browserlock.commons.config.BrowserLockConfig;
import com.dorlera.browserlock.commons.http.HttpClientUtility;
import com.dorlera.browserlock.commons.http.authorization.JWTHelper;
import com.dorlera.browserlock.commons.logging.LoggingHelper;
import com.dorlera.browserlock.commons.parser.CaseInsensitiveIgnoreUnknownParser;
import com.dorlera.browserlock.commons.parser.CommandLineArgument;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for decrypting parameters from OnVUE and validating secure delivery service URLs.
 * <p>
 * Includes:
 * - Validation of the SDS URL received on the command line
 * - Validation of logging endpoints from SDS response
 *
 */
public final class ParamDecryptionService {

    private static final Logger LOG = LoggerFactory.getLogger(ParamDecryptionService.class);
    private final String applicationName;
    private final String secretKey;
    /**
     * This field is shared by every call on the instance, so concurrent calls to getDecryptParam
     * can overwrite each other's result.
     */
    private String decryptedText;
    private final HttpClientUtility httpClientUtility;

    public ParamDecryptionService(String applicationName, String secretKey, HttpClientUtility httpClientUtility) {
        this.applicationName = applicationName;
        this.secretKey = secretKey;
        this.httpClientUtility = httpClientUtility;
    }

    /**
     * Decrypts encrypted parameters from OnVUE by sending them to the secure delivery service.
     *
     * @param url           the secure delivery service URL
     * @param encryptedText the encrypted parameters from OnVUE
     * @return the decrypted parameters, or null on failure
     */
    public String getDecryptParam(String url, String encryptedText) {
        if (StringUtils.isNotEmpty(url) && StringUtils.isNotEmpty(encryptedText)) {
            // Here the token is built from the full decrypt URL, including the application query
            // parameter.
            String decryptUrl = url + "/decryptParam?application=" + applicationName;

            // Reset first so that a failed request cannot return a previous call's decrypted text.
            decryptedText = null;

            JWTHelper jwtHelper = new JWTHelper(applicationName, secretKey);
            String jwtToken = jwtHelper.createJwtToken(decryptUrl);

            // The request blocks on join(); any non-200 response, empty body or exception results
            // in null.
            decryptedText = httpClientUtility.postForEntity(decryptUrl, encryptedText, String.class, jwtToken, null)
                    .thenApply(response -> {
                        if (response != null && response.getResponseCode() == 200
                                && StringUtils.isNotEmpty(response.getBody())) {
                            LOG.info("Parameter decryption is successfully done at SDS");
                            return response.getBody();
                        } else {
                            LOG.error("SDS service to decrypt parameters is unavailable");
                            return null;
                        }
                    }).exceptionally(ex -> {
                        LOG.error("Error occurred while decrypting parameters url={},error={}"
                                , url, ex.getLocalizedMessage());
                        return null;
                    }).join();
        } else {
            LOG.error("Secure delivery service url or encrypted params from onvue is null");
            decryptedText = null;
        }
        // When url or encryptedText is empty no request is made, and null is returned.
        return decryptedText;
    }

    /**
     * Parses command-line arguments from OnVUE into a map of values.
     * <p>
     * SECURITY: Validates the SDS URL from command line and validates logging URLs
     * returned from SDS before initializing the logging service.
     *
     * @param sessionId         - String
     * @param configService     - ConfigurationService
     * @param browserLockConfig - BrowserLockConfig
     * @param args              - Command line arguments (args[] parameter passed to main method)
     * @return a ConcurrentHashMap that may hold the keys "sdsUrl" and "encryptedText"
     */
    public Map<String, String> parseOnvueParamData(String sessionId, ConfigurationService configService,
                                                   BrowserLockConfig browserLockConfig, String... args) {
        Map<String, String> onvueValues = new ConcurrentHashMap<>();

        try {
            final CaseInsensitiveIgnoreUnknownParser parser = new CaseInsensitiveIgnoreUnknownParser();
            final CommandLine commandLine = parser.parse(CommandLineArgument.getOptions(), args);
            if (commandLine.hasOption(CommandLineArgument.LS.getOption())) {
                String url = commandLine.getOptionValue(CommandLineArgument.LS.getOption());
                if (StringUtils.isNotEmpty(url)) {
                    // Fall back to the default SDS URL when the supplied one is not valid
                    String safeSdsUrl = browserLockConfig.isValidPearsonVueUrl(url)
                            ? url
                            : "https://sds.example/SecureDeliveryService";

                    if (!safeSdsUrl.equals(url)) {
                        LOG.warn("SECURITY: Invalid SDS URL from OnVUE command line, using default: url={}", url);
                    }

                    onvueValues.put("sdsUrl", safeSdsUrl);
                    LOG.info("Secure delivery service url received from onvue: url={}", safeSdsUrl);

                    // The logging URL is fetched from the chosen SDS and passed through
                    // sanitizeLoggingServiceUrl before HTTP logging starts; the warning compares
                    // the two and is logged only when they differ.
                    String rawLoggingUrl = configService.retrieveLoggingServiceUrl(safeSdsUrl);
                    String safeLoggingUrl = BrowserLockConfig.sanitizeLoggingServiceUrl(rawLoggingUrl);

                    if (!safeLoggingUrl.equals(rawLoggingUrl)) {
                        LOG.warn("SECURITY: Invalid logging URL returned from SDS, using default: url={}", rawLoggingUrl);
                    }

                    // HTTP logging is set up only when an LS option with a non-empty value is
                    // present.
                    LoggingHelper.initializeHttpLoggingService(safeLoggingUrl, sessionId, null, null, null);
                }
            }
            if (commandLine.hasOption(CommandLineArgument.PARAM.getOption())) {
                String encryptedData = commandLine.getOptionValue(CommandLineArgument.PARAM.getOption());
                if (StringUtils.isNotEmpty(encryptedData)) {
                    LOG.info("Retrieved encrypted parameters from onvue: encryptedData={}", encryptedData);
                    onvueValues.put("encryptedText", encryptedData);
                }
            }
        } catch (ParseException e) {
            LOG.error("Failed to parse command line arguments", e);
        }

        return onvueValues;
    }
}
