/*
 * Sends authenticated GET and POST requests through one shared HttpClient and turns each reply
 * into a ResponseEntity inside a CompletableFuture. getShared lazily creates the single instance,
 * whose initializer builds the client from SecureHttpClientConfiguration. A GET first passes a
 * public-key pinning check, which can end it early with an error result and set a static flag. A
 * POST body is serialized to JSON and read back once before sending. Both paths append URL-encoded
 * query parameters, send the URL-encoded token as the Authorization header, and map failures to
 * error responses or failed futures rather than throwing.
 */
package com.dorlera.browserlock.commons.http;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.dorlera.browserlock.commons.config.RegistrationProcessDetails;
import com.dorlera.browserlock.commons.config.SecureHttpClientConfiguration;
import com.dorlera.browserlock.commons.constants.ConfigurationConstants;
import com.dorlera.browserlock.commons.constants.PublicKeyPinningConstants;
import com.dorlera.browserlock.commons.http.request.LogMessage;
import com.dorlera.browserlock.commons.util.PortLoggingUtil;
import com.dorlera.browserlock.commons.wrapper.PublicKeyPinningWrapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientUtility {
    private static final Logger LOG = LoggerFactory.getLogger(HttpClientUtility.class);

    /**
     * This flag is static and shared by every caller. It is set to true when a GET fails the
     * pinning check and is read through isInvalidSdsPublicKey.
     */
    private static boolean invalidSdsPublicKey = false;



    /**
     * This field is volatile so that the double-checked locking in getShared publishes a fully
     * built instance to other threads.
     */
    private static volatile HttpClientUtility sharedInstance;
    private HttpClient client;

    /**
     * With FAIL_ON_EMPTY_BEANS off, an object with no serializable properties is written as {}
     * instead of raising an error.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper()
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private static final String HTTP_CALL_EXCEPTION = "HTTP call failed for url: {}";

    {
        // This runs for every new instance before the constructor body; through getShared only one
        // instance, and so one client, is built.
        client = SecureHttpClientConfiguration.createHttpClient();

    }

    public static HttpClientUtility getShared() {
        // The second null check inside the lock stops two threads that both saw null from each
        // creating an instance.
        if (sharedInstance == null) {
            synchronized (HttpClientUtility.class) {
                if (sharedInstance == null) {
                    sharedInstance = new HttpClientUtility();
                }
            }
        }
        return sharedInstance;
    }

    public <T> CompletableFuture<ResponseEntity<T>> getForEntity(String url, Class<T> responseType, String token, Map<String, String> uriVariables) {
        // client is assigned only by the initializer, so it is null only if createHttpClient
        // returned null.
        if (client == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("HttpClient is not initialized"));
        }

        PublicKeyPinningWrapper publicKeyPinningWrapper = new PublicKeyPinningWrapper();

        // The request is abandoned with no network call only when pinning is on, the URL contains
        // no entry of URL_SKIP_FOR_PUBLIC_KEY_PINNING, and verifySDSPublicKeys returns false.
        if (PublicKeyPinningWrapper.isEnableSDSPublicKeyPinning()
                && Arrays.stream(ConfigurationConstants.URL_SKIP_FOR_PUBLIC_KEY_PINNING)
                .noneMatch(url::contains)
                && !publicKeyPinningWrapper.verifySDSPublicKeys(url)) {

            setInvalidSdsPublicKey(true);
            return CompletableFuture.completedFuture(createErrorResponseForPublicKeyPinning());
        }

        String finalUrl = buildUriWithParams(url, uriVariables);
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(finalUrl))
                .header("Authorization", encodeToken(token))
                .timeout(Duration.ofMillis(30 * 60 * 1000))
                .GET()
                .build();

        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    // The host of every reply, including non-2xx statuses, is passed to
                    // PortLoggingUtil before the body is parsed.
                    String host = request.uri().getHost();
                    if (host != null && !host.isEmpty()) {
                        PortLoggingUtil.registerKnownDomainsAsyncIfEnabled(host);
                    }
                    return handleResponse(response, responseType);
                })
                .exceptionally(e -> {
                    Throwable cause = e;
                    // Failures from an earlier stage arrive wrapped in CompletionException, so the
                    // cause is unwrapped to give a useful log entry and message.
                    if (e instanceof CompletionException && e.getCause() != null) {
                        cause = e.getCause();
                    }
                    LOG.error("Exception calling Url={} root cause: ", finalUrl, cause);
                    // A transport failure is reported as status 500, with the exception message as
                    // the body.
                    return createErrorResponse(cause, 500);
                });
    }

    private String buildUriWithParams(String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        // Keys and values are appended URL-encoded, in map iteration order. For example,
        // {a=1, b=2 3} turns "u" into "u?a=1&b=2+3" after the trailing "&" is cut. This assumes url
        // has no query yet.
        StringBuilder uriBuilder = new StringBuilder(url).append("?");
        params.forEach((key, value) -> uriBuilder.append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append("=")
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8)).append("&"));
        return uriBuilder.substring(0, uriBuilder.length() - 1);
    }

    private String encodeToken(String token) {
        try {
            // For example, "a b/c" becomes "a+b%2Fc", so the header carries the encoded form of
            // the token.
            return URLEncoder.encode(token, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOG.error("Error encoding token", e);
            return token;
        }
    }

    private <T> ResponseEntity<T> handleResponse(HttpResponse<String> response, Class<T> responseType) {
        int statusCode = response.statusCode();
        String body = response.body();
        try {
            // Strings bypass Jackson, so a plain-text or HTML body is returned untouched.
            if (responseType == String.class) {
                return new ResponseEntity<>(statusCode, responseType.cast(body));
            } else {
                T responseBody = objectMapper.readValue(body, responseType);
                return new ResponseEntity<>(statusCode, responseBody);
            }
        } catch (Exception e) {
            LOG.error("Failed to deserialize response. status={}, body={}", statusCode, body, e);
            // The reply's own status is kept. For example, a 404 with an HTML body and a bean type
            // yields status 404 with the parse error message as the body.
            return createErrorResponse(e, statusCode);
        }
    }

    private <T> ResponseEntity<T> createErrorResponse(Throwable e, int statusCode) {
        String errorMessage = e.getMessage() != null ? e.getMessage() : "Unknown error occurred";
        ResponseEntity<T> errorResponse = new ResponseEntity<>(statusCode, null);
        // The cast is unchecked, so the body is a String whatever T is. Callers must check the
        // status before using the body as T.
        errorResponse.setBody((T) errorMessage);
        return errorResponse;
    }

    public <T> CompletableFuture<ResponseEntity<T>> postForEntity(String url, Object request, Class<T> responseType, String token, Map<String, String> uriVariables) {
        if (request == null) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Request object cannot be null"));
        }
        String finalUrl = buildUriWithParams(url, uriVariables);
        // If serialization fails, nothing is posted and the returned future fails.
        String json = serializeRequest(request);
        if (json == null) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Request object cannot be serialized"));
        }
        
        HttpRequest httpRequest = HttpRequest.newBuilder()
                .uri(URI.create(finalUrl))
                .header("Authorization", encodeToken(token))
                .header("Content-Type", "application/json")
                .timeout(Duration.ofMillis(30 * 60 * 1000))
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build();

        return client.sendAsync(httpRequest, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> handleResponse(response, responseType))
                .exceptionally(e -> createErrorResponse(e, 500));
    }

    private String serializeRequest(Object request) {
        String json = "";
        try {
            // A String is taken as ready JSON and sent unchanged, with no read-back check.
            if (request instanceof String) {
                json = (String) request;
            } else {
                // Copy collections before serializing them
                Object safeRequest = copyIfCollection(request);
                json = objectMapper.writeValueAsString(safeRequest);
                
                // Validate JSON by attempting to read it back
                try {
                    // The read-back result is thrown away and a parse failure is only logged, so
                    // json is still sent.
                    readDataFromJsonToClasses(safeRequest, json);
                } catch (Exception e) {
                    LOG.error("Unable to parse JSON string to object: {}", json, e);
                }
            }
        } catch (JsonProcessingException e) {
            LOG.error("Error serializing request", e);
            // postForEntity turns this null into a failed future.
            json = null;
        }
        return json;
    }
    
    /**
     * Returns a shallow copy of List, Set and Map instances; any other object is returned unchanged.
     */
    private Object copyIfCollection(Object obj) {
        // A LinkedHashSet or LinkedHashMap copied into a HashSet or HashMap loses its iteration
        // order, which can change the order of elements in the JSON.
        if (obj instanceof List) {
            return new ArrayList<>((List<?>) obj);
        } else if (obj instanceof Set) {
            return new HashSet<>((Set<?>) obj);
        } else if (obj instanceof Map) {
            return new HashMap<>((Map<?, ?>) obj);
        }
        return obj;
    }

    private void readDataFromJsonToClasses(Object request, String json) throws JsonProcessingException {

        // A request of neither type is read back as a list of LogMessage; other shapes fail here
        // and are only logged by serializeRequest.
        if (request instanceof LogMessage)   {
            objectMapper.readValue(json, LogMessage.class);
        }
        else if (request instanceof RegistrationProcessDetails) {
            objectMapper.readValue(json, RegistrationProcessDetails.class);
        }
        else {

            objectMapper.readValue(json, objectMapper.getTypeFactory().constructCollectionType(List.class, LogMessage.class));

        }

    }


    private ResponseEntity createErrorResponseForPublicKeyPinning() {
        // This response is built from the pinning error constant alone, and getForEntity returns
        // it already completed.
        return new ResponseEntity<>(PublicKeyPinningConstants.INVALID_SDS_PUBLIC_KEY);
    }


    public static boolean isInvalidSdsPublicKey() {
        return invalidSdsPublicKey;
    }

    /**
     * The setter is public and static, so any caller can reset the flag after handling a pinning
     * failure.
     */
    public static void setInvalidSdsPublicKey(boolean invalidSdsPublicKey) {
        HttpClientUtility.invalidSdsPublicKey = invalidSdsPublicKey;
    }
}
