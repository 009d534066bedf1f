package com.dorlera.browserlock.commons.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlera.browserlock.win.config.WinBrowserLockConfig;
import com.dorlera.exam.securerenderingengine.engine.SecureRenderingEngineBuilder;
import com.dorlera.exam.securerenderingengine.engine.SecureRenderingEngineImpl;

import java.util.List;

import org.junit.jupiter.api.Test;

class WhitelistArgumentTest {

    @Test
    void whitelistFromTheCommandLineHoldsTheHostsAsGivenAndTheEngineAllowsThem() {
        // -wu needs app.allowParams, and the config reads it when made, so the property is set
        // before construction.
        System.setProperty("app.allowParams", "true");
        WinBrowserLockConfig config = new WinBrowserLockConfig();

        new CommandLineArgumentParser(config).parse("-u", "https://exam.delivery.example/launch",
                "-wu", "a.example,b.example");

        // The comma-separated value is split, but each host is kept as given, with no scheme
        // added.
        assertEquals(List.of("a.example", "b.example"), config.getWhiteListUrls());
        SecureRenderingEngineImpl sre = new SecureRenderingEngineBuilder().addWhiteListUrls(config.getWhiteListUrls()).build();
        assertTrue(sre.isUrlAllowed("https://a.example/start"));
        assertTrue(sre.isUrlAllowed("https://www.b.example/page"));
        assertFalse(sre.isUrlAllowed("https://c.example/"));
    }
}
