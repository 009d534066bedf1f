/*
 * Loads a translation table for one language and country from the classpath and copies its strings
 * into the static UIConstants fields that the UI displays. getLanguageJson builds a resource name
 * from the two codes, reads that resource as UTF-8 text and parses it into a JSONObject.
 * mapKeysToConstant takes such an object and assigns each message, button, license and alert field
 * from a fixed key. The two methods keep no instance state. Their only shared state is the static
 * UIConstants fields, which mapKeysToConstant overwrites in place, so translated text shows only
 * after a loaded object has been passed to it.
 */
package com.dorlera.browserlock.commons.service;

import com.dorlera.browserlock.commons.constants.UIConstants;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for loading and processing language localization (XLIFF) files.
 */
public class LanguageService {

    private static final Logger LOG = LoggerFactory.getLogger(LanguageService.class);

    /**
     * Loads the localization JSON from bundled resources based on the language and country codes.
     * Properly closes the InputStream using try-with-resources.
     *
     * @param languageCode the language code (e.g., "en", "es")
     * @param countryCode  the country code (e.g., "US")
     * @return JSONObject containing the local language mappings
     * @throws IOException if the resource is missing or an I/O error occurs reading it
     */
    public JSONObject getLanguageJson(String languageCode, String countryCode) throws IOException {
        // Language and country are case-normalised with Locale.ROOT so that locale-specific case
        // rules, such as the Turkish dotted i, cannot change the file name. For example, "EN" and
        // "us" become "enUS.json". A null code throws NullPointerException here, before any
        // resource lookup.
        String xliffFile = languageCode.toLowerCase(Locale.ROOT) + countryCode.toUpperCase(Locale.ROOT) + ".json";
        // A missing resource makes getResourceAsStream return null, reported as the declared
        // IOException; try-with-resources still handles the null stream.
        try (InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream("browserlockXliffs/" + xliffFile)) {
            if (is == null) {
                // The message holds the full resource path, so a log of this IOException shows
                // which language file was not found.
                throw new FileNotFoundException("No language resource browserlockXliffs/" + xliffFile);
            }
            // The whole resource is read into memory and decoded as UTF-8 explicitly, so non-Latin
            // translations do not depend on the platform default charset.
            String languageText = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            // Empty content returns an empty JSONObject, because parsing "" would throw. Non-empty
            // text that is not valid JSON throws JSONException. That is unchecked, so it escapes
            // this method even though only IOException is declared.
            if (StringUtils.isNotEmpty(languageText)) {
                return new JSONObject(languageText);
            }
            // With an empty object, mapKeysToConstant fails on its first key and changes no
            // UIConstants field.
            return new JSONObject();
        }
    }

