// Stand-in for the commercial renderer's BeforeUrlRequestCallback: runs before a URL request starts.
package com.teamdev.jxbrowser.net.callback;

import com.teamdev.jxbrowser.Callback;
import com.teamdev.jxbrowser.net.UrlRequest;

@FunctionalInterface
public interface BeforeUrlRequestCallback extends Callback {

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
