package com.dorlera.browserlock.commons.logging.appender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlera.browserlock.commons.config.BrowserLockConfig;
import com.dorlera.browserlock.commons.logging.LoggingHelper;
import com.dorlera.testsupport.RecordingServer;
import com.dorlera.testsupport.RecordingServer.Request;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The "HTTP" appender of logback.xml, joined to the service by LoggingHelper as the program does. Its URL can only be
 * a fixed https host on port 443 (VALID_LOGGING_SERVICE_URLS), so the service is HTTPS on a free port of 127.0.0.1
 * with a certificate for the dev host made at run time, reached through a CONNECT tunnel on 127.0.0.1 that the
 * default ProxySelector names: the program's HttpClient speaks TLS to the dev host name, nothing leaves 127.0.0.1.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HttpAppenderTest {

    /**
     * The host of the dev logging URL. The certificate and the expected CONNECT line both name it.
     */
    private static final String HOST = "op-dev-1.logsvc.example";
    /**
     * Logged before joining, so it can only arrive later in a batch.
     */
    private static final String EARLY = "logged before the logging service is known";
    private static final RecordingServer SERVICE;
    /**
     * Copy-on-write because each tunnel thread appends to it.
     */
    private static final List<String> TUNNELS = new CopyOnWriteArrayList<>();

    static {
        // Before logback starts the appender, which builds its HttpClient with SSLContext.getDefault() and the
        // default ProxySelector.
        try {
            Path keyStore = RecordingServer.selfSignedKeyStore(HOST);
            SERVICE = RecordingServer.https(keyStore);
            // Set before anything calls SSLContext.getDefault, because the default context is
            // built once and ignores later changes.
            System.setProperty("javax.net.ssl.trustStore", keyStore.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            // Port 0 picks a free port, and binding to loopback keeps the proxy local.
            ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread.ofVirtual().start(() -> tunnel(proxy));
            ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", proxy.getLocalPort())));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Answers each CONNECT with a tunnel to the test's service, whatever host it names. */
    private static void tunnel(ServerSocket proxy) {
        // Ends when accept throws, for example once the socket is closed.
        while (true) {
            try {
                Socket client = proxy.accept();
                Thread.ofVirtual().start(() -> {
                    // Each client gets its own connection to the service. Both sockets close when
                    // the two pumps end.
                    try (client; Socket service = new Socket("127.0.0.1", SERVICE.port())) {
                        InputStream in = client.getInputStream();
                        ByteArrayOutputStream head = new ByteArrayOutputStream();
                        // Reads byte by byte up to the blank line that ends the CONNECT head, so
                        // no TLS byte after it is consumed here.
                        while (!head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
                            int b = in.read();
                            // The client closed before sending a whole head.
                            if (b < 0) {
                                return;
                            }
                            head.write(b);
                        }
                        // Records the request line, for example "CONNECT
                        // op-dev-1.logsvc.example:443 HTTP/1.1".
                        TUNNELS.add(head.toString(StandardCharsets.US_ASCII).lines().findFirst().orElseThrow());
                        // After this answer the client starts TLS, and the bytes are only passed
                        // through.
                        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        // One pump per direction. Joining keeps both sockets open until the
                        // service side is done.
                        Thread back = Thread.ofVirtual().start(() -> pump(service, client));
                        pump(client, service);
                        back.join();
                    } catch (Exception e) {
                        // the connection ends
                    }
                });
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void pump(Socket from, Socket to) {
        try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
            in.transferTo(out);
        } catch (Exception e) {
            // the other side closed
        }
    }

    private static void await(BooleanSupplier condition, String what) throws InterruptedException {
        // 200 checks at 50 ms each is up to 10 s.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    @BeforeAll
    static void joinLoggingService() {
        // Logged before the service is joined, so the appender must hold it and send it later.
        LoggerFactory.getLogger("exam").info(EARLY);
        LoggingHelper.initializeHttpLoggingService(BrowserLockConfig.BL_LOGGING_SERVICE_URL_DEV, "session-1", "12345678", "op", "VMOK");
    }

    /**
     * Runs first, while the service answers normally. Order 2 switches the answers to 503.
     */
    @Test
    @Order(1)
    void postsEachMessageWithAValidTokenAndEarlierOnesAsABatch() throws Exception {
        Logger log = LoggerFactory.getLogger("exam");
        log.info("hello {}", "service");
        Request posted = SERVICE.await(r -> r.uri().getPath().equals("/BLLoggingService/log") && r.body().contains("hello service"), 10);
        // The first tunnel proves the client went through the proxy and asked for the dev host on
        // 443.
        assertEquals("CONNECT " + HOST + ":443 HTTP/1.1", TUNNELS.getFirst());
        assertEquals("POST", posted.method());
        assertEquals("application/json", posted.contentType());
        assertEquals("https://" + HOST + "/BLLoggingService/log", RecordingServer.claims(posted).get("url"));
        assertEquals("BROWSERLOCKWIN", RecordingServer.claims(posted).getIssuer());
        JSONObject message = new JSONObject(posted.body());
        // Exactly the LogMessage fields, with no extra keys.
        assertEquals(Set.of("sessionId", "application", "registrationId", "deliveryMode", "clientCode", "logLevel",
                "formattedMessage", "stackTrace"), message.keySet());
        assertEquals(List.of("session-1", "BROWSERLOCKWIN", "12345678", "op", "VMOK", "INFO", "hello service"),
                List.of(message.get("sessionId"), message.get("application"), message.get("registrationId"),
                        message.get("deliveryMode"), message.get("clientCode"), message.get("logLevel"), message.get("formattedMessage")));
        assertTrue(message.isNull("stackTrace"));

        log.error("failed", new IllegalStateException("boom"));
        JSONObject error = new JSONObject(SERVICE.await(r -> r.body().contains("\"formattedMessage\":\"failed\""), 10).body());
        assertEquals("ERROR", error.get("logLevel"));
        assertTrue(error.getString("stackTrace").startsWith("java.lang.IllegalStateException: boom"), error.getString("stackTrace"));

        // The early message goes to the batch endpoint, and each batched entry carries the
        // registration id given at join time.
        Request batch = SERVICE.await(r -> r.uri().getPath().equals("/BLLoggingService/log/batch") && r.body().contains(EARLY), 10);
        assertEquals("https://" + HOST + "/BLLoggingService/log/batch", RecordingServer.claims(batch).get("url"));
        JSONArray early = new JSONArray(batch.body());
        for (int i = 0; i < early.length(); i++) {
            assertEquals("12345678", early.getJSONObject(i).get("registrationId"));
        }
    }

    @Test
    @Order(2)
    void queuesMessagesWhileTheServiceIsUnavailableAndDeliversThemWhenItIsBack() throws Exception {
        // Cast to logback's Logger to look up the appender by name.
        HttpAppender appender = (HttpAppender) ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME))
                .getAppender(LoggingHelper.DEFAULT_HTTP_APPENDER_NAME);
        // Every following request is refused with 503 until the answer is changed.
        SERVICE.answer(503, "");
        LoggerFactory.getLogger("exam").warn("while the service is down");
        SERVICE.await(r -> r.status() == 503 && r.body().contains("while the service is down"), 10);
        await(() -> appender.getFailedEvents().stream().anyMatch(m -> "while the service is down".equals(m.getFormattedMessage())),
                "the refused message is queued");

        // Once the service answers 200 again, the queued messages are resent as a batch, so the
        // wait here is longer.
        SERVICE.answer(200, "");
        Request batch = SERVICE.await(r -> r.status() == 200 && r.uri().getPath().equals("/BLLoggingService/log/batch")
                && r.body().contains("while the service is down"), 25);
        assertEquals("https://" + HOST + "/BLLoggingService/log/batch", RecordingServer.claims(batch).get("url"));
        await(() -> appender.getFailedEvents().isEmpty(), "the queue is emptied once delivered");
    }
}
