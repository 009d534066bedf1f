package com.dorlera.exam.securerenderingengine.jxbrowser.engine;

import java.security.cert.X509Certificate;

/**
 * The implementations of the interface could be used for validation of SSL certificates.
 *
 */
@FunctionalInterface
public interface CustomCertificateVerifier {

        /**
         * Performs verification of the given {@code certificate}.
         *
         * @param certificate an SSL certificate
         * @return one of possible {@link CertificateValidity values}
         */
        CertificateValidity verifyCertificate(X509Certificate certificate);
    }
