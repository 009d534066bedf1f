package com.dorlera.browserlock.commons.http;

/**
 * HTTP response status code and body, as HttpClientUtility hands them back.
 *
 * @param <T> the body type
 */
public class ResponseEntity<T> {

    private final int responseCode;
    private T body;

    /**
     * A response with no body: getBody returns null until setBody is called.
     */
    public ResponseEntity(int responseCode) {
        this(responseCode, null);
    }

    public ResponseEntity(int responseCode, T body) {
        this.responseCode = responseCode;
        this.body = body;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }
}
