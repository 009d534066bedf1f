package com.dorlera.exam.securerenderingengine.jxbrowser.engine;

/**
 * The enumeration represents possible certificate validity values.
 *
 */
public enum CertificateValidity {
        /**
         * The constant represents that the certificate is valid.
         */
        VALID,
        /**
         * The constant represents that the certificate is invalid.
         */
        INVALID,
        /**
         * The constant represents that the certificate validity is unknown.
         */
        UNKNOWN
    }
