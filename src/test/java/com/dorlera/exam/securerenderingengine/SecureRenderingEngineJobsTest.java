package com.dorlera.exam.securerenderingengine;

import static com.dorlera.exam.securerenderingengine.SreHarness.EVENTS;
import static com.dorlera.exam.securerenderingengine.SreHarness.awaitEvent;
import static com.dorlera.exam.securerenderingengine.SreHarness.fn;
import static com.dorlera.exam.securerenderingengine.SreHarness.main;
import static com.dorlera.exam.securerenderingengine.SreHarness.obj;
import static com.dorlera.exam.securerenderingengine.SreHarness.page;
import static com.dorlera.exam.securerenderingengine.SreHarness.sre;
import static com.dorlera.exam.securerenderingengine.SreHarness.until;
import static com.dorlera.exam.securerenderingengine.SreHarness.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.dorlera.exam.securerenderingengine.engine.SecureRenderingEngineBuilder;
import com.dorlera.exam.securerenderingengine.engine.SecureRenderingEngineImpl;
import com.dorlera.exam.securerenderingengine.jxbrowser.browser.ConsoleLoggingConfigurer;
import com.dorlera.exam.securerenderingengine.jxbrowser.engine.CertificateValidity;
import com.dorlera.testsupport.Fx;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.js.ConsoleMessage;
import com.teamdev.jxbrowser.js.ConsoleMessageLevel;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.media.MediaDevice;
import com.teamdev.jxbrowser.permission.PermissionType;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * The rendering engine's own jobs (URL kinds, page bridge, printing, engine settings, logging,
 * popups, data usage, shutdown), one engine started for the class and stopped by the last test.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SecureRenderingEngineJobsTest {

    /**
     * URLs built from BASE are on the whitelist given below; the exit, error and resumable URIs
     * come from it too, so loads of them reach the listener.
     */
    private static final String BASE = "https://exam.delivery.example/";
    /**
     * The verifier returns whatever this holds when it is called, so a test sets it before each
     * load; until then the answer is UNKNOWN.
     */
    private static final AtomicReference<CertificateValidity> CERT_ANSWER = new AtomicReference<>(CertificateValidity.UNKNOWN);
    /**
     * Filled by the verifier callback and read by the test, hence a list that allows reads while
     * entries are added.
     */
    private static final List<String> CERT_SUBJECTS = new CopyOnWriteArrayList<>();

    /**
     * One engine serves all ordered tests, and the Order(10) test stops it, so no test may be
     * ordered after that one.
     */
    @BeforeAll
    static void startEngine() throws Exception {
        SreHarness.start(new SecureRenderingEngineBuilder()
                .withExitUri(URI.create(BASE + "exit"))
                .withErrorUri(URI.create(BASE + "error"))
                .withResumableUri(URI.create(BASE + "resume"))
                .addWhiteListUrls(List.of("exam.delivery.example", "127.0.0.1"))
                .addProxyConfig("proxy.example:3128")
                .addNoProxyUrls("localhost")
                .withCustomCertificateVerifier(Set.of(certificate -> {
                    // Each check records one subject, so the certificate test can count checks per
                    // load.
                    CERT_SUBJECTS.add(certificate.getSubjectX500Principal().getName());
                    // Read at check time, so each load sees the answer set just before it.
                    return CERT_ANSWER.get();
                })), BASE + "launch", Level.INFO);
    }

    /** The page's window.open; the popup's stage becomes the engine's stage. */
    private static SREBrowser popup(String url, String name) throws Exception {
        // Taken before the open, so the wait below can tell when the engine's stage has been
        // swapped for the popup's.
        Stage before = Fx.call(SecureRenderingEngineImpl::getStage);
        assertNotNull(window(main.getJxBrowser()).call("open", url, name));
        // The popup's browser must already be listed with its URL when open returns, or this
        // throws. Matching by URL means each caller must use a distinct URL. The list is copied
        // because it can change while it is read.
        SREBrowser popup = List.copyOf(SREBrowser.getBROWSERS()).stream().filter(b -> url.equals(b.getJxBrowser().url())).findFirst().orElseThrow();
        until(() -> Fx.call(() -> SecureRenderingEngineImpl.getStage() != before && SecureRenderingEngineImpl.getStage().isShowing()),
                "the popup's stage");
        return popup;
    }

    @Test
    @Order(1)
    void networkDataUsageIsCountedAndReportedEvery30Seconds() throws Exception {
        List<Long> sent = new CopyOnWriteArrayList<>();
        List<Long> received = new CopyOnWriteArrayList<>();
        List<Long> bandwidth = new CopyOnWriteArrayList<>();
        JsObject monitor = obj(main.getJxBrowser(), "");
        monitor.putProperty("logNetworkDataUsedBytes", fn(a -> {
            sent.add(Long.parseLong((String) a[0]));
            received.add(Long.parseLong((String) a[1]));
        }));
        monitor.putProperty("logNetworkBandwidthUsedBytes", fn(a -> bandwidth.add(Long.parseLong((String) a[0]))));
        window(main.getJxBrowser()).putProperty("m$", monitor);
        String usage = BASE + "usage";
        String test = BASE + "bandwidthTest.jpg";

        List<SREBrowser> popups = List.of(popup(usage, "usage"), popup(test, "bandwidth"));
        // Reports come every 30 s, so 65 s allows for two periods plus slack before giving up.
        until(() -> !bandwidth.isEmpty(), "the 30 s report", 65_000);

        // Exactly one bandwidth report, counting the test image URL's length: 47 characters.
        assertEquals(List.of((long) test.length()), bandwidth);
        long sentSum = sent.stream().mapToLong(Long::longValue).sum();
        // The sent and received sums must match each other.
        assertEquals(sentSum, received.stream().mapToLong(Long::longValue).sum());
        // The first report runs at start, before or after the delivery page's own load.
        assertTrue(sentSum == usage.length() || sentSum == usage.length() + (BASE + "launch").length(), "sent " + sentSum);
        // Disposed here, so the printing test finds main as the only listed browser.
        popups.forEach(SREBrowser::dispose);
    }

    @Test
    @Order(2)
    void whitelistAndUrlKindsReachTheListener() throws Exception {
        Browser browser = main.getJxBrowser();
        // elsewhere.example is not whitelisted. After the flush the URL must still be the launch
        // page and no event may name it.
        sre.loadSREWithURL(URI.create("https://elsewhere.example/x"));
        Fx.flush();
        assertEquals(BASE + "launch", browser.url());

        // With a query string this is not the error URI, so it is reported only as a plain URI
        // change.
        sre.loadSREWithURL(URI.create(BASE + "error?retry=1"));
        awaitEvent("uri:" + BASE + "error?retry=1");
        assertFalse(EVENTS.contains("error"));
        sre.loadSREWithURL(URI.create(BASE + "error"));
        awaitEvent("error");
        sre.loadSREWithURL(URI.create("http://www.exam.delivery.example/resume"));
        awaitEvent("resumable");
        sre.loadSREWithURL(URI.create(BASE + "exit"));
        awaitEvent("exit");
        assertFalse(EVENTS.stream().anyMatch(event -> event.contains("elsewhere")), EVENTS::toString);
    }

    @Test
    @Order(3)
    void pageBridgeReachesListenerAndState() throws Exception {
        Client client = page(main.getJxBrowser(), "client");
        ABEInternal abe = page(main.getJxBrowser(), "ABEInternal");
        assertEquals(List.of("BrowserLockWin", "9.1", "rel-7"), List.of(client.getAppName(), client.getAppVersion(), client.getAppReleaseID()));
        assertTrue(client.isSecureBrowser());
        sre.setHistogram("histogram-1");
        sre.setClipboardToken("clip-1");
        assertEquals(List.of("histogram-1", "clip-1"), List.of(client.getHistogram(), client.getClipboardToken()));

        assertNotNull(client.createTokenForDriver("PDRI", "challenge"));
        awaitEvent("token:PDRI");
        client.logRegistration("REG-1");
        awaitEvent("registration:REG-1");
        client.setRunningMode("practice");
        awaitEvent("runningMode:practice");
        client.startBreak();
        awaitEvent("break");
        client.handleAccommodations("{\"zoom\":2}");
        awaitEvent("accommodations:{\"zoom\":2}");
        abe.handleAccommodations("{}");
        awaitEvent("accommodations:{}");

        // A second stage takes the focus so that focusDriver has something to take it back from.
        Stage other = Fx.call(() -> {
            Stage stage = new Stage();
            stage.show();
            stage.requestFocus();
            return stage;
        });
        until(() -> Fx.call(other::isFocused), "the other window to take the focus");
        abe.focusDriver();
        until(() -> Fx.call(SreHarness.stage::isFocused), "the driver window to take the focus");
        // Closed so that later tests see no extra window.
        Fx.run(other::close);

        // The whitelist came from the builder as an unmodifiable list; the page adds to it.
        abe.addWhitelistUrls(List.of("*.added.example"));
        // The added *.added.example pattern matches a host two levels below added.example.
        sre.loadSREWithURL(URI.create("https://a.b.added.example/more"));
        awaitEvent("uri:https://a.b.added.example/more");
    }

    @Test
    @Order(4)
    void printingWithoutPrinterReportsPrinterErrorAndWorksTheAbeQueue() throws Exception {
        Client client = page(main.getJxBrowser(), "client");
        // No printer is available here, so printing the main page reports PRINTER_ERROR with no
        // report URL.
        client.nativePrint();
        awaitEvent("score:PRINTER_ERROR:null");
        sre.printCurrentPage();
        awaitEvent("score:PRINTER_ERROR:null");

        String first = BASE + "report1";
        String second = BASE + "report2";
        ABEInternal abe = page(main.getJxBrowser(), "ABEInternal");
        // Both URLs are reported as received; their windows are then awaited and handled in list
        // order.
        abe.setScoreReportUrls(List.of(first, second));
        awaitEvent("score:PRINTABLE_SCORE_REPORT_URL_RECEIVED:" + first);
        awaitEvent("score:PRINTABLE_SCORE_REPORT_URL_RECEIVED:" + second);
        // Checked on the FX thread because reportBrowser reads the window's scene.
        until(() -> Fx.call(() -> reportBrowser(first)) != null, "the first report's window");
        Client report = page(reportBrowser(first).getJxBrowser(), "client");
        report.nativePrint();
        awaitEvent("score:PRINTER_ERROR:" + first);
        until(() -> Fx.call(() -> reportBrowser(second)) != null, "the next report's window");
        ABEInternal secondPage = page(reportBrowser(second).getJxBrowser(), "ABEInternal");
        secondPage.noScoreReport(second);
        awaitEvent("score:NO_SCORE_REPORT:" + second);

        sre.closeScoreReport();
        // Only the report browsers may be left to close, since the popups from the first test were
        // disposed.
        assertEquals(List.of(main), SREBrowser.getBROWSERS());
    }

    /** A report's browser once its window is built (its scene is given after it is listed); its page's script runs in it. */
    private static SREBrowser reportBrowser(String url) {
        // The list is copied because it can change while it is read. The scene check waits until
        // the window is fully built.
        return List.copyOf(SREBrowser.getBROWSERS()).stream().filter(b -> b.getSreBrowserType() == SREBrowserType.ABE_SCORE_REPORT
                && url.equals(b.getJxBrowser().url()) && b.mainPane != null && b.mainPane.getScene() != null).findFirst().orElse(null);
    }

    @Test
    @Order(5)
    void engineSettingsDecideDownloadsPasswordsPermissionsDevicesAndProxy() {
        Browser browser = main.getJxBrowser();
        Engine engine = browser.engine();
        // Downloads and saving password forms are both refused.
        assertFalse(browser.startDownload());
        assertFalse(browser.submitPasswordForm());
        for (PermissionType type : PermissionType.values()) {
            // Every permission is granted except geolocation and notifications.
            boolean granted = type != PermissionType.GEOLOCATION && type != PermissionType.NOTIFICATIONS;
            assertEquals(granted, engine.permissions().request(type), type::name);
        }
        MediaDevice camera = new MediaDevice();
        // The first device offered is picked; an empty list gives null.
        assertEquals(camera, engine.mediaDevices().requestDevice(List.of(camera, new MediaDevice())));
        assertNull(engine.mediaDevices().requestDevice(List.of()));
        // The one builder proxy serves both http and https, with localhost as the exception.
        assertTrue(engine.proxy().toString().contains("proxyRules=http=proxy.example:3128;https=proxy.example:3128, exceptions=localhost"),
                engine.proxy()::toString);
    }

    @Test
    @Order(6)
    void customCertificateVerifiersDecide() throws Exception {
        Path store = Files.createTempDirectory("sre-cert").resolve("server.p12");
        // keytool from the running JDK makes a self-signed RSA key for CN=localhost. Only the
        // custom verifier can accept a certificate like that.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", store.toString(),
                "-storetype", "PKCS12", "-storepass", "changeit").redirectErrorStream(true).start();
        // waitFor returns false if keytool is still running after 30 s.
        assertTrue(keytool.waitFor(30, TimeUnit.SECONDS));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and random source mean the JDK defaults. The server presents the
        // self-signed key.
        context.init(keys.getKeyManagers(), null, null);
        // Port 0 takes any free port; a backlog of 0 means the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.start();
        String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
        Browser browser = main.getJxBrowser();
        try {
            // Only VALID lets a load through. The answer's name is put on the path so that an
            // earlier load's URL never matches a later one.
            for (CertificateValidity answer : List.of(CertificateValidity.INVALID, CertificateValidity.UNKNOWN, CertificateValidity.VALID)) {
                CERT_ANSWER.set(answer);
                sre.loadSREWithURL(URI.create(url + answer));
                Fx.flush();
                assertEquals(answer == CertificateValidity.VALID, browser.url().equals(url + answer), answer::name);
            }
        } finally {
            // Stopping with 0 does not wait for exchanges in flight.
            server.stop(0);
        }
        // Exactly three subjects: one check per load here, and no earlier test's load reached the
        // verifier.
        assertEquals(List.of("CN=localhost", "CN=localhost", "CN=localhost"), CERT_SUBJECTS);
    }

    @Test
    @Order(7)
    void consoleMessagesAreLoggedAtTheSetLevel() {
        // Cast to logback's Logger so a ListAppender can be attached.
        Logger logger = (Logger) LoggerFactory.getLogger(ConsoleLoggingConfigurer.class);
        ListAppender<ILoggingEvent> logged = new ListAppender<>();
        // A logback appender that is not started drops events.
        logged.start();
        logger.addAppender(logged);
        Browser browser = main.getJxBrowser();
        // DEBUG is below the INFO level set at start, so "quiet" must not be logged.
        browser.consoleMessage(new ConsoleMessage(ConsoleMessageLevel.DEBUG, "quiet", "page.js", 1));
        browser.consoleMessage(new ConsoleMessage(ConsoleMessageLevel.LOG, "hello", "page.js", 2));
        browser.consoleMessage(new ConsoleMessage(ConsoleMessageLevel.LEVEL_ERROR, "boom", "page.js", 3));
        // Detached before asserting, so later logging cannot add to the list.
        logger.detachAppender(logged);

        // A LOG line carries no source or line number; an error line has both.
        assertEquals(List.of("Console message received: level=LOG, message=\"hello\"",
                        "Console message received: level=LEVEL_ERROR, message=\"boom\", source=\"page.js\", lineNumber=3"),
                logged.list.stream().map(ILoggingEvent::getFormattedMessage).toList());
    }

    @Test
    @Order(8)
    void pageLoggingGoesThroughTheAbeAppender() throws Exception {
        List<String> pageLog = new CopyOnWriteArrayList<>();
        JsObject log = obj(main.getJxBrowser(), "");
        // Each page log call is recorded as "LEVEL message", taken from args[1] and args[0].
        log.putProperty("log", fn(args -> pageLog.add(args[1] + " " + args[0])));
        window(main.getJxBrowser()).putProperty("log$", log);

        // `{}` is filled with B, and a literal $ before `{}` stays, giving $q1.
        LoggerFactory.getLogger("exam").warn("Answer `{}` saved for ${}", "B", "q1");
        sre.logMessage("from BrowserLock", "abe-1");
        // Console messages are logged but must not come back to the page.
        main.getJxBrowser().consoleMessage(new ConsoleMessage(ConsoleMessageLevel.LOG, "not for the page", "p.js", 1));
        // Removed so that later logging does not reach this list.
        window(main.getJxBrowser()).putProperty("log$", null);

        assertTrue(pageLog.containsAll(List.of("WARN Answer `B` saved for $q1", "INFO from BrowserLock")), pageLog::toString);
        assertFalse(pageLog.stream().anyMatch(line -> line.contains("not for the page")), pageLog::toString);

        // One of two popups closes (its browser leaves the list on the FX thread) while the message goes to every browser.
        Browser closing = popup(BASE + "notes", "notes").getJxBrowser();
        SREBrowser staying = popup(BASE + "glossary", "glossary");
        log.putProperty("log", fn(args -> {
            pageLog.add(args[1] + " " + args[0]);
            // Closes the popup only once, on this message. The flush runs the browser list's
            // removal while logMessage is still going through the browsers. Checked exceptions are
            // wrapped because the callback cannot throw them.
            if ("while a popup closes".equals(args[0]) && !closing.isClosed()) {
                closing.close();
                try {
                    Fx.flush();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }));
        window(main.getJxBrowser()).putProperty("log$", log);
        sre.logMessage("while a popup closes", "abe-1");
        window(main.getJxBrowser()).putProperty("log$", null);
        assertTrue(pageLog.contains("INFO while a popup closes") && closing.isClosed(), pageLog::toString);
        staying.dispose();
    }

    @Test
    @Order(9)
    void popupOpensInItsOwnLockedWindowAndClosesWithItsBrowser() throws Exception {
        SREBrowser popup = popup(BASE + "help", "help");
        Stage popupStage = SecureRenderingEngineImpl.getStage();
        // The popup's stage is modal, undecorated, not resizable and as wide as the primary
        // screen.
        assertEquals(List.of(Modality.APPLICATION_MODAL, StageStyle.UNDECORATED, false, Screen.getPrimary().getBounds().getWidth()),
                Fx.call(() -> List.of(popupStage.getModality(), popupStage.getStyle(), popupStage.isResizable(), popupStage.getWidth())));
        // A close request on the window is refused; the stage stays up.
        Fx.run(() -> popupStage.fireEvent(new WindowEvent(popupStage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        assertTrue(Fx.call(popupStage::isShowing));

        // Only closing the popup's browser closes its stage and removes it from the list.
        popup.getJxBrowser().close();
        until(() -> !Fx.call(popupStage::isShowing) && !SREBrowser.getBROWSERS().contains(popup), "the popup to close");
    }

    @Test
    @Order(10)
    void shutdownDisposesEveryBrowser() throws Exception {
        SREBrowser popup = popup(BASE + "aside", "aside");
        // Captured before stop, which empties the browser list.
        List<Browser> browsers = new ArrayList<>(List.of(main.getJxBrowser(), popup.getJxBrowser()));
        List<String> unload = new CopyOnWriteArrayList<>();
        // From here m$ is an empty object, so test 1's callbacks are no longer the ones called.
        window(main.getJxBrowser()).putProperty("m$", obj(main.getJxBrowser(), ""));
        // The page's unload handler must run exactly once during stop.
        window(main.getJxBrowser()).putProperty("onbeforeunload", fn(args -> unload.add("unload")));

        assertTrue(sre.stop(20, TimeUnit.SECONDS));

        assertEquals(List.of("unload"), unload);
        assertTrue(SREBrowser.getBROWSERS().isEmpty());
        assertTrue(browsers.stream().allMatch(Browser::isClosed));
        // Stopping closes the engine too, not only its browsers.
        assertTrue(browsers.getFirst().engine().isClosed());
    }
}
