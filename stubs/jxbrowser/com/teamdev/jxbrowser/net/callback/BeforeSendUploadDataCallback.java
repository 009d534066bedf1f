// Stand-in for the commercial renderer's BeforeSendUploadDataCallback: runs before the body of an upload request is sent.
package com.teamdev.jxbrowser.net.callback;

import com.teamdev.jxbrowser.Callback;
import com.teamdev.jxbrowser.net.UrlRequest;

@FunctionalInterface
public interface BeforeSendUploadDataCallback extends Callback {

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
