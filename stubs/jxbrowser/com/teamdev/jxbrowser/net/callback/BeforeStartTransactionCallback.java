// Stand-in for the commercial renderer's BeforeStartTransactionCallback: runs before a request is sent to the server.
package com.teamdev.jxbrowser.net.callback;

import com.teamdev.jxbrowser.Callback;
import com.teamdev.jxbrowser.net.UrlRequest;

@FunctionalInterface
public interface BeforeStartTransactionCallback extends Callback {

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
