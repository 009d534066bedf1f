package com.dorlera.browserlock.commons.service;

import static com.dorlera.browserlock.commons.process.PalProcess.ProcessAction.ALLOW;
import static com.dorlera.browserlock.commons.process.PalProcess.ProcessAction.PAUSE;
import static com.dorlera.browserlock.commons.process.PalProcess.ProcessAction.TERMINATE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlera.browserlock.commons.http.HttpClientUtility;
import com.dorlera.browserlock.commons.process.PalProcess;
import com.dorlera.browserlock.commons.process.ProcessActionList;
import com.dorlera.browserlock.commons.process.ProcessActionListReader;
import com.dorlera.browserlock.commons.util.LocalSDSConfigUtility;
import com.dorlera.browserlock.commons.util.PropertyReader;
import com.dorlera.testsupport.RecordingServer;
import com.dorlera.testsupport.RecordingServer.Request;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The SDS services against a plain HTTP server on 127.0.0.1: they take the SDS base URL as given (only the
 * program's start-up checks it against the fixed hosts), so no TLS is needed here.
 */
class SdsServicesTest {

    private static final String APP = "BROWSERLOCKWIN";
    /**
     * Folder where the services keep encrypted SDS answers, under the temporary user.home.
     */
    private static final Path CACHE;

    static {
        try {
            // The local SDS cache lives under user.home, read once when LocalSDSConfigUtility loads.
            Path home = Files.createTempDirectory("sds-home");
            // This runs in the static block so it happens before any test touches
            // LocalSDSConfigUtility. Otherwise the cache would be placed under the real home
            // folder.
            System.setProperty("user.home", home.toString());
            CACHE = home.resolve("AppData/Local/BrowserLock/temp");
        } catch (Exception e) {
            // A failed setup fails class loading, so no test runs with the real user.home.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * One server serves all tests; each test sets the answer it needs before calling.
     */
    private static RecordingServer server;
    private static String base;

    private final String secret = PropertyReader.getSecretKey();
    private final HttpClientUtility http = new HttpClientUtility();

    @BeforeAll
    static void startServer() throws Exception {
        server = RecordingServer.http();
        base = "http://127.0.0.1:" + server.port() + "/SecureDeliveryService";
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    @AfterEach
    void forget() {
        // The request count and the local cache start empty in every test, so a cached answer
        // cannot serve a later test.
        server.requests.clear();
        LocalSDSConfigUtility.deleteLocalConfig(APP, null);
    }

    /**
     * Checks the path, query and token claims of the last request and returns it for further
     * checks.
     */
    private static Request asked(String path, String query) throws Exception {
        Request request = server.requests.getLast();
        assertEquals("/SecureDeliveryService" + path, request.uri().getPath());
        assertEquals(query, request.uri().getQuery());
        // Every service signs its token with the base URL, not the full request URL.
        assertEquals(base, RecordingServer.claims(request).get("url"));
        assertEquals(APP, RecordingServer.claims(request).getIssuer());
        return request;
    }

    private static List<Path> cached() throws Exception {
        // The cache folder may not exist yet; no folder reads as no files kept.
        try (Stream<Path> files = Files.exists(CACHE) ? Files.list(CACHE) : Stream.empty()) {
            return files.toList();
        }
    }

    @Test
    void configIsFetchedMappedAndKeptEncryptedForOp() throws Exception {
        String json = """
                {"enableVMDetect": true, "enableUsbDetection": true, "enableSaveSdsConfigDataInLocal": true,
                 "loggingServiceUrl": "https://op-dev-1.logsvc.example/BLLoggingService",
                 "validateCertExpiryDays": null, "excludeProcessNames": ["teams"]}""";
        server.answer(200, json);
        ConfigurationService service = new ConfigurationService(APP, secret, http);

        // The last argument false means the local cache may be used. True forces a new request, as
        // shown below.
        assertEquals(json, service.retrieveConfig(base, "op", false));
        asked("/config", "application=BROWSERLOCKWIN");

        Map<String, Object> values = service.getAllConfig(json);
        assertEquals(true, values.get("enableVMDetect"));
        assertEquals(false, values.get("enableMultipleMonitorDetection"), "a key the answer leaves out is off");
        // Values come back as strings, here the default of 270.
        assertEquals("270", values.get("validateCertExpiryDays"), "JSON null takes the default");
        assertEquals("https://op-dev-1.logsvc.example/BLLoggingService", values.get("loggingServiceUrl"));
        assertEquals(List.of("teams"), ((JSONArray) values.get("excludeProcessNames")).toList());

        // enableSaveSdsConfigDataInLocal in the answer: kept encrypted, and the next OP start reads it from there.
        Path file = cached().getFirst();
        // The file name is config_ followed by 14 digits.
        assertTrue(file.getFileName().toString().matches("config_\\d{14}\\.json"), file.toString());
        // The file is read as ISO-8859-1 so any bytes decode without error. A config key readable
        // in it would mean the file was written in plain text.
        assertFalse(Files.readString(file, StandardCharsets.ISO_8859_1).contains("enableVMDetect"));
        // The delivery mode is matched without case: OP reads the file the op call wrote, so the
        // request count stays at one.
        assertEquals(json, service.retrieveConfig(base, "OP", false));
        assertEquals(1, server.requests.size());
        service.retrieveConfig(base, "op", true);
        assertEquals(2, server.requests.size(), "skipLocalPal asks the SDS again");
    }

    @Test
    void configFallsBackToDefaultsWhenTheServiceFails() throws Exception {
        ConfigurationService service = new ConfigurationService(APP, secret, http);
        server.answer(503, "down");
        assertNull(service.retrieveConfig(base, "op", false));
        // Both an error status and a refused connection give null.
        assertNull(service.retrieveConfig(RecordingServer.refusingUrl() + "/SecureDeliveryService", "op", false));
        server.answer(200, "<html>maintenance</html>");
        // A non-JSON answer is still returned as text but is not cached. getAllConfig below treats
        // it like no answer.
        String unreadable = service.retrieveConfig(base, "op", false);
        assertTrue(cached().isEmpty(), "an unreadable answer is not kept");
        String nullFlag = "{\"enableVMDetect\": null, \"enableUsbDetection\": true}";
        server.answer(200, nullFlag);
        assertEquals(nullFlag, service.retrieveConfig(base, "op", false), "a flag without a value is still an answer");

        // All three yield the same defaults. A flag set to null counts as unset, so enableVMDetect
        // takes its default of true.
        for (String answer : new String[] {null, unreadable, nullFlag}) {
            Map<String, Object> values = service.getAllConfig(answer);
            assertEquals(true, values.get("enableVMDetect"));
            assertEquals(true, values.get("enableMultipleMonitorDetection"));
            assertEquals(true, values.get("enableStoppingOnShutdownFileChanged"));
            assertEquals(false, values.get("enableSaveSdsConfigDataInLocal"));
            assertEquals("270", values.get("validateCertExpiryDays"));
            assertTrue(((JSONArray) values.get("excludeProcessNames")).isEmpty());
        }
    }

    @Test
    void deliveryConfigBecomesTheForensicFlags() throws Exception {
        DeliveryConfigurationService service = new DeliveryConfigurationService(APP, secret, http);
        server.answer(200, """
                {"virtualMachineAllowed": false, "multiMonitorsAllowed": true, "vpnAllowed": false,
                 "anonymousIPDetection": true, "allowNativeZoom": false}""");

        // Arguments are client code, platform and delivery mode; the query lists them as
        // deliveryMode, client, application.
        String answer = service.fetchDeliveryConfig(base, "VMBLOCK", "win", "op", false);
        asked("/deliveryConfigs/bl/win", "deliveryMode=op&client=VMBLOCK&application=BROWSERLOCKWIN");
        assertEquals(Map.of("virtualMachineAllowed", false, "multiMonitorsAllowed", true, "vpnAllowed", false,
                "anonymousIPDetection", true, "allowNativeZoom", false), service.getAllDeliveryConfig(answer));
        assertEquals(answer, service.fetchDeliveryConfig(base, "VMBLOCK", "win", "op", false));
        assertEquals(1, server.requests.size(), "OP keeps the answer in the local cache");

        // No answer, or one lacking a key: VM and multiple monitors not allowed, VPN and zoom allowed.
        Map<String, Object> defaults = Map.of("virtualMachineAllowed", false, "multiMonitorsAllowed", false,
                "vpnAllowed", true, "anonymousIPDetection", true, "allowNativeZoom", true);
        server.answer(404, "No such client");
        // A 404 gives null.
        assertNull(service.fetchDeliveryConfig(base, "VMOK", "win", "ap", false));
        assertEquals(defaults, service.getAllDeliveryConfig(null));
        assertEquals(defaults, service.getAllDeliveryConfig("{\"virtualMachineAllowed\": true}"));
        // An empty client code gives null before any request is made, so the count stays at two.
        assertNull(service.fetchDeliveryConfig(base, "", "win", "ap", false));
        assertEquals(2, server.requests.size(), "without a client code nothing is asked");
    }

    @Test
    void palAnswerBecomesTheProcessListAndTheBundledPalStandsInWhenTheServiceFails() throws Exception {
        server.answer(200, """
                {"snapshotHashCode": "test-pal-7", "client": "VMOK", "deliveryMode": "op", "processActionList": {
                  "nocategory": {"processes": [], "services": []},
                  "allowed": {"processes": [{"executableName": "java"}], "services": []},
                  "paused": {"processes": [{"executableName": "XLogo"}], "services": []},
                  "prohibited": {"processes": [{"executableName": "xeyes", "knownHashes": ["ab12"]}],
                                 "services": [{"executableName": "remoted"}]}}}""");
        // Each loadPal on this instance replaces the list that getProcessActionList returns.
        ProcessActionListReader reader = ProcessActionListReader.getInstance();

        reader.loadPal("pal-win.js", "win", APP, secret, base, "VMOK", "op", false, false);
        asked("/pal/bl/win", "client=VMOK&deliveryMode=op&application=BROWSERLOCKWIN");
        ProcessActionList pal = reader.getProcessActionList();
        assertEquals("test-pal-7", pal.getSnapshotHashCode());
        // Names are lower-cased (XLogo becomes xlogo). Prohibited services join the processes,
        // with TERMINATE like prohibited processes.
        assertEquals(Map.of("java", ALLOW, "xlogo", PAUSE, "xeyes", TERMINATE, "remoted", TERMINATE),
                pal.getWindows().stream().collect(Collectors.toMap(PalProcess::getProcessName, PalProcess::getAction)));
        assertEquals(List.of("ab12"), pal.getWindows().stream().filter(p -> p.getAction() == TERMINATE)
                .findFirst().orElseThrow().getKnownHashes());
        assertTrue(cached().isEmpty(), "the PAL is kept only with enableSaveSdsConfigDataInLocal");

        server.answer(503, "");
        // On a 503 the bundled pal-win.js is loaded instead; its snapshot code differs from the
        // served one.
        reader.loadPal("pal-win.js", "win", APP, secret, base, "VMOK", "op", false, false);
        assertEquals("local-pal-win-1", reader.getProcessActionList().getSnapshotHashCode());
        assertFalse(reader.getProcessActionList().getWindows().isEmpty());
    }

    @Test
    void minimumVersionIsFetchedAndComparedByMajorVersion() throws Exception {
        ConfigurationService service = new ConfigurationService(APP, secret, http);
        server.answer(200, "2");
        // The minimum version is returned as the raw body.
        assertEquals("2", service.retrieveClientMinimumVersion(base, "NEWMIN", "op", false, false));
        asked("/minBrowserVersion", "application=BROWSERLOCKWIN&clientCode=NEWMIN");
        // Only the major part counts: 1.9.9 is older than 2, while 1.0.0 is not older than 1.
        assertTrue(service.isCurrentVersionOlder(2, "1.9.9", false));
        assertFalse(service.isCurrentVersionOlder(1, "1.0.0", false));
        assertFalse(service.isCurrentVersionOlder(2, "1.0.0", true), "never older in the dev profile");
        assertFalse(service.isCurrentVersionOlder(2, "one.0", false), "an unreadable version is not older");

        server.answer(500, "");
        // A failed call gives an empty string, whereas the config calls above give null.
        assertEquals("", service.retrieveClientMinimumVersion(base, "NEWMIN", "op", false, false));
    }
}
