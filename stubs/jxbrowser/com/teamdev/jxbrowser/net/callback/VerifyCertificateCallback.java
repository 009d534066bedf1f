// Stand-in for the commercial renderer's VerifyCertificateCallback: decides whether a server certificate is accepted.
package com.teamdev.jxbrowser.net.callback;

import com.teamdev.jxbrowser.Callback;
import com.teamdev.jxbrowser.net.tls.CertVerificationStatus;
import com.teamdev.jxbrowser.net.tls.Certificate;

@FunctionalInterface
public interface VerifyCertificateCallback extends Callback {

    Response on(Params params);

    record Params(Certificate certificate) {
    }

    /** DEFAULT leaves the decision to the default trust store check. */
    enum Response {
        VALID, INVALID, DEFAULT;

        public static Response valid() {
            return VALID;
        }

        /**
         * The statuses are dropped here, so every refused load reports CERT_INVALID.
         */
        public static Response invalid(CertVerificationStatus... statuses) {
            return INVALID;
        }

        public static Response defaultAction() {
            return DEFAULT;
        }
    }
}
