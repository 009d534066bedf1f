package com.dorlera.exam.securerenderingengine.log.appender;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.dorlera.exam.securerenderingengine.SREBrowser;

import org.slf4j.LoggerFactory;

/**
 * The {@code ABEAppender} is used to send log messages to the ABE.
 */
public class ABEAppender extends AppenderBase<ILoggingEvent> {

    @Override
    protected void append(ILoggingEvent eventObject) {

        // Checked on every event so a runtime change to the root level takes effect at once.
        Logger rootLogger = (Logger) LoggerFactory.getLogger( "ROOT" );

        String messageString = eventObject.getMessage();

        // Browser message traffic is not forwarded, and nothing is forwarded while root debug logging is on
        if ( !messageString.contains("onMessage jxBrowser") && !messageString.contains("Console message received") && !rootLogger.isDebugEnabled() ) {
            // The formatted message is sent, so parameter placeholders are already filled in.
            SREBrowser.logToAbe(eventObject.getFormattedMessage(), eventObject.getLevel().levelStr);
        }

    }
}
