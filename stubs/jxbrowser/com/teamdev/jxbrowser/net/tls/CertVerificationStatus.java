// Stand-in for the commercial renderer's CertVerificationStatus: reasons a certificate is rejected (the code names none).
package com.teamdev.jxbrowser.net.tls;

public enum CertVerificationStatus {
}
