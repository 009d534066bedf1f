/*
 * Finishes the setup of the HTTP appender attached to the root logback logger. It passes in the
 * logging service URL and the session, registration, delivery mode and client values. It then
 * registers a JVM shutdown hook that stops the appender, letting queued log jobs finish on exit.
 * If no appender has the given name, nothing happens.
 */
package com.dorlera.browserlock.commons.logging;

import ch.qos.logback.classic.LoggerContext;

import com.dorlera.browserlock.commons.logging.appender.HttpAppender;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LoggingHelper {

    public static final String DEFAULT_HTTP_APPENDER_NAME = "HTTP";
    private static final Logger LOG = LoggerFactory.getLogger(LoggingHelper.class);

    private LoggingHelper() {}

    public static void initializeHttpLoggingService(String url, String sessionId, String registrationId, String deliveryMode, String clientCode) {
        initializeHttpLoggingService(url, sessionId, registrationId, deliveryMode, DEFAULT_HTTP_APPENDER_NAME, clientCode);
    }

    public static void initializeHttpLoggingService(String url, String sessionId, String registrationId, String deliveryMode, String httpAppenderName, String clientCode) {
        // The cast assumes logback is the SLF4J backend; any other binding throws
        // ClassCastException here.
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        HttpAppender httpAppender = (HttpAppender) lc.getLogger("ROOT").getAppender(httpAppenderName);
        if (httpAppender != null) {
            // An empty URL keeps whatever URL the appender already has, while the other fields are
            // always overwritten, even with null.
            if (StringUtils.isNotEmpty(url)) {
                httpAppender.setLoggingServiceUrl(url);
            }
            httpAppender.setSessionId(sessionId);
            httpAppender.setRegistrationId(registrationId);
            httpAppender.setDeliveryMode(deliveryMode);
            httpAppender.setClientCode(clientCode);
            // Each call adds another hook. Repeated hooks do no harm, because the appender's stop
            // returns at once after its first run.
            registerShutdownHook(httpAppender);
        }
    }

    private static void registerShutdownHook(final HttpAppender httpAppender) {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (null != httpAppender && httpAppender.isStarted()) {
                httpAppender.stop();
            }
        }));
    }
}
