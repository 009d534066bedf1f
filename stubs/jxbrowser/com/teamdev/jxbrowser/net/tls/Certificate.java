// Stand-in for the commercial renderer's server certificate as given to VerifyCertificateCallback.
package com.teamdev.jxbrowser.net.tls;

import java.security.cert.X509Certificate;
import java.util.Optional;

public final class Certificate {

    private final X509Certificate x509Certificate;

    public Certificate(X509Certificate x509Certificate) {
        this.x509Certificate = x509Certificate;
    }

    public Optional<X509Certificate> toX509Certificate() {
        return Optional.ofNullable(x509Certificate);
    }
}
