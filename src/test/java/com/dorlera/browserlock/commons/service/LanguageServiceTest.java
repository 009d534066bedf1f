package com.dorlera.browserlock.commons.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlera.browserlock.commons.constants.UIConstants;
import com.dorlera.browserlock.commons.parser.CommandLineArgumentParser;
import com.dorlera.browserlock.win.config.WinBrowserLockConfig;

import java.io.IOException;
import java.text.MessageFormat;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** -ln: the language file's texts replace the view texts; a code without a file leaves the English ones. */
class LanguageServiceTest {

    @Test
    void languageFileTextsReplaceTheViewTexts() throws Exception {
        LanguageService service = new LanguageService();
        JSONObject english = service.getLanguageJson("EN", "us");
        // The constants are public and static, so they are set to a marker first. This shows the
        // mapping really overwrote them.
        UIConstants.BUTTON_AGREE = "before";
        UIConstants.MESSAGE_BL_LOW_PROCESS_COUNT = "before";

        service.mapKeysToConstant(english);

        assertEquals(english.getString("button.agree"), UIConstants.BUTTON_AGREE);
        // Some constants get a prefix: the phase-1 loading text starts with NEXT_LINE.
        assertEquals(UIConstants.NEXT_LINE + english.getString("message.loading.phase1.securingComputer"),
                UIConstants.MESSAGE_PHASE1_DISPLAY1_LOAD_BL);
        assertEquals(english.getString("blDetectedVPNConnected"), UIConstants.BL_DETECTED_VPN_CONNECTED);
        // The last key mapped: every key before it is in the file, or the mapping would have stopped there.
        assertEquals(english.getString("message.lowProcessCountCheck"), UIConstants.MESSAGE_BL_LOW_PROCESS_COUNT);
        // With a language set, the minimum version view formats the file's text with MessageFormat.
        assertTrue(MessageFormat.format(UIConstants.MESSAGE_BL_MIN_VERSION, "1.0.0", "2").contains("1.0.0 is below minimum version 2"));

        assertThrows(IOException.class, () -> service.getLanguageJson("fr", "FR"),
                "no file: the caller catches this and keeps the English texts");
    }

    @Test
    void languageIsTakenOnlyForOpDeliveryAndListedCodes() {
        // The permission is set only while the three configs are made and is cleared before
        // parsing. The permission read at construction is what counts, not the property at parse
        // time.
        System.setProperty("app.allowParams", "true");
        WinBrowserLockConfig op = new WinBrowserLockConfig();
        WinBrowserLockConfig ap = new WinBrowserLockConfig();
        WinBrowserLockConfig unlisted = new WinBrowserLockConfig();
        System.clearProperty("app.allowParams");

        // A lower-case region is accepted and stored as given.
        assertTrue(new CommandLineArgumentParser(op).parse("-ln", "fr-ca"));
        assertEquals("fr-ca", op.getBlLanguage());
        // With -dm ap the arguments are still accepted, but the language is not taken.
        assertTrue(new CommandLineArgumentParser(ap).parse("-dm", "ap", "-ln", "fr-CA"));
        assertNull(ap.getBlLanguage());
        // A code that is not listed is ignored rather than refused.
        assertTrue(new CommandLineArgumentParser(unlisted).parse("-ln", "xx-YY"));
        assertNull(unlisted.getBlLanguage());
        // A config made without any permission refuses -ln.
        assertFalse(new CommandLineArgumentParser(new WinBrowserLockConfig()).parse("-ln", "fr-CA"),
                "a taken language needs a permission");
    }
}
