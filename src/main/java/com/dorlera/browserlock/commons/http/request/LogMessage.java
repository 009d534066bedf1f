package com.dorlera.browserlock.commons.http.request;

import org.slf4j.event.Level;

/**
 * One log record as HttpAppender posts it to the logging service.
 */
public class LogMessage {

    /**
     * These eight field names are the JSON keys the logging service receives, so renaming one
     * changes the posted body.
     */
    private String sessionId;
    private String application;
    private String registrationId;
    private String deliveryMode;
    private String clientCode;
    /**
     * Posted as the level's name, for example INFO or ERROR.
     */
    private Level logLevel;
    private String formattedMessage;
    /**
     * Stays null for an event without a throwable, and the posted JSON then carries stackTrace as
     * null.
     */
    private String stackTrace;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public String getDeliveryMode() {
        return deliveryMode;
    }

    public void setDeliveryMode(String deliveryMode) {
        this.deliveryMode = deliveryMode;
    }

    public String getClientCode() {
        return clientCode;
    }

    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }

    public Level getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(Level logLevel) {
        this.logLevel = logLevel;
    }

    public String getFormattedMessage() {
        return formattedMessage;
    }

    public void setFormattedMessage(String formattedMessage) {
        this.formattedMessage = formattedMessage;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }
}
