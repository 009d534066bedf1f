package com.dorlera.exam.securerenderingengine.jxbrowser.browser;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived;
import com.teamdev.jxbrowser.js.ConsoleMessage;
import com.teamdev.jxbrowser.js.ConsoleMessageLevel;

import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Configuration class for capturing and logging JavaScript console messages.
 * <p>
 * This configurer sets up a listener for JavaScript console messages and logs
 * them using SLF4J at the configured level. Only messages at, or above the
 * specified level will be logged.
 *
 * @see BrowserConfigurer
 */
public class ConsoleLoggingConfigurer implements BrowserConfigurer {

    private static final Logger LOG = LoggerFactory.getLogger(ConsoleLoggingConfigurer.class);

    private final Level consoleLoggingLevel;

    /**
     * Maps JavaScript console message levels to SLF4J logging levels.
     */
    private static final Map<ConsoleMessageLevel, Level> CONSOLE_MESSAGE_LEVEL_TO_SLF4J_LEVEL = Map.of(
            ConsoleMessageLevel.DEBUG, Level.DEBUG,
            ConsoleMessageLevel.LOG, Level.INFO,
            ConsoleMessageLevel.WARNING, Level.WARN,
            ConsoleMessageLevel.LEVEL_ERROR, Level.ERROR,
            ConsoleMessageLevel.VERBOSE, Level.TRACE);

    /**
     * Creates a new console logging configurer with the specified log level.
     *
     * @param consoleLoggingLevel the minimum level of console messages to log
     */
    public ConsoleLoggingConfigurer(Level consoleLoggingLevel) {
        // Null means WARN, so by default only warnings and errors from the page reach the log.
        this.consoleLoggingLevel = Objects.requireNonNullElse(consoleLoggingLevel, Level.WARN);
    }

    /**
     * Checks if a console message level meets the configured threshold.
     *
     * @param level the JavaScript console message level to check
     * @return true if messages at this level should be logged
     */
    private boolean isEnabledForConsoleMessageLevel(ConsoleMessageLevel level) {
        int consoleLoggingLevelInt = consoleLoggingLevel.toInt();
        // Assumes every ConsoleMessageLevel is a map key; a level missing from the map would throw
        // NullPointerException here.
        int consoleMessageLoggingInt = CONSOLE_MESSAGE_LEVEL_TO_SLF4J_LEVEL.get(level).toInt();
        // SLF4J ints rise with severity (TRACE lowest, ERROR highest). For example, with WARN as
        // the threshold, LOG maps to INFO and is dropped, while LEVEL_ERROR maps to ERROR and
        // passes.
        return consoleLoggingLevelInt <= consoleMessageLoggingInt;
    }

    /**
     * Configures the browser to listen for and log console messages.
     * <p>
     * Sets up an event listener for {@link ConsoleMessageReceived} events and logs
     * messages that meet the configured level threshold. Different log formats
     * are used depending on the message level.
     *
     * @param browser the JxBrowser instance to configure for console logging
     */
    @Override
    public void configure(Browser browser) {
        // Adds a listener; calling configure twice on one browser logs every message twice.
        browser.on(ConsoleMessageReceived.class, event -> {

            ConsoleMessage consoleMessage = event.consoleMessage();
            ConsoleMessageLevel level = consoleMessage.level();
            if (!isEnabledForConsoleMessageLevel(level)) {
                return;
            }

            // Whatever the console level, the message is written to LOG at INFO; the level only
            // decides the filter and how much detail is logged.
            switch (Objects.requireNonNull(level)) {
				// Only errors also carry the source and line number.
				case LEVEL_ERROR ->
                    LOG.info("Console message received: level={}, message=\"{}\", source=\"{}\", lineNumber={}",
                            level,
                            consoleMessage.message(),
                            consoleMessage.source(),
                            consoleMessage.lineNumber());
				default ->
                    LOG.info("Console message received: level={}, message=\"{}\"", level,
                            consoleMessage.message());
            }
        });
    }
}
