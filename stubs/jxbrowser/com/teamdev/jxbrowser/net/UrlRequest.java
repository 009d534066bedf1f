// Stand-in for the commercial renderer's UrlRequest: one request and the bytes it moved.
package com.teamdev.jxbrowser.net;

public record UrlRequest(String url, long totalBytesSent, long totalBytesReceived) {
}
