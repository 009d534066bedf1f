package com.dorlera.browserlock.commons.config;

import java.net.http.HttpClient;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureHttpClientConfiguration {

    private static final Logger LOG = LoggerFactory.getLogger(SecureHttpClientConfiguration.class);
    /**
     * Milliseconds, handed to Duration.ofMillis for the connect timeout only; 30000 ms is 30 s.
     */
    private static final int DEFAULT_TIMEOUT = 30000; // 30 seconds

    // shared executor for the HttpClient
    private static final ExecutorService EXECUTOR =
            Executors.newThreadPerTaskExecutor(Thread.ofVirtual().factory());

    /**
     * Volatile so that the double-checked lazy initialization in createHttpClient publishes a
     * fully built client to other threads.
     */
    private static volatile HttpClient CLIENT;

    /**
     * Returns one client shared by all callers, built on first call. If building throws, CLIENT
     * stays null and the next call tries again.
     */
    public static HttpClient createHttpClient() {
        if (CLIENT == null) {
            synchronized (SecureHttpClientConfiguration.class) {
                if (CLIENT == null) {
                    CLIENT = buildClientSafely();
                }
            }
        }
        return CLIENT;
    }

    private static boolean isWindows() {
        String os = System.getProperty("os.name", "").toLowerCase();
        // A plain substring test, so any os.name that contains "win" in lower case counts as
        // Windows.
        return os.contains("win");
    }

    /**
     * Trust comes from the Windows-ROOT store where possible, so CAs installed on the machine are
     * accepted. Otherwise it uses the JVM default context, and it throws only if that fails as
     * well.
     */
    private static HttpClient buildClientSafely() {
        SSLContext sslContext = null;

        // 1) On Windows, try to load the Windows-ROOT store
        if (isWindows()) {
            // Throwable is caught, not just Exception, so that errors from loading the native
            // store still lead to the fallback.
            try {
                // Load the system KeyStore (Throwable caught)
                sslContext = buildWindowsRootSslContext();
            } catch (Throwable t) {
                // Only log it and fall back to the default SSLContext
                LOG.error("Failed to create SSLContext from Windows-ROOT; will fall back to default SSLContext", t);
            }
        }

        // 2) Windows-ROOT failed or this is not Windows: use the JVM default TrustManager
        if (sslContext == null) {
            try {
                LOG.info("Falling back to SSLContext.getDefault()");
                sslContext = SSLContext.getDefault();
            } catch (Exception e) {
                LOG.error("Failed to create default SSLContext as well", e);
                // Here the exception is thrown again
                throw new RuntimeException("Failed to create any SSLContext", e);
            }
        }

        // 3) Build the HttpClient (guarded against Throwable here as well)
        try {
            return HttpClient.newBuilder()
                    .connectTimeout(Duration.ofMillis(DEFAULT_TIMEOUT))
                    .followRedirects(HttpClient.Redirect.ALWAYS)
                    .version(HttpClient.Version.HTTP_2)
                    .executor(EXECUTOR)
                    .sslContext(sslContext)
                    .build();
        } catch (Throwable t) {
            LOG.error("HttpClient build failed", t);
            throw new RuntimeException("Failed to build HttpClient", t);
        }
    }

    /**
     * Creates an SSLContext from the Windows-ROOT KeyStore (the certificates of the installed CAs)
     */
    static SSLContext buildWindowsRootSslContext() throws Exception {
        // Load the Windows system certificate store (every exception goes up and is caught as Throwable there)
        KeyStore windowsRoot = KeyStore.getInstance("Windows-ROOT");
        // Passing null for both stream and password is how a system-backed store such as
        // Windows-ROOT is loaded.
        windowsRoot.load(null, null);

        TrustManagerFactory tmf =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(windowsRoot);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers are given, so the client presents no client certificate. Only the trust
        // side is customised.
        sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
        return sslContext;
    }

    /**
     * Stops only the shared executor. CLIENT is not cleared, so a client obtained later would use
     * an executor that has been shut down.
     */
    public static void shutdown() {
        try {
            EXECUTOR.shutdown();
        } catch (Throwable t) {
            // Only logged, so that no exception escapes at shutdown either
            LOG.error("Executor shutdown failed SecureHttpClientConfig", t);
        }
    }
}
