// Stand-in for the commercial renderer's ReceiveHeadersCallback: runs when response headers arrive.
package com.teamdev.jxbrowser.net.callback;

import com.teamdev.jxbrowser.Callback;
import com.teamdev.jxbrowser.net.UrlRequest;

@FunctionalInterface
public interface ReceiveHeadersCallback extends Callback {

    Response on(Params params);

    record Params(UrlRequest urlRequest) {
    }

    enum Response {
        PROCEED;

        public static Response proceed() {
            return PROCEED;
        }
    }
}
