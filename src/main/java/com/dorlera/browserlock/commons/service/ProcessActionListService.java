package com.dorlera.browserlock.commons.service;

import com.dorlera.browserlock.commons.constants.ConfigurationConstants;
import com.dorlera.browserlock.commons.http.HttpClientUtility;
import com.dorlera.browserlock.commons.http.authorization.JWTHelper;
import com.dorlera.browserlock.commons.util.LocalSDSConfigUtility;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@code ProcessActionListService} class encapsulates the functionality to
 * fetch the forensic pal from the server.
 */
public final class ProcessActionListService {

    private static final Logger LOG = LoggerFactory.getLogger(ProcessActionListService.class);

    /**
     * Name of the application.
     */
    private final String applicationName;

    private final String secretKey;

    private final HttpClientUtility httpClientUtility;

    public ProcessActionListService(final String applicationName,
                                    final String secretKey,
                                    final HttpClientUtility httpClientUtility) {
        this.applicationName = applicationName;
        this.secretKey = secretKey;
        this.httpClientUtility = httpClientUtility;
    }

    /**
     * Fetch the Forensic PAL file content:
     * - Try reading from local cache first (if enabled and available)
     * - If not available, fetch from SDS and save to local cache
     */
    public String fetchPal(final String url,
                           final String clientCode,
                           final String os,
                           final String deliveryMode,
                           final Boolean isEnableSaveSdsConfigDataInLocal,
                           final Boolean skipLocalPal) {
        String palContent = null;

        // A null or empty os skips both the cache and the request, and the method returns null.
        if (StringUtils.isNotEmpty(os)) {

            // The cache key includes client and mode, so entries never mix. For example, client
            // "ABC" in mode "OP" uses "palConfig_ABC_OP".
            final String PAL_CONFIG_FILENAME = "palConfig_" + clientCode + "_" + deliveryMode;

            // Try to read from local cache first if enabled and we have a client code (OP mode only)
            if (!Boolean.TRUE.equals(skipLocalPal) && "OP".equalsIgnoreCase(deliveryMode) && StringUtils.isNotEmpty(clientCode)) {
                // The cache is read only when skipLocalPal is not TRUE, the delivery mode is OP in
                // any case, and the client code is non-empty. A null Boolean counts as false here.
                final Optional<String> cachedPalConfig = LocalSDSConfigUtility.readCachedConfig(applicationName,
                        PAL_CONFIG_FILENAME,
                        ConfigurationConstants.CONFIG_EXPIRY_DURATION);
                if (cachedPalConfig.isPresent()) {
                    return cachedPalConfig.get();
                }
            }

            // If not available in cache or cache is disabled/expired, fetch from SDS
            final String palUrl = url + "/pal/bl/" + os + "?client=" + clientCode + "&deliveryMode=" + deliveryMode
                    + "&application=" + applicationName;

            // join() blocks the caller until the request finishes. A non-200 status, an empty body
            // or any exception all come back as null, so callers must handle a null PAL.
            palContent = httpClientUtility.getForEntity(palUrl,
                    String.class,
                    new JWTHelper(applicationName, secretKey).createJwtToken(url),
                    null).thenApply(response -> {
                LOG.info("Fetch Forensic Pal Response Code : {}", response.getResponseCode());
                if (response != null && response.getResponseCode() == 200 && StringUtils.isNotEmpty(response.getBody())) {
                    LOG.info("Forensic pal is successfully fetched from SDS");
                    String responseData = response.getBody();

                    // Save the fetched data to local cache if enabled (OP mode only)
                    if ("OP".equalsIgnoreCase(deliveryMode)
                            && Boolean.TRUE.equals(isEnableSaveSdsConfigDataInLocal)
                            && !Boolean.TRUE.equals(skipLocalPal)) {
                        // The PAL is written to the cache only under the same OP and skip rules as
                        // the read, plus the save flag being exactly TRUE. A save flag of null or
                        // FALSE fetches without caching.
                        LocalSDSConfigUtility.saveConfigEncrypted(applicationName,
                                PAL_CONFIG_FILENAME,
                                responseData);
                    }
                    return responseData;
                }
                LOG.error("SDS service to fetch forensic pal is unavailable");
                return null;
            }).exceptionally(e -> {
                LOG.error("Error occurred while fetching forensic PAL url={},error={}", url, e.getLocalizedMessage());
                return null;
            }).join();
        } else {
            LOG.info("Cannot fetch forensic PAL. Operating system is empty");
        }
        return palContent;
    }
}