    /**
     * Maps language JSON keys to UIConstants fields for UI display.
     *
     * @param languageJson JSONObject containing language key-value mappings
     */
    public void mapKeysToConstant(JSONObject languageJson) {
        // Each get throws JSONException when its key is absent, which jumps straight to the catch.
        // Fields assigned before the missing key hold the new language, and fields after it keep
        // their earlier values. A value that is present but not a string fails the cast with
        // ClassCastException. That is not caught and reaches the caller.
        try {
            // An empty JSONObject prints as "{}", so this check passes and the empty case is
            // handled by the JSONException catch. A null languageJson throws NullPointerException
            // here, before the try can help.
            if (StringUtils.isNotEmpty(languageJson.toString())) {
                JSONObject configObject = languageJson;
                UIConstants.MESSAGE_CANCEL_TO_QUIT = (String) configObject.get("message.cancelToClose");
                UIConstants.MESSAGE_LOAD_BL = (String) configObject.get("message.loadBl");
                UIConstants.MESSAGE_BL_RUNNING_ON_VM = (String) configObject.get("message.runningOnVM");
                UIConstants.MESSAGE_BL_MIN_VERSION = (String) configObject.get("message.minimumVersion");
                UIConstants.MESSAGE_BL_MIN_VERSION_SDS_DOWN = (String) configObject.get("message.minVersionSdsDown");
                UIConstants.MESSAGE_INVALID_BL_ARGS = (String) configObject.get("message.invalidArgs");
                UIConstants.MESSAGE_CTR_ATL_DEL_BL_TERMINATION = (String) configObject.get("message.ctrlAltDelPressed");
                UIConstants.MESSAGE_ERROR_PRINTING = (String) configObject.get("message.errorPrinting");
                UIConstants.MESSAGE_SHUTDOWN_BL_CONFIRMATION = (String) configObject.get("message.shutdownConfirmation");
                UIConstants.MESSAGE_BL_MULTI_MONITOR = (String) configObject.get("message.multipleMonitorsOnLaunch");
                UIConstants.MESSAGE_BL_MULTI_MONITOR_EXAM_LAUNCH = (String) configObject.get("message.multipleMonitorsDuringExam");
                UIConstants.MESSAGE_PUBLIC_KEY_MISMATCH = (String) configObject.get("message.newPublicKeyMismatch");
                UIConstants.MESSAGE_WINDOWS_SYSTEM_SETTINGS_RUNNING = (String) configObject.get("message.windowsSystemSettingsRunning");
                UIConstants.MESSAGE_FOCUS_FILE_EXPLORER = (String) configObject.get("message.accessProhibited");
                // The loading-screen texts that start with UIConstants.NEXT_LINE begin on a new
                // line. get never returns null, so concat always receives a string or is never
                // reached.
                UIConstants.MESSAGE_PHASE1_DISPLAY1_LOAD_BL = UIConstants.NEXT_LINE.concat((String) configObject.get("message.loading.phase1.securingComputer"));
                UIConstants.MESSAGE_PHASE1_DISPLAY4_LOAD_BL = UIConstants.NEXT_LINE.concat((String) configObject.get("message.loading.phase1.gratitude"));
                UIConstants.MESSAGE_PHASE2_DISPLAY1_LOAD_BL = UIConstants.NEXT_LINE.concat((String) configObject.get("message.loading.phase2.stillSecuringComputer"));
                UIConstants.MESSAGE_PHASE1_DISPLAY2_OP_LOAD_BL = UIConstants.NEXT_LINE.concat((String) configObject.get("message.loading.phase1.onVuePolicies"));
                UIConstants.MESSAGE_PHASE2_DISPLAY2_OP_LOAD_BL = UIConstants.NEXT_LINE.concat((String) configObject.get("message.loading.phase2.onVuePolicies"));
                UIConstants.MESSAGE_PHASE1_DISPLAY2_AP_LOAD_BL = (String) configObject.get("message.loading.phase1.expectedDuration");
                // The key "message.loading.phase2.extraTime" feeds three fields: this one,
                // MESSAGE_PHASE1_DISPLAY2_PVR_LOAD_BL and MESSAGE_PHASE2_DISPLAY2_OP_LOAD_BL1.
                // Editing that one translation changes all three texts.
                UIConstants.MESSAGE_PHASE2_DISPLAY2_AP_LOAD_BL = (String) configObject.get("message.loading.phase2.extraTime");
                UIConstants.MESSAGE_PHASE1_DISPLAY1_PVR_LOAD_BL = (String) configObject.get("message.loading.phase1.display1.pvrLoadBl");
                UIConstants.MESSAGE_PHASE1_DISPLAY2_PVR_LOAD_BL = (String) configObject.get("message.loading.phase2.extraTime");
                UIConstants.BL_LAUNCHED_WITH_USB_STORAGE_DEVICE_ATTACHED = (String) configObject.get("message.blLaunchedWithUsbStorageDevice");
                UIConstants.BL_DETECTED_USB_STORAGE_DEVICE_ATTACHED = (String) configObject.get("message.blDetectedUsbStorageDevice");
                UIConstants.BUTTON_YES = (String) configObject.get("button.yes");
                UIConstants.BUTTON_NO = (String) configObject.get("button.no");
                UIConstants.BUTTON_AGREE = (String) configObject.get("button.agree");
                UIConstants.BUTTON_DISAGREE = (String) configObject.get("button.disagree");
                UIConstants.BUTTON_OK = (String) configObject.get("button.ok");
                UIConstants.BUTTON_CANCEL = (String) configObject.get("button.cancel");
                UIConstants.BUTTON_CLOSE_TAB_ACCESSIBLE_HELP = (String) configObject.get("button.closeTab.accessibleHelp");
                UIConstants.BUTTON_CLOSE_TAB_TOOLTIP = (String) configObject.get("button.closeTab.tooltip");
                UIConstants.BUTTON_GO_BACK_TOOLTIP = (String) configObject.get("button.goBack.tooltip");
                UIConstants.BUTTON_GO_FORWARD_TOOLTIP = (String) configObject.get("button.goForward.tooltip");
                UIConstants.BUTTON_HOME_TOOLTIP = (String) configObject.get("button.home.tooltip");
                UIConstants.BUTTON_MORE_TABS_TOOLTIP = (String) configObject.get("button.moreTabs.tooltip");
                UIConstants.BUTTON_REFRESH_TOOLTIP = (String) configObject.get("button.refresh.tooltip");
                UIConstants.ZOOMTEXT_NO_ACCOMMODATION = (String) configObject.get("message.zoomtext.no.accommodation");
                UIConstants.JAWS_NO_ACCOMMODATION = (String) configObject.get("message.jaws.no.accommodation");
                UIConstants.NVDA_NO_ACCOMMODATION = (String) configObject.get("message.nvda.no.accommodation");
                UIConstants.FUSION_NO_ACCOMMODATION = (String) configObject.get("message.fusion.no.accommodation");
                UIConstants.MAGNIFIER_NO_ACCOMMODATION = (String) configObject.get("message.magnifier.no.accommodation");
                UIConstants.NARRATOR_NO_ACCOMMODATION = (String) configObject.get("message.narrator.no.accommodation");
                UIConstants.DRAGON_NO_ACCOMMODATION = (String) configObject.get("message.dragon.no.accommodation");
                UIConstants.ACCOMMODATION_NO_ZOOMTEXT = (String) configObject.get("message.accommodation.no.zoomtext");
                UIConstants.ACCOMMODATION_NO_JAWS = (String) configObject.get("message.accommodation.no.jaws");
                UIConstants.ACCOMMODATION_NO_NVDA = (String) configObject.get("message.accommodation.no.nvda");
                UIConstants.ACCOMMODATION_NO_FUSION = (String) configObject.get("message.accommodation.no.fusion");
                UIConstants.ACCOMMODATION_NO_MAGNIFIER = (String) configObject.get("message.accommodation.no.magnifier");
                UIConstants.ACCOMMODATION_NO_NARRATOR = (String) configObject.get("message.accommodation.no.narrator");
                UIConstants.ACCOMMODATION_NO_DRAGON = (String) configObject.get("message.accommodation.no.dragon");
                // The Windows and macOS license texts both come from the same language file, so
                // each translation file must carry both keys, whatever platform is running.
                UIConstants.WIN_LICENSE = (String) configObject.get("license.win");
                UIConstants.OSX_LICENSE = (String) configObject.get("license.mac");
                UIConstants.SECURITY = (String) configObject.get("alert.title.security");
                UIConstants.MESSAGE_AUTOMATIC_TERMINATION1 = (String) configObject.get("message.applicationsNotAllowed");
                UIConstants.MESSAGE_AUTOMATIC_TERMINATION2 = (String) configObject.get("message.automaticTermination");
                UIConstants.MESSAGE_MANUAL_TERMINATION1 = (String) configObject.get("message.applicationsNotAutoShutdown");
                UIConstants.MESSAGE_MANUAL_TERMINATION2 = (String) configObject.get("message.okAfterManualShutdown");
                UIConstants.BL_LAUNCHED_WITH_VPN_CONNECTED = (String) configObject.get("message.bLaunchedWithtVPNConnected");
                UIConstants.BL_DETECTED_VPN_CONNECTED = (String) configObject.get("blDetectedVPNConnected");

                // The confirmation title and the close-and-relaunch texts follow the same
                // missing-key rule. If any one of them is absent, none of the assignments after it
                // runs.
                UIConstants.CONFIRMATION = (String) configObject.get("message.confirmation");
                UIConstants.MESSAGE_PHASE2_DISPLAY2_OP_LOAD_BL1 = (String) configObject.get("message.loading.phase2.extraTime");
                UIConstants.MESSAGE_CTR_ATL_DEL_BL_TERMINATION1 = (String) configObject.get("message.restartToContinue");
                UIConstants.MESSAGE_PHASE1_DISPLAY2_OP_LOAD_BL1 = (String) configObject.get("message.minutesToLoad");
                UIConstants.MESSAGE_PHASE3_DISPLAY2_OP_LOAD_BL = UIConstants.NEXT_LINE.concat((String) configObject.get("message.loading.phase3.clickCloseAndRelaunchExam"));
                UIConstants.TRY_AGAIN = (String) configObject.get("button.closeAndRelaunch");

                // Phase 3 has separate texts per delivery style. Only some of them carry the
                // NEXT_LINE prefix, so their layout on screen differs.
                UIConstants.MESSAGE_PHASE3_DISPLAY2_AP_LOAD_BL = (String) configObject.get("message.loading.phase3.clickCloseAndRelaunchBL");
                UIConstants.MESSAGE_PHASE3_DISPLAY3_OP_LOAD_BL = UIConstants.NEXT_LINE.concat((String) configObject.get("message.loading.phase3.opVpn"));
                UIConstants.MESSAGE_PHASE3_DISPLAY3_AP_LOAD_BL = (String) configObject.get("message.loading.phase3.networkReqOP");

                UIConstants.MESSAGE_PHASE3_DISPLAY2_PVR_LOAD_BL = (String) configObject.get("message.loading.phase2.takingLonger");
                UIConstants.MESSAGE_PHASE3_DISPLAY3_PVR_LOAD_BL = (String) configObject.get("message.loading.phase3.thankYouPatience");
                UIConstants.MESSAGE_PHASE3_DISPLAY1_PVR_LOAD_BL = UIConstants.NEXT_LINE.concat((String) configObject.get("message.loading.phase3.hmUnusual"));
                // The screen-sharing and remote-desktop messages are read in the same pass as
                // every other key. A translation file that lacks them stops mapping at this point.
                UIConstants.BL_LAUNCHED_WITH_SCREEN_SHARED = (String) configObject.get("message.macScreensharing");
                UIConstants.BL_DETECTED_RDP_CONNECTED = (String) configObject.get("message.blDetectedRDPConnected");
                UIConstants.BL_LAUNCHED_WITH_RDP_CONNECTED = (String) configObject.get("message.bLaunchedWithRDPConnected");
                // This is the last assignment. Reaching it means every key above was present and
                // every value was a string.
                UIConstants.MESSAGE_BL_LOW_PROCESS_COUNT = (String) configObject.get("message.lowProcessCountCheck");
            } else {
                // No field is changed in this branch. UIConstants keep whatever values they held
                // before the call, despite the log text.
                LOG.error("Cannot get selected language JSON, defaulting to en-US");
            }
        } catch (JSONException e) {
            // The exception message, which for a missing key names that key, fills the
            // placeholder. The exception is not rethrown, so the caller returns normally and
            // cannot tell that the mapping stopped partway.
            LOG.error("Failed to parse localization JSON for key '{}'.", e.getMessage());
        }
    }
}
