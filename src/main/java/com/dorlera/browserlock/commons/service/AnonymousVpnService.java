/*
 * Asks an SDS service for the caller's public IP, uses that IP to request VPN insight details as a
 * JSON string, and then decides from the JSON's "traits" section whether an anonymous connection
 * should be reported. The public-IP request must succeed before the details request is sent. Both
 * requests carry a JWT built from the application name and secret key and block on join. Failures
 * become null or empty strings rather than exceptions, and empty details make the final check
 * return false, so the calls can be chained without extra error handling.
 */
package com.dorlera.browserlock.commons.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.dorlera.browserlock.commons.config.AnonymousVpnDetails;
import com.dorlera.browserlock.commons.http.HttpClientUtility;
import com.dorlera.browserlock.commons.http.authorization.JWTHelper;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AnonymousVpnService {
    private static final Logger LOG = LoggerFactory.getLogger(AnonymousVpnService.class);
    /**
     * Sent as the application query parameter and also given to JWTHelper when each token is
     * built.
     */
    private final String applicationName;
    /**
     * Used only to build the JWT for each request.
     */
    private final String secretKey;
    private final HttpClientUtility httpClientUtility;

    /**
     * Constructs a new {@code AnonymousVpnService} instance.
     *
     * @param applicationName The application name for contacting Maxmind service.
     */
    public AnonymousVpnService(String applicationName, String secretKey, HttpClientUtility httpClientUtility) {
        this.applicationName = applicationName;
        this.secretKey = secretKey;
        this.httpClientUtility = httpClientUtility;
    }

    /**
     * Method for fetching public IP.
     *
     * @param url The SDS base url for fetching public ip
     * @return The public ip address will be fetched by contacting SDS rest api call
     */
    public String getPublicIP(String url) {
        // With base B and application name app the request goes to
        // B/fetchPublicIP?application=app.
        String getIPUrl = url + "/fetchPublicIP" + "?application=" + applicationName;
        // A new token is created for each call from the base url, and join makes the method wait
        // for the asynchronous result before returning.
        return httpClientUtility.getForEntity(getIPUrl, String.class, new JWTHelper(applicationName, secretKey)
                        .createJwtToken(url), null)
                .thenApply(response -> {
                    LOG.info("Response code received after fetching public ip: {}", response.getResponseCode());
                    // Only a 200 code with a non-empty body counts as success; any other code or
                    // an empty body yields null.
                    if (response != null && response.getResponseCode() == 200 && StringUtils.isNotEmpty(response.getBody())) {
                        LOG.info("Public ip is successfully fetched from SDS. publicIp={}", response.getBody());
                        return response.getBody();
                    } else {
                        LOG.error("SDS service to fetch public ip is unavailable");
                        return null;
                    }
                }).exceptionally((e) -> {
                    LOG.error("Error occurred while fetching public ip from url={},error={}", url,
                            e.getLocalizedMessage());
                    return null;
                }).join();
    }

    /**
     * Processes information obtained from the Maxmind service.
     *
     * @param url Base url for SDS Api request
     * @return VPN details in JSON format
     */
    public String fetchVPNDetailsFromMaxmind(String url) {

        String publicIp = getPublicIP(url);
        // A null from a failed lookup and an empty IP are both answered with an empty string, and
        // the second request is never sent.
        if (publicIp == null || publicIp.isEmpty()) {
            return StringUtils.EMPTY;
        } else {
            // The IP goes into the path, so base B, IP p and name app give
            // B/fetchVpnInsightsDetails/p?application=app.
            String getIPUrl = url + "/fetchVpnInsightsDetails/" + publicIp + "?application=" + applicationName;
            return httpClientUtility.getForEntity(getIPUrl, String.class, new JWTHelper(applicationName, secretKey)
                            .createJwtToken(url), null)
                    .thenApply(response -> {
                        LOG.info("Response code received after fetching vpn detail from maxmind : {}", response.getResponseCode());

                        if (response != null && response.getResponseCode() == 200 && StringUtils.isNotEmpty(response.getBody())) {
                            LOG.info("Maxmind vpn details are successfully fetched from SDS");
                            return response.getBody();
                        } else if (response.getResponseCode() == 200) {
                            LOG.warn("Maxmind vpn details are successfully fetched from SDS, but the response content is null");
                            return StringUtils.EMPTY;
                        } else {
                            LOG.error("SDS service to fetch maxmind vpn details is unavailable");
                            return StringUtils.EMPTY;
                        }
                    }).exceptionally((e) -> {
                        LOG.error("Error occurred while fetching VPN details from MaxMind url={},error={}", url,
                                e.getLocalizedMessage());
                        return StringUtils.EMPTY;
                    }).join();
        }
    }

    /**
     * Reads the "traits" section of the VPN details and tells whether the connection
     * is anonymous and detection is enabled.
     */
    public boolean processJsonOutputLogVpnDetails(String vpnDetails, boolean enableLogging,
                                                  boolean enableDetection) {
        // A null or empty input skips parsing and falls through to false.
        if (StringUtils.isNotEmpty(vpnDetails)) {
            // Parsing happens inside the try, so malformed JSON is caught and logged like the
            // failures from reading "traits" onward, and false is returned.
            AnonymousVpnDetails anonymousVpnConfigDetails;

            try {
                JSONObject vpnJson = new JSONObject(vpnDetails);
                // Details without a traits object give false and log nothing.
                if (!vpnJson.has("traits")) {
                    return false;
                }

                // The traits object is turned back into a JSON string so that Jackson can bind it
                // to AnonymousVpnDetails.
                String traitsString = vpnJson.get("traits").toString();
                ObjectMapper objectMapper = new ObjectMapper();
                // Java property names are matched to snake_case JSON keys, and unknown keys are
                // ignored rather than failing the bind.
                objectMapper.setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE);
                objectMapper.disable(SerializationFeature.
                        FAIL_ON_EMPTY_BEANS);
                objectMapper.configure(DeserializationFeature.
                        FAIL_ON_UNKNOWN_PROPERTIES, false);
                anonymousVpnConfigDetails = objectMapper.readValue(traitsString, AnonymousVpnDetails.class);

                // The logging and detection flags only matter once the traits say the connection
                // is anonymous.
                if (!anonymousVpnConfigDetails.isAnonymous()) {
                    return false;
                }

                if (enableLogging) {
                    LOG.info("VPN connection detected using Maxmind Service vpnDetails: isAnonymous={}, " +
                                    "isAnonymousVpn={}, hostingProvider={}, isp={}",
                            anonymousVpnConfigDetails.isAnonymous(),
                            anonymousVpnConfigDetails.isAnonymousVpn(),
                            anonymousVpnConfigDetails.isHostingProvider(),
                            anonymousVpnConfigDetails.getIsp());
                }

                // Logging does not depend on detection, so with logging on and detection off the
                // details are logged but false is returned.
                if (!enableDetection) {
                    return false;
                }

                LOG.info("Anonymous IP detection flag is true, we need to shutdown");
                return true;
            } catch (Exception e) {
                // Parse and binding errors are logged with their stack trace, and control falls
                // through to return false.
                LOG.error("Error parsing vpn details from maxmind api response", e);
            }
        }

        return false;
    }
}
