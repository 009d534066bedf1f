package com.dorlera.exam.securerenderingengine.jxbrowser.engine;

import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.net.Network;
import com.teamdev.jxbrowser.net.callback.BeforeSendUploadDataCallback;
import com.teamdev.jxbrowser.net.callback.BeforeStartTransactionCallback;
import com.teamdev.jxbrowser.net.callback.BeforeUrlRequestCallback;
import com.teamdev.jxbrowser.net.callback.CanAccessFileCallback;
import com.teamdev.jxbrowser.net.callback.CanGetCookiesCallback;
import com.teamdev.jxbrowser.net.callback.CanSetCookieCallback;
import com.teamdev.jxbrowser.net.callback.ReceiveHeadersCallback;
import com.teamdev.jxbrowser.net.callback.VerifyCertificateCallback;
import com.teamdev.jxbrowser.net.tls.CertVerificationStatus;
import com.dorlera.exam.securerenderingengine.engine.SecureRenderingEngineImpl;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Attaches network callbacks that log request URLs and let every request proceed.
 */
class NetworkConfigurer implements EngineConfigurer {

    private static final Logger LOG = LoggerFactory.getLogger(NetworkConfigurer.class);

    @Override
    public void configure(Engine engine) {
        Network network = engine.network();

        // The callback is invoked before data is sent as the body of an upload request.
        network.set(BeforeSendUploadDataCallback.class, params -> {
            LOG.debug("onBeforeSendUploadData: url=\"{}\"", params.urlRequest().url());
            return BeforeSendUploadDataCallback.Response.proceed();
        });

        // The callback is invoked before initiating network request with the remote server.
        network.set(BeforeStartTransactionCallback.class, params -> {
            LOG.debug("onBeforeStartTransaction: url=\"{}\"", params.urlRequest().url());
            return BeforeStartTransactionCallback.Response.proceed();
        });

        // The callback is invoked before a URL request is sent.
        network.set(BeforeUrlRequestCallback.class, params -> {
            LOG.debug("onBeforeURLRequest: url=\"{}\"", params.urlRequest().url());
            return BeforeUrlRequestCallback.Response.proceed();
        });

        // The callback is invoked to check if access to a given file is allowed.
        network.set(CanAccessFileCallback.class, params -> CanAccessFileCallback.Response.can());

        // The callback is invoked to check if including the cookies in a request is allowed.
        network.set(CanGetCookiesCallback.class, params -> CanGetCookiesCallback.Response.can());

        // The callback is invoked to check if setting a cookie is allowed.
        network.set(CanSetCookieCallback.class, params -> CanSetCookieCallback.Response.can());

        // Replaces the URL request callback set above; logs each loaded resource.
        network.set(BeforeUrlRequestCallback.class, params -> {
            LOG.debug("onLoadResource: url=\"{}\"", params.urlRequest().url());
            return BeforeUrlRequestCallback.Response.proceed();
        });

        // Logs the URL when response headers are received.
        network.set(ReceiveHeadersCallback.class, params -> {
            LOG.debug("onReceiveHeaders: url=\"{}\"", params.urlRequest().url());
            return ReceiveHeadersCallback.Response.proceed();
        });

        // The callback is invoked on SSL or TLS certificate verification.
        engine.network().set(VerifyCertificateCallback.class, params -> {
            // Verifiers are asked in the order the engine instance returns them; the first VALID
            // or INVALID answer decides.
            Iterator<CustomCertificateVerifier> iterator = SecureRenderingEngineImpl.getInstance().getCustomCertificateVerifiers().iterator();

            while (iterator.hasNext()) {
                CustomCertificateVerifier certificateVerifier = iterator.next();
                try {
                    // orElseThrow throws when the certificate cannot be converted to X509; the
                    // catch below then skips this verifier as if it had answered UNKNOWN.
                    CertificateValidity validity = certificateVerifier.verifyCertificate(params.certificate().toX509Certificate().orElseThrow());

                    // A null result matches neither branch and falls through like UNKNOWN.
                    if (CertificateValidity.VALID == validity) {
                        return VerifyCertificateCallback.Response.valid();

                    } else if (CertificateValidity.INVALID == validity) {
                        // Rejects the certificate without listing any specific verification
                        // status.
                        return VerifyCertificateCallback.Response.invalid(new CertVerificationStatus[]{});
                    }
                } catch (Exception e) {
                    // A failing verifier is logged and skipped so the remaining verifiers still
                    // get a chance.
                    LOG.error("Failed to validate certificate", e);
                }
            }

            // Reached when the list is empty or every verifier returned UNKNOWN or failed; the
            // engine then applies its own verification.
            return VerifyCertificateCallback.Response.defaultAction();
        });
    }
}
