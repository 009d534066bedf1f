// Stand-in for the commercial renderer's NetError: why a frame failed to load.
package com.teamdev.jxbrowser.net;

public enum NetError {
    ABORTED,
    /** The server certificate was refused. */
    CERT_INVALID
}
