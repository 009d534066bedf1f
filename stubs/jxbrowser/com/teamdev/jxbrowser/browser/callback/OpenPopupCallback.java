// Stand-in for the commercial renderer's OpenPopupCallback: hands over a newly made popup browser before it loads.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.Callback;
import com.teamdev.jxbrowser.browser.Browser;

@FunctionalInterface
public interface OpenPopupCallback extends Callback {

    Response on(Params params);

    record Params(Browser popupBrowser) {
    }

    enum Response {
        PROCEED;

        public static Response proceed() {
            return PROCEED;
        }
    }
}
