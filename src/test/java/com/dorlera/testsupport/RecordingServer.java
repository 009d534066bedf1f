package com.dorlera.testsupport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A JDK HttpServer (or HttpsServer) on a free port of 127.0.0.1 that records every request and answers
 * each with the status and body the test last set.
 */
public final class RecordingServer implements AutoCloseable {

    /** A request as received, with the status it was answered with. */
    public record Request(String method, URI uri, String authorization, String contentType, String body, int status) {
    }

    /**
     * The handler adds from server threads while await iterates from the test thread.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    /**
     * Volatile because answer() writes from the test thread and handle reads on server threads.
     */
    private volatile int status = 200;
    private volatile String body = "";

    private RecordingServer(HttpServer server) {
        this.server = server;
        server.createContext("/", this::handle);
        server.start();
    }

    public static RecordingServer http() throws Exception {
        // Port 0 takes a free port, read back with port(); backlog 0 uses the system default.
        return new RecordingServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    }

    /** HTTPS with the key pair of a PKCS12 key store (password "changeit"), see {@link #selfSignedKeyStore}. */
    public static RecordingServer https(Path keyStore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and random source use the defaults; the server asks for no client
        // certificate.
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        return new RecordingServer(server);
    }

    /** Makes with keytool a PKCS12 store (password "changeit") holding a self-signed key pair for host. */
    public static Path selfSignedKeyStore(String host) throws Exception {
        Path store = Files.createTempDirectory("tls").resolve("server.p12");
        // keytool comes from the running JDK. The host goes into the SAN because clients check the
        // name there, not in CN.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "changeit",
                "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
                "-dname", "CN=" + host, "-ext", "SAN=dns:" + host).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        return store;
    }

    /** A URL on 127.0.0.1 where nothing listens (a port just freed). */
    public static String refusingUrl() throws java.io.IOException {
        // The port is freed on close, so another process could take it before the test uses the
        // URL.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void answer(int status, String body) {
        this.status = status;
        this.body = body;
    }

    /** Waits up to the given seconds for a recorded request that matches. */
    public Request await(Predicate<Request> match, int seconds) throws InterruptedException {
        // The long literal keeps the product from overflowing int: 5 s is 5_000_000_000 ns.
        // Requests are checked in arrival order, and the first match is returned.
        for (long end = System.nanoTime() + seconds * 1_000_000_000L; System.nanoTime() < end; Thread.sleep(50)) {
            for (Request request : requests) {
                if (match.test(request)) {
                    return request;
                }
            }
        }
        throw new AssertionError("No matching request within " + seconds + " s; got " + requests);
    }

    /** The claims of the request's HS256 token, verified with secretKey of credentials.properties (expiry included). */
    public static Claims claims(Request request) throws Exception {
        Properties credentials = new Properties();
        try (InputStream in = RecordingServer.class.getClassLoader().getResourceAsStream("credentials.properties")) {
            credentials.load(in);
        }
        byte[] secret = credentials.getProperty("secretKey").getBytes(StandardCharsets.UTF_8);
        Jws<Claims> token = Jwts.parser().verifyWith(new SecretKeySpec(secret, "HmacSHA256")).build()
                .parseSignedClaims(URLDecoder.decode(request.authorization(), StandardCharsets.UTF_8));
        // Verification alone does not fix the algorithm, so HS256 is checked apart from it.
        if (!"HS256".equals(token.getHeader().getAlgorithm())) {
            throw new AssertionError("Token is not HS256: " + token.getHeader());
        }
        return token.getPayload();
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        // Reading the status once makes the recorded and the sent status agree even if answer()
        // runs meanwhile.
        int status = this.status;
        byte[] answer = body.getBytes(StandardCharsets.UTF_8);
        requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI(),
                exchange.getRequestHeaders().getFirst("Authorization"), exchange.getRequestHeaders().getFirst("Content-Type"),
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), status));
        // -1 tells the JDK server there is no body; 0 would mean a chunked body of unknown length.
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    @Override
    public void close() {
        // Stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
