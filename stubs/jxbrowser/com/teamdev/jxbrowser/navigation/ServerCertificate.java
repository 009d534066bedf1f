// Stand-in helper for the commercial renderer's certificate check: reads the certificate of an https server on this machine.
package com.teamdev.jxbrowser.navigation;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** trusted tells whether the JVM's default trust store accepts the chain (host names are not checked). */
record ServerCertificate(X509Certificate certificate, boolean trusted) {

    private static final int TIMEOUT_MS = 1500;

    /** Null when the URL's host is not an address of this machine or does not answer. */
    static ServerCertificate fetch(String url) {
        try {
            URI uri = URI.create(url);
            if (uri.getHost() == null) {
                return null;
            }
            InetAddress address = InetAddress.getByName(uri.getHost());
            if (!address.isLoopbackAddress() && NetworkInterface.getByInetAddress(address) == null) {
                return null;
            }
            Recorder recorder = new Recorder(defaultTrustManager());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {recorder}, null);
            try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket()) {
                socket.connect(new InetSocketAddress(address, uri.getPort() == -1 ? 443 : uri.getPort()), TIMEOUT_MS);
                socket.setSoTimeout(TIMEOUT_MS);
                if (!Character.isDigit(uri.getHost().charAt(0)) && !uri.getHost().contains(":")) {
                    SSLParameters parameters = socket.getSSLParameters();
                    parameters.setServerNames(List.of(new SNIHostName(uri.getHost())));
                    socket.setSSLParameters(parameters);
                }
                socket.startHandshake();
            }
            return recorder.chain == null ? null : new ServerCertificate(recorder.chain[0], recorder.trusted);
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private static X509TrustManager defaultTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager x509) {
                return x509;
            }
        }
        throw new GeneralSecurityException("No default X509 trust manager");
    }

    /** Lets every handshake through, remembering the chain and what the default trust manager said. */
    private static final class Recorder implements X509TrustManager {

        private final X509TrustManager defaults;
        private volatile X509Certificate[] chain;
        private volatile boolean trusted;

        Recorder(X509TrustManager defaults) {
            this.defaults = defaults;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
            this.chain = chain;
            try {
                defaults.checkServerTrusted(chain, authType);
                trusted = true;
            } catch (CertificateException | IllegalArgumentException e) {
                trusted = false;
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("Not a server");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
